/*
 * Posts a JSON string to a URL with an authorization header asynchronously through OkHttp and
 * reports the outcome through HTTPCallback.
 */
package com.garnorix;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Utils {
    /**
     * Methods are called on an OkHttp worker thread: success for 2xx codes, error for any other
     * HTTP response, failure for an IOException.
     */
    public interface HTTPCallback{
        void onHTTPSuccess();
        void onHTTPError();
        void onHTTPFailure();
    }
    public static void post(String url, String token, String json, final HTTPCallback callback){
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        // A new client with default settings is built for each call.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .addHeader("authorization", token)
                .url(url)
                .post(body)
                .build();
        client.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                callback.onHTTPFailure();
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                response.close();
                if(response.isSuccessful()){
                    callback.onHTTPSuccess();
                }
                else{
                    callback.onHTTPError();
                }
            }
        });
    }
}
