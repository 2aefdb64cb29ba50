/*
 * A persistent OkHttp cookie jar that keeps a shared in-memory cookie set backed by
 * SharedPreferences and mirrors it into the Android WebView CookieManager, so HTTP calls and web
 * views share cookies. Saving copies each cookie into the WebView, and clearing also wipes the
 * WebView store. Loading prunes session and expired cookies from the jar, then merges in the
 * WebView cookies for the URL, with jar cookies winning on name clashes. One instance is shared
 * through getInstance. On Lollipop and later, WebView writes are posted to a Handler on the thread
 * that created the instance.
 */
package welbemex.kurogo.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.CookieCache;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import welbemex.kurogo.application.KurogoApplication;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public final class OKGoWebviewCookieJar extends PersistentCookieJar {

    public static final String TAG = OKGoWebviewCookieJar.class.getSimpleName();

    /**
     * Created lazily by the first getInstance call and reused for every later call.
     */
    private static volatile OKGoWebviewCookieJar singleton;

    /**
     * Kept in static fields because they are captured while the super constructor runs, before
     * instance fields can be assigned. loadForRequest then walks and prunes them directly.
     */
    private static volatile CookieCache cache;
    private static volatile SharedPrefsCookiePersistor persistor;

    private final CookieManager mWebviewCookieManager;
    private final Handler mHandler;

    private OKGoWebviewCookieJar(SharedPrefsCookiePersistor sharedPrefsCookiePersistor) {

        super(createCookieCache(), createCookiePersistor(sharedPrefsCookiePersistor));

        mWebviewCookieManager = CookieManager.getInstance();

        // Binds to the creating thread's Looper. The first getInstance must therefore run on a
        // thread that has one, such as the main thread, or the Handler cannot be built.
        mHandler = new Handler(Looper.myLooper());

    }

    private static synchronized SharedPrefsCookiePersistor createCookiePersistor(SharedPrefsCookiePersistor sharedPrefsCookiePersistor) {

        OKGoWebviewCookieJar.persistor = sharedPrefsCookiePersistor;
        return OKGoWebviewCookieJar.persistor;
    }

    private static synchronized CookieCache createCookieCache() {

        OKGoWebviewCookieJar.cache = new SetCookieCache();
        return OKGoWebviewCookieJar.cache;
    }

    /**
     * The Context passed on the first call decides where cookies persist; later Contexts are
     * ignored.
     */
    public static OKGoWebviewCookieJar getInstance(Context context) {

        if (singleton == null) {
            singleton = new OKGoWebviewCookieJar(new SharedPrefsCookiePersistor(context));
        }

        return singleton;
    }

    /**
     * Synchronize webview cookie stores when clearing session.
     */
    @Override
    public synchronized void clearSession() {
        super.clearSession();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Posted at the front of the queue so the WebView session wipe runs before any cookie
            // writes already posted by saveFromResponse.
            mHandler.postAtFrontOfQueue(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    mWebviewCookieManager.removeSessionCookies(new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object success) {
                            if (!(Boolean)success) {
                                Log.w(TAG, "no session cookies cleared");
                            }
                        }
                    });
                }
            });

        } else {
            mWebviewCookieManager.removeSessionCookie();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebviewCookieManager.flush();
        }

        // CookieSyncManager is created and synced on every API level here, not only before
        // Lollipop.
        CookieSyncManager.createInstance(KurogoApplication.getApplication());
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Synchronize webview cookie stores when saving from response.
     * @param url The request url
     * @param cookies The cookie to be stored
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        super.saveFromResponse(url, cookies);

        final String urlString = url.toString();

        // Each cookie is written to the WebView under the full request URL, using its Set-Cookie
        // style toString form.
        for (final Cookie cookie : cookies) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                mHandler.post(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        mWebviewCookieManager.setCookie(urlString, cookie.toString(), new ValueCallback() {
                            @Override
                            public void onReceiveValue(Object success) {
                            }
                        });
                    }
                });
            } else {

                mWebviewCookieManager.setCookie(urlString, cookie.toString());
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebviewCookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Synchronize webview cookie stores when loading for a request.
     * @param url The url of the request we want cookies for
     * @return List of cookies
     */
    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {

        List<Cookie> expiredCookies = new ArrayList<>();
        List<Cookie> validCookies = new ArrayList<>();

        // Session cookies and expired persistent cookies are removed from both the cache and the
        // persistor. Session cookies therefore reach requests only through the WebView part below.
        for (Iterator<Cookie> it = cache.iterator(); it.hasNext();) {
            Cookie currentCookie = it.next();
            if (currentCookie.persistent()) {
                boolean isExpired = false;
                // Compared in milliseconds: a cookie expiring exactly now is still kept.
                if (currentCookie.expiresAt() < System.currentTimeMillis()) {
                    isExpired = true;
                }
                if (!isExpired) {
                    if (currentCookie.matches(url)) {
                        validCookies.add(currentCookie);
                    }
                } else {
                    expiredCookies.add(currentCookie);
                    it.remove();
                }
            } else {
                expiredCookies.add(currentCookie);
                it.remove();
            }
        }

        persistor.removeAll(expiredCookies);

        // Pull in cookies from webview CookieManager

        HashMap<String, Cookie> cookieMap = new HashMap<>();

        // Keyed by lower-cased name, so a jar cookie "SID" blocks a WebView cookie "sid".
        for (Cookie cookie : validCookies) {
            cookieMap.put(cookie.name().toLowerCase(), cookie);
        }

        String webviewCookieString = mWebviewCookieManager.getCookie(url.toString());

        if (!TextUtils.isEmpty(webviewCookieString)) {

            // The WebView returns a header-style string such as "a=1; b=2", which is split on ';'
            // and trimmed per pair.
            StringTokenizer tokens = new StringTokenizer(webviewCookieString, ";");

            // Extract domain

            String domain = url.host();

            if (url.topPrivateDomain() != null) {
                domain = url.topPrivateDomain();
            }

            Cookie.Builder cookieBuilder = new Cookie.Builder();
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken();

                // Extract name, value pairs

                int separatorIndex = token.indexOf('=');
                // Tokens without '=' carry no name/value pair and are skipped.
                if (separatorIndex == -1) {
                    continue;
                }
                String name = token.substring(0, separatorIndex).trim();

                // A cookie already loaded from the jar keeps precedence over a webview cookie of the same name

                if (!cookieMap.containsKey(name.toLowerCase())) {

                    String value = token.substring(separatorIndex + 1).trim();

                    if (domain == null) {
                        // Cookie domain is null (cookie name and value will not be null)
                        continue;
                    }

                    // The builder is reused; each build sets domain, name and value, so the
                    // cookie's other attributes keep the builder's defaults.
                    Cookie webviewjarcookie = cookieBuilder
                            .domain(domain)
                            .name(name)
                            .value(value)
                            .build();
                    cookieMap.put(name.toLowerCase(), webviewjarcookie);
                }
            }
        }
        // A HashMap backs the result, so the cookie order is unspecified.
        return new ArrayList<>(cookieMap.values());
    }

    /**
     * Synchronize webview cookie store when clearing.
     */
    @Override
    public synchronized void clear() {
        // Wipes the jar and its persistence, then every WebView cookie, not just session ones.
        super.clear();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            mHandler.post(new Runnable() {
                @SuppressLint("NewApi")
                @Override
                public void run() {
                    mWebviewCookieManager.removeAllCookies(new ValueCallback() {
                        @Override
                        public void onReceiveValue(Object success) {
                        }
                    });
                }
            });
        } else {
            mWebviewCookieManager.removeAllCookie();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebviewCookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }
}
