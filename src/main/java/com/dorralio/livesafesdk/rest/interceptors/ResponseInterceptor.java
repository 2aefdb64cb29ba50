/*
 * An OkHttp interceptor that passes every request on unchanged. When the status is outside 200 to
 * 299, it logs a warning line with the method, the URL and the code, for example a 404 or 500.
 */
package com.dorralio.livesafesdk.rest.interceptors;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs every request the server refuses, with its method, URL and status code.
 */
public final class ResponseInterceptor implements Interceptor {
    private static final String TAG = "ResponseInterceptor";

    @Override
    public final Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (!response.isSuccessful()) {
            Log.w(TAG, String.format("%s %s -> %d", request.method(), request.url(), response.code()));
        }
        // The body is not read, so the caller still receives it whole. An IOException from proceed
        // passes through without being logged.
        return response;
    }
}
