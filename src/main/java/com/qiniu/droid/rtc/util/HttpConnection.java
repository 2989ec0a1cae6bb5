/*
 * Performs one HTTP request over HttpURLConnection: the object is built with method, URL and
 * optional body, optionally given content headers, then send does the exchange. send first has
 * appendDnsIp add an "ip" query parameter resolved through the SDK DNS manager, writes the body
 * for POST with optional gzip, and returns the response text only on status 200. On any other
 * outcome it returns null and leaves a code and message in the public errorCode and errorMessage
 * fields for the caller to read.
 */
package com.qiniu.droid.rtc.util;

import com.qiniu.android.dns.DnsManager;
import com.qiniu.android.dns.Domain;
import com.qiniu.droid.rtc.QNRTCEnv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

import org.webrtc.Logging;

public class HttpConnection {

    public final String method;
    public final String url;
    public final String body;
    /**
     * Set to 0 after a 200 response and to a fixed non-zero code on each failure path in send.
     */
    public int errorCode;
    public String errorMessage;
    public String contentType;
    public String contentEncoding;

    public HttpConnection(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    // Resolves the host with the SDK's DNS manager and passes the first address as an "ip" query parameter.
    private String appendDnsIp(String url) {
        try {
            URI uri = new URI(url);
            // No lookup is done when no DNS manager is set or when the host is already an IP
            // literal.
            if (QNRTCEnv.getDnsManager() != null && !DnsManager.validIP(uri.getHost())) {
                try {
                    InetAddress[] inetAddresses = QNRTCEnv.getDnsManager().queryInetAdress(new Domain(uri.getHost()));
                    if (inetAddresses.length > 0) {
                        // InetAddress.toString gives "name/address"; substring(1) drops the first
                        // char, which is the leading slash when no host name is attached, and the
                        // parameter starts with "?" or "&" depending on whether a query exists.
                        url += (uri.getQuery() == null ? "?" : "&") + "ip=" + inetAddresses[0].toString().substring(1);
                    }
                } catch (IOException e) {
                    Logging.w("HttpConnection", "DnsManager query inet address failed");
                }
            }
        } catch (URISyntaxException e) {
            Logging.w("HttpConnection", "DnsManager query inet address failed");
        }
        return url;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String send(boolean gzip) {
        HttpURLConnection connection = null;
        boolean doOutput;
        byte[] postData;
        String response = null;
        try {
            connection = (HttpURLConnection) new URL(appendDnsIp(this.url)).openConnection();
            // An empty array stands in for a null body so the length checks below work either way.
            postData = new byte[0];
            if (this.body != null) {
                postData = this.body.getBytes("UTF-8");
            }

            connection.setRequestMethod(this.method);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // Connect and read each time out after 3000 ms, so one send can block for several
            // seconds.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            doOutput = false;
            // Only POST turns on output; other methods send no body even when one was given.
            if (this.method.equals("POST")) {
                doOutput = true;
                connection.setDoOutput(true);
                if (!gzip) {
                    // Fixed-length mode declares the uncompressed length, so it is used only when
                    // the body is sent as is; the gzip path keeps the default streaming mode.
                    connection.setFixedLengthStreamingMode(postData.length);
                }
            }

            if (this.contentType == null) {
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                connection.setRequestProperty("Content-Type", this.contentType);
            }

            if (this.contentEncoding != null) {
                connection.setRequestProperty("Content-Encoding", this.contentEncoding);
            }

            if (doOutput && postData.length > 0) {
                OutputStream outputStream = connection.getOutputStream();
                if (gzip) {
                    ByteArrayOutputStream originalOutput = new ByteArrayOutputStream();
                    // The whole body is compressed in memory, and closing the gzip stream writes
                    // its trailer before the bytes are taken.
                    GZIPOutputStream gzipOutputStream = new GZIPOutputStream(originalOutput);
                    gzipOutputStream.write(postData);
                    gzipOutputStream.close();
                    outputStream.write(originalOutput.toByteArray());
                } else {
                    outputStream.write(postData);
                }

                outputStream.flush();
                outputStream.close();
            }

            // getResponseCode sends the request if nothing has been sent yet and waits for the
            // status line.
            int responseCode = connection.getResponseCode();
            // Only exactly 200 counts as success; any other status, including other 2xx codes,
            // takes the error branch.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                errorCode = 0;
                InputStream responseStream = connection.getInputStream();
                response = this.readStream(responseStream);
                responseStream.close();
            } else {
                InputStream errorStream = connection.getErrorStream();
                String errorResponse;
                // getErrorStream can be null when the server returned no body, so a placeholder
                // message naming the URL is used instead.
                if (errorStream != null) {
                    errorResponse = this.readStream(errorStream);
                    errorStream.close();
                } else {
                    errorResponse = "NO ERROR RESPONSE FOR " + this.url;
                }
                errorCode = 20107;
                errorMessage = errorResponse;
                Logging.e("HttpConnection",
                        "sendHttpMessage: response code = " + responseCode + ", response = " + errorResponse);
            }
        } catch (SocketTimeoutException e) {
            errorCode = 20105;
            errorMessage = e.getMessage() + " to " + this.url;
            Logging.e("HttpConnection", "SocketTimeoutException: " + e.getMessage() + " to " + this.url);
        } catch (IOException e) {
            errorCode = 20106;
            errorMessage = e.getMessage();
            Logging.e("HttpConnection", "IOException: " + e.getMessage());
        } finally {
            // Also after an exception, so the connection and its streams are released.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return response;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private String readStream(InputStream stream) {
        // The "\A" delimiter only matches at the start of input, so next() returns the entire
        // stream as one token; an empty stream gives "".
        Scanner s = (new Scanner(stream)).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
