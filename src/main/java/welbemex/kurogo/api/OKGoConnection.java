package welbemex.kurogo.api;

import android.content.Context;
import android.util.Log;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.application.KurogoApplication;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's one OkHttpClient (OKGoInterceptor, OKGoCachingAuthenticator, OKGoWebviewCookieJar and
 * a disk cache) and the requests made with it. Redirects are left to OKGoInterceptor. The client
 * is built on first use, which must be on a thread with a looper (see OKGoWebviewCookieJar):
 * KurogoApplication.onCreate makes that first use.
 */
public class OKGoConnection {

    public static final String TAG = OKGoConnection.class.getSimpleName();

    private static OkHttpClient sClient;
    private static Cache sCache;
    /**
     * Headers given by addHeader, sent with the next request to their URL.
     */
    private static final Map<String, Map<String, String>> sHeaders = new ConcurrentHashMap<>();

    /**
     * Synchronized so that concurrent first calls build the client, the cache and the Picasso
     * singleton only once; Picasso accepts its singleton only once.
     */
    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            KurogoApplication application = KurogoApplication.getApplication();
            // 50L * 1024 * 1024 = 52,428,800 bytes, kept in cacheDir/okgo.
            sCache = new Cache(new File(application.getCacheDir(), "okgo"), 50L * 1024 * 1024);
            sClient = new OkHttpClient.Builder()
                    .addInterceptor(new OKGoInterceptor())
                    .authenticator(new OKGoCachingAuthenticator())
                    .cookieJar(OKGoWebviewCookieJar.getInstance(application))
                    .cache(sCache)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build();
            // Image loading is given this same client, set before the Picasso instance is built.
            OKPicasso.okHttpClient = sClient;
            Picasso.setSingletonInstance(new Picasso.Builder(application)
                    .downloader(new OKPicasso().new OKPicassoDownloader())
                    .build());
        }
        return sClient;
    }

    public static OkHttpClient interceptorClient() {
        return client();
    }

    /**
     * True if the cache holds a response for the URL.
     */
    public static boolean checkCache(String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            return false;
        }
        // Called for its side effect: sCache stays null until the client is built.
        client();
        try {
            Iterator<String> urls = sCache.urls();
            while (urls.hasNext()) {
                if (urls.next().equals(httpUrl.toString())) {
                    return true;
                }
            }
        } catch (IOException e) {
            // A cache that cannot be read counts as not holding the URL.
            Log.e(TAG, "cache not readable: " + e.getMessage());
        }
        return false;
    }

    /**
     * Remembers a header for the next request to the URL, and returns the URL to request.
     */
    public static String addHeader(String url, String name, String value) {
        // Keyed by the raw URL string, so getRequest must get the identical string to pick these
        // headers up.
        Map<String, String> headers = sHeaders.get(url);
        if (headers == null) {
            headers = new ConcurrentHashMap<>();
            sHeaders.put(url, headers);
        }
        // A second value for the same name replaces the first.
        headers.put(name, value);
        return url;
    }

    /**
     * A request builder for the URL with the headers added for it; null if the URL does not
     * parse.
     */
    public static Request.Builder getRequest(String url) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            Log.e(TAG, "not an http(s) URL: " + url);
            return null;
        }
        Request.Builder builder = new Request.Builder().url(httpUrl);
        // Removed, not read: the headers apply to one request and are dropped after it.
        Map<String, String> headers = sHeaders.remove(url);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        return builder;
    }

    public static void makeAsyncRequest(String url, Callback callback) {
        Request.Builder builder = getRequest(url);
        if (builder != null) {
            makeAsyncRequest(builder.build(), callback);
        }
    }

    public static void makeAsyncRequest(Request request, Callback callback) {
        client().newCall(cacheWhenOffline(request)).enqueue(callback);
    }

    /**
     * Offline, a request that may use the cache is answered from it alone; a miss is the 504
     * that OKGoInterceptor reports.
     */
    private static Request cacheWhenOffline(Request request) {
        // A no-cache request, or any request while online, is sent as it is.
        if (request.cacheControl().noCache() || KurogoApplication.isOnline(KurogoApplication.getApplication())) {
            return request;
        }
        return request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
    }

    /**
     * Asks the network, not the cache.
     */
    public static void networkAsyncRequest(String url, Callback callback) {
        Request.Builder builder = getRequest(url);
        if (builder != null) {
            networkAsyncRequest(builder.build(), callback);
        }
    }

    public static void networkAsyncRequest(Request request, Callback callback) {
        // FORCE_NETWORK is no-cache, so cacheWhenOffline leaves it alone and offline it fails
        // instead of reading the cache.
        makeAsyncRequest(request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build(), callback);
    }

    /**
     * Sends a request that carries credentials.
     */
    public static void asyncAuthRequest(Request request, Callback callback) {
        // Goes through networkAsyncRequest, so it is never answered from the cache, even offline.
        networkAsyncRequest(request, callback);
    }

    /**
     * Null when the URL does not parse or the request fails.
     */
    public static Response makeBlockingRequest(Context context, String url) {
        Request.Builder builder = getRequest(url);
        return builder == null ? null : execute(builder.build());
    }

    public static Response makeBlockingRequestWithHeaders(Context context, String url, Map<String, String> headers) {
        Request.Builder builder = getRequest(url);
        if (builder == null) {
            return null;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Set after the addHeader ones, so on a name clash these values win.
            builder.header(header.getKey(), header.getValue());
        }
        return execute(builder.build());
    }

    /**
     * Asks the network, not the cache; null when the URL does not parse or the request fails.
     */
    public static Response blockingForceNetwork(Context context, String url) {
        Request.Builder builder = getRequest(url);
        // Offline this is not forced to the cache, so it fails and returns null.
        return builder == null ? null : execute(builder.cacheControl(CacheControl.FORCE_NETWORK).build());
    }

    private static Response execute(Request request) {
        try {
            // Blocking: must not run on the main thread, and the caller must close the returned
            // Response.
            return client().newCall(cacheWhenOffline(request)).execute();
        } catch (IOException e) {
            Log.e(TAG, "request failed: " + request.url() + " | " + e.getMessage());
            return null;
        }
    }

    /**
     * Empties the HTTP cache.
     */
    public static void clearApplicationWebCaches(Context context) {
        client();
        try {
            // Deletes every entry; the cache stays usable afterwards.
            sCache.evictAll();
        } catch (IOException e) {
            Log.e(TAG, "cache not cleared: " + e.getMessage());
        }
    }
}
