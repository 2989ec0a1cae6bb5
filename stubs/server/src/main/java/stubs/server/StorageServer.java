// Stand-in for Qiniu's storage upload service (not to be had here): takes the SDK's form uploads on loopback, checks the upload token, keeps each file under its key and answers {key, hash}.
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The SDK uploads to fixed host names on ports 80 (http) and 443 (https). The test JVM resolves names through the
 * hosts file that {@code -Djdk.net.hosts.file} names (pom: surefire's argLine); {@link #start()} binds a loopback
 * address (127.0.0.1, or another 127.x.y.z while that one's ports are taken) and points every upload host listed in
 * that file at it. https serves the certificate of the key store that {@code -Djavax.net.ssl.trustStore} names, the
 * one store the JVM trusts.
 */
public class StorageServer {
    private static final Base64.Encoder URL_SAFE = Base64.getUrlEncoder();
    private static final int BLOCK = 4 * 1024 * 1024;
    private static StorageServer shared;
    /** The address taken, the same for this stand-in's life: the SDK keeps the addresses it looked up. */
    private String address;

    public final String bucket = "livechat";
    public final String accessKey;
    private final byte[] secretKey = new byte[20];
    private final AtomicLong requests = new AtomicLong();
    /** The files by key, in upload order. */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<HttpServer> servers = new ArrayList<>();

    /** The one stand-in of this test sandbox: each API stand-in uses it, and it runs until the JVM ends. */
    public static synchronized StorageServer shared() {
        if (shared == null) {
            shared = new StorageServer();
        }
        return shared;
    }

    private StorageServer() {
        SecureRandom random = new SecureRandom();
        random.nextBytes(secretKey);
        accessKey = "ak" + Long.toHexString(random.nextLong());
    }

    /** An upload token for the bucket, valid for {@code seconds}: {@code accessKey:sign:base64(putPolicy)}. */
    public String uploadToken(long seconds) {
        JsonObject policy = new JsonObject();
        policy.addProperty("scope", bucket);
        policy.addProperty("deadline", System.currentTimeMillis() / 1000 + seconds);
        String encoded = URL_SAFE.encodeToString(policy.toString().getBytes(StandardCharsets.UTF_8));
        return accessKey + ":" + sign(encoded) + ":" + encoded;
    }

    private String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secretKey, "HmacSHA1"));
            return URL_SAFE.encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized StorageServer start() throws IOException {
        if (address != null) {
            return this;
        }
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts == null) {
            System.out.println("[storage] no -Djdk.net.hosts.file: uploads are not routed to the stand-in");
            return this;
        }
        SecureRandom random = new SecureRandom();
        for (int i = 0; address == null; i++) {
            String candidate = i == 0 ? "127.0.0.1" : "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254));
            try {
                bind(InetAddress.getByName(candidate));
                address = candidate;
            } catch (BindException e) {
                for (HttpServer server : servers) {
                    server.stop(0);
                }
                servers.clear();
                if (i > 20) throw e;
            }
        }
        StringBuilder text = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get(hosts))) {
            String[] fields = line.trim().split("\\s+");
            boolean upload = fields.length > 1 && !line.startsWith("#") && !fields[1].equals("localhost");
            text.append(upload ? address + " " + fields[1] : line).append('\n');
        }
        Files.write(Paths.get(hosts), text.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println("[storage] upload hosts of " + hosts + " at " + address);
        return this;
    }

    private void bind(InetAddress ip) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
        servers.add(http);
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store != null) {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 0);
            servers.add(https);
            https.setHttpsConfigurator(new HttpsConfigurator(tls(Paths.get(store))));
        }
        for (HttpServer server : servers) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", this::upload);
            server.start();
        }
    }

    private static SSLContext tls(Path store) throws IOException {
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** A refused upload: its HTTP status and the answer's {@code error}. */
    private static class Refusal extends Exception {
        final int status;

        Refusal(int status, String error) {
            super(error);
            this.status = status;
        }
    }

    /** Qiniu's etag: 0x16 + SHA-1 of a file up to 4 MB; 0x96 + SHA-1 of the blocks' SHA-1s for a larger one. */
    static String etag(byte[] data) throws Exception {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        for (int at = 0; at < data.length || at == 0; at += BLOCK) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(data, at, Math.min(BLOCK, data.length - at));
            blocks.write(sha1.digest());
        }
        byte[] sum = blocks.size() == 20 ? blocks.toByteArray() : MessageDigest.getInstance("SHA-1").digest(blocks.toByteArray());
        byte[] tag = new byte[21];
        tag[0] = (byte) (blocks.size() == 20 ? 0x16 : 0x96);
        System.arraycopy(sum, 0, tag, 1, 20);
        return URL_SAFE.encodeToString(tag);
    }

    /** The form upload: {@code POST /}, multipart fields {@code token}, {@code key} and {@code file}. */
    private void upload(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer = new JsonObject();
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/")
                    || type == null || !type.startsWith("multipart/form-data")) {
                throw new Refusal(404, "no such entry");
            }
            Map<String, byte[]> form = multipart(exchange.getRequestBody().readAllBytes(),
                    type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            String token = form.containsKey("token") ? new String(form.get("token"), StandardCharsets.UTF_8) : "";
            String[] parts = token.split(":");
            if (parts.length != 3 || !parts[0].equals(accessKey) || !parts[1].equals(sign(parts[2]))) {
                throw new Refusal(401, "bad token");
            }
            JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[2]), StandardCharsets.UTF_8)).getAsJsonObject();
            if (policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) {
                throw new Refusal(401, "token out of date");
            }
            byte[] file = form.get("file");
            if (file == null) {
                throw new Refusal(400, "file not specified");
            }
            String hash = etag(file);
            String key = form.containsKey("key") ? new String(form.get("key"), StandardCharsets.UTF_8) : hash;
            String scope = policy.get("scope").getAsString();
            if (!scope.equals(bucket) && !scope.equals(bucket + ":" + key)) {
                throw new Refusal(403, "key doesn't match with scope");
            }
            // Any file already under this key is replaced here, even when the scope is the bare
            // bucket; Qiniu then refuses a different file with 614 "file exists".
            files.put(key, file);
            answer.addProperty("hash", hash);
            answer.addProperty("key", key);
        } catch (Refusal e) {
            status = e.status;
            answer.addProperty("error", e.getMessage());
        } catch (Exception e) {
            status = 400;
            answer.addProperty("error", String.valueOf(e));
        }
        System.out.println("[storage] " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
                + exchange.getRequestURI() + " -> " + status + " " + answer);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("X-Reqid", Long.toHexString(requests.incrementAndGet()));
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> fields = new HashMap<>();
        // The first delimiter has no line break before it.
        int at = indexOf(body, delimiter, 0, 2) - 2;
        while (at >= -2) {
            int start = at + delimiter.length;
            if (start + 2 > body.length || body[start] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start, 0);
            int next = indexOf(body, delimiter, headersEnd, 0);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int name = headers.indexOf("name=\"");
            if (name >= 0) {
                byte[] content = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                fields.put(headers.substring(name + 6, headers.indexOf('"', name + 6)), content);
            }
            at = next;
        }
        return fields;
    }

    /** Where {@code part}, less its first {@code skip} bytes, starts in {@code data} from {@code from}; -1 if nowhere. */
    private static int indexOf(byte[] data, byte[] part, int from, int skip) {
        outer:
        for (int i = Math.max(from, 0); i + part.length - skip <= data.length; i++) {
            for (int j = skip; j < part.length; j++) {
                if (data[i + j - skip] != part[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
