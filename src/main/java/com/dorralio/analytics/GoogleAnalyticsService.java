package com.dorralio.analytics;

import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import rx.Observable;

/**
 * Google Analytics Measurement Protocol: one hit per call, its fields as query parameters.
 */
public interface GoogleAnalyticsService {
    /**
     * The path is relative to the Retrofit base URL; every field goes in the query string and the
     * POST body stays empty.
     */
    @POST("collect")
    Observable<ResponseBody> sendAnalytics(@QueryMap Map<String, String> fields);
}
