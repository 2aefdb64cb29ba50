/*
 * Builds the Retrofit client used by the SDK's web services. It combines an OkHttp client (small
 * disk cache, 60-second timeouts, response and authorization interceptors, TLS 1.2 setup) with a
 * Gson converter that knows TipType and EventLocation, and points it at the base URL from the
 * SDK's auth object. build is final, so subclasses change behaviour only through
 * retryOnConnectionFailure. A converter factory passed to the constructor replaces the default
 * Gson one.
 */
package com.dorralio.livesafesdk.rest;

import android.content.Context;

import com.google.gson.GsonBuilder;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.location.EventLocationSerializer;
import com.dorralio.livesafesdk.location.LocationWebService;
import com.dorralio.livesafesdk.rest.converters.TipTypeDeserializer;
import com.dorralio.livesafesdk.rest.converters.TipTypeSerializer;
import com.dorralio.livesafesdk.rest.interceptors.AuthorizationInterceptor;
import com.dorralio.livesafesdk.rest.interceptors.ResponseInterceptor;
import com.dorralio.livesafesdk.tip.TipType;
import com.dorralio.livesafesdk.utils.HttpUtils;
import com.dorralio.livesafesdk.utils.Validate;

import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ZensaRixRestAdapter {
    /**
     * Stays null with the no-argument constructor; build then fills it with the default Gson
     * factory and keeps it, so later builds on the same adapter reuse that factory.
     */
    Converter.Factory converterFactory;

    public ZensaRixRestAdapter() {
    }

    public ZensaRixRestAdapter(Converter.Factory factory) {
        converterFactory = factory;
    }

    public final Retrofit build(Context appContext) {
        // The cache size is in bytes, so 1 * 1024 gives a 1 KiB response cache in the app's cache
        // directory.
        Cache cache = new Cache(appContext.getCacheDir(), 1 * 1024);
        OkHttpClient.Builder okClient = new OkHttpClient.Builder();
        okClient.cache(cache);
        okClient.readTimeout(60, TimeUnit.SECONDS);
        okClient.connectTimeout(60, TimeUnit.SECONDS);
        // Subclasses decide this through the overridable hook below.
        okClient.retryOnConnectionFailure(retryOnConnectionFailure());
        addInterceptor(okClient);

        // enable TLS 1.2 on pre-lollipop devices
        HttpUtils.enableTls12OnPreLollipop(okClient);

        OkHttpClient client = okClient.build();
        if (converterFactory == null) {
            converterFactory = GsonConverterFactory.create(new GsonBuilder()
                            .registerTypeAdapter(TipType.class, new TipTypeSerializer())
                            .registerTypeAdapter(TipType.class, new TipTypeDeserializer())
                            .registerTypeAdapter(LocationWebService.EventLocation.class, new EventLocationSerializer())
                            .create()
            );
        }
        ZensaRixSDK sdk = ZensaRixSDK.getInstance();
        Validate.sdk();
        // The base URL is read only after Validate.sdk has run on the singleton fetched just
        // above.
        final String sdkUrl = sdk.getSdkAuth().getUrl(appContext);
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(sdkUrl)
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client);
        return builder.build();
    }

    /**
     * Returns true by default so OkHttp retries on connection failures; MediaRestAdapter overrides
     * it to false.
     */
    boolean retryOnConnectionFailure() {
        return true;
    }

    /**
     * OkHttp runs application interceptors in the order they are added, so the response
     * interceptor wraps the authorization one.
     */
    private static void addInterceptor(OkHttpClient.Builder okClient) {
        okClient.addInterceptor(new ResponseInterceptor());
        okClient.addInterceptor(new AuthorizationInterceptor());
    }
}
