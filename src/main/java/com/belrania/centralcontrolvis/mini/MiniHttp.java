/*
 * Sends one HTTP request to a fixed URL with OkHttp: a multipart form POST when a field map is
 * given, otherwise a GET. Without a callback the call blocks and returns the body text of a
 * successful response, or null. With a callback the request is queued, the method returns null at
 * once, and the callback receives the result.
 */
package com.belrania.centralcontrolvis.mini;

import java.util.Map;
import java.util.Objects;

import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MiniHttp {

    private final String url;

    public MiniHttp(String url) {
        this.url = url;
    }

    public String post(Map<String, String> package_) {
        return post(package_, null);
    }

    public String post(Map<String, String> package_, Callback callback) {
        return handle(package_, callback);
    }

    public String get() {
        return get(null);
    }

    public String get(Callback callback) {
        return handle(null, callback);
    }

    private String handle(Map<String, String> package_, Callback callback) {
        // A fresh client is built for every request.
        OkHttpClient client = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        if (package_ != null) {
            // Each map entry becomes one form part; OkHttp will not build a multipart body with no
            // parts, so the map needs at least one entry.
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> entry : package_.entrySet()) {
                body.addFormDataPart(entry.getKey(), entry.getValue());
            }
            builder.post(body.build());
        } else {
            builder.get();
        }
        Request request = builder.build();
        try {
            if (callback != null) {
                client.newCall(request).enqueue(callback);
            } else {
                Response response = client.newCall(request).execute();
                // Non-2xx statuses and caught exceptions such as network errors both end in null,
                // so callers cannot tell them apart.
                if (response.isSuccessful()) {
                    return Objects.requireNonNull(response.body()).string();
                }
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
