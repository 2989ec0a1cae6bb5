// Stand-in for NetEase Yidun's base SDK (not served on Maven Central): GET requests through OkHttp; there is no cellular network here, so a request bound to it fails.
package com.netease.nis.basesdk;

import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtil {
    private static final OkHttpClient client = new OkHttpClient();

    private HttpUtil() {
    }

    public interface ResponseCallBack {
        void onSuccess(String result);

        void onError(int status, String result);
    }

    public static void doGetRequestByMobileNet(Context context, String url, ResponseCallBack callBack) {
        callBack.onError(-1, "no cellular network");
    }

    public static void doGetRequestByForm(String url, ResponseCallBack callBack) {
        client.newCall(new Request.Builder().url(url).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callBack.onError(-1, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.isSuccessful()) {
                    callBack.onSuccess(body);
                } else {
                    callBack.onError(response.code(), body);
                }
            }
        });
    }
}
