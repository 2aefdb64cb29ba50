/*
 * Routes navigation, proxied requests, load errors, HTTP auth challenges and "kgobridge" messages
 * for the web view owned by a ModuleActivity's web fragment. It holds the activity weakly and
 * checks for a live activity before each use. shouldOverrideUrlLoading decides whether a link
 * loads, updates the fragment's back-stack flag and shows a loader. onPageFinished hides the
 * loader, records URLs on the fragment and injects the request-intercept script. The
 * JavascriptPostIntercept callbacks record the method and kind of the next request, and later
 * callbacks read and reset that state. clientSanityCheck stops callbacks from acting for a web
 * view that the current fragment no longer owns.
 */
package welbemex.kurogo.webview;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import com.burgstaller.okhttp.digest.Credentials;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.KGOCallbacksSuperActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoCachingAuthenticator;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.OKGoFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.navigation.ui.OKGoFragmentMaker;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.webbridge.WebBridgeHandler;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class SuperWebViewClient extends WebViewClient implements JavascriptPostIntercept.JavascriptPostInterceptInterface {
    public static final String TAG = "SuperWebViewClient";
    /**
     * Held weakly so this client does not keep a destroyed activity reachable; each use resolves
     * it through getActivityFromRef and skips its work when that gives null.
     */
    protected final WeakReference<ModuleActivity> mActivity;
    /**
     * External form of the last clicked link. setLastLinkClick sets it and onPageFinished clears
     * it; it is compared against navigations and used as the fallback target for auth challenges.
     */
    String mLastLinkClickHref;
    /**
     * Set, together with the form data below, only when a POST form is reported while the web
     * fragment has a web view.
     */
    String mLastPOSTRequestAction;
    String mLastPOSTRequestFormData;
    /**
     * Method of the last intercepted request. onPageFinished resets it to "GET", so
     * lastRequestIsPost is true only until the next page finishes.
     */
    String mLastAjaxRequestMethod;
    /**
     * Once set by a GET form submission, the next allowed navigation resets the fragment's
     * alreadyNavigatedBack flag.
     */
    boolean mLastRequestIsGETFormSubmission;
    /**
     * Set by an intercepted AJAX request, so the page that finishes next is not recorded as the
     * last accessed URL; cleared at the end of onPageFinished.
     */
    boolean mLastRequestWasAjax;

    public SuperWebViewClient(ModuleActivity activity) {
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
        // The request-based overload delegates to the string overload, so both paths share one set
        // of rules.
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {

        if (super.shouldOverrideUrlLoading(view, url)) return true;

        final KGOURL kgourl = KGOURL.forString(url);
        // Returning true tells the WebView not to load the URL, so URLs without an external form
        // are dropped.
        if (kgourl == null || (kgourl.getExternalString() == null)) {
            return true;
        }

        String scheme = kgourl.getScheme();

        if (scheme == null) {
            return true;
        } else if (scheme.equals("kgobridge")) {
            bridgeUri(kgourl, view);
            return true;
        }

        // Prevent spurious activities
        if (clientSanityCheck(view)) {
            return true;
        }

        final ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
        if (activity != null) {

            // When offline, a URL is allowed to load only if OKGoConnection has it cached.
            if (!KurogoApplication.getApplication().sIsConnected && !OKGoConnection.checkCache(kgourl.getExternalString())) {
                // Notify the user that they aren't connected to the Internet and return true.
                String externalUrl = kgourl.getExternalString();
                view.stopLoading();
                // The external string is parsed again and its cache is checked a second time. The
                // error toast appears only when that lookup also misses, but the load is cancelled
                // in either case.
                KGOURL reparsedUrl = KGOURL.forString(externalUrl);
                if (reparsedUrl == null || !OKGoConnection.checkCache(reparsedUrl.getExternalString())) {
                    // We don't have a cache for this URL, so give them bad news.

                    // A connection is not established.
                    KGOCallbacksSuperActivity.showToastErrorFromCallback(R.string.error_connection_not_established_detail);
                }

                return true;
            } else {
                final WebFragment webFragment = activity.getWebFragment();
                if (webFragment instanceof OKGoFragment) {
                    // Set the navigation parent, if available.
                    if (webFragment.mWebView != null) {
                        ((OKGoFragment) webFragment).setLastNavigationParent(kgourl.getNavigationParent());
                    }

                    // Indicate that this current fragment is no longer on the back stack.
                    boolean shouldReset = mLastRequestIsGETFormSubmission || (kgourl.getExternalString() != null && kgourl.getExternalString().equals(mLastLinkClickHref));
                    if (shouldReset) {
                        ((OKGoFragment) webFragment).alreadyNavigatedBack = false;
                    }
                }

                // The loader is shown on the UI thread, and it is hidden again in onPageFinished
                // or onReceivedError.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showBottomLoader();
                    }
                });
            }

            // Returning false lets the WebView load the URL itself. It does the same when no
            // activity is available.
            return false;
        }

        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(final WebView view, WebResourceRequest request) {

        // normalizeScheme lowercases the scheme, so a mixed-case "KGOBRIDGE" still matches the
        // check below.
        final KGOURL kgoRequestUrl = KGOURL.forString(request.getUrl().normalizeScheme().toString());

        // This callback runs off the UI thread, so the bridge call is posted to the activity. An
        // empty HTML response stands in for the request so that nothing is fetched.
        if (kgoRequestUrl != null && kgoRequestUrl.getScheme() != null && kgoRequestUrl.getScheme().equals("kgobridge")) {
            ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        bridgeUri(kgoRequestUrl, view);
                    }
                });
            }
            return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream(new byte[0]));
        }

        // Only URLs that carry the _kgourl_type=external parameter are fetched through
        // OKGoConnection with the page's own request headers. Every other request goes to the
        // default handling.
        String urlType = kgoRequestUrl != null ? kgoRequestUrl.getParam("_kgourl_type") : null;
        if (urlType != null && urlType.equals("external")) {
            try {
                Response response = OKGoConnection.makeBlockingRequestWithHeaders(view.getContext(), kgoRequestUrl.getExternalString(), request.getRequestHeaders());
                if (response == null) return super.shouldInterceptRequest(view, request);

                // The MIME type and charset come from the content-type header; when it or its
                // charset is absent, the page is served as "text/html" with "utf-8".
                MediaType mediaType = MediaType.parse(response.header("content-type", "text/html"));
                // For example, "application/json; charset=ISO-8859-1" gives "application/json" and
                // "ISO-8859-1", while "image/png" gives "image/png" and "utf-8".
                String contentType = mediaType == null ? "text/html" : mediaType.type() + "/" + mediaType.subtype();
                String contentEncoding = mediaType == null || mediaType.charset() == null ? "utf-8" : mediaType.charset().name();

                Headers headers = response.headers();
                // Header names map to a single value each, so a header that repeats reaches the
                // WebView only once.
                HashMap<String, String> responseHeaders = new HashMap<>();
                if (headers != null) {
                    for (String name : headers.names()) {
                        responseHeaders.put(name, headers.get(name));
                    }
                }

                ResponseBody body = response.body();
                if (body == null) {
                    return super.shouldInterceptRequest(view, request);
                }

                try {
                    // The body stream is handed to the WebView to read and is not closed here.
                    WebResourceResponse webResourceResponse = new WebResourceResponse(contentType, contentEncoding, body.byteStream());

                    try {
                        webResourceResponse.setResponseHeaders(responseHeaders);
                    } catch (Exception e) {
                        // The response is still returned without its headers.
                    }

                    try {
                        webResourceResponse.setStatusCodeAndReasonPhrase(response.code(), response.message());
                    } catch (Exception e) {
                        // The response is still returned without its status code.
                    }

                    return webResourceResponse;
                } catch (Exception e) {
                    // Fall back to the default handling below.
                }
            } catch (Exception e) {
                // Fall back to the default handling below.
            }
        }

        // A null response, a missing body or any exception from the fetch ends up in the default
        // handling.
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
        if (activity != null) {
            // Hides the loader that shouldOverrideUrlLoading showed, so a failed load does not
            // leave it visible.
            activity.hideBottomLoader();
        }
        Log.e(TAG, "Error loading page | Error code: " + errorCode + " : " + description + " | URL: " + failingUrl);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Converts the request-based error to the legacy overload's arguments so both report
        // through one log line.
        onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
    }

    @Override
    public void onPageFinished(WebView view, String url) {

        // Prevent spurious activities
        if (clientSanityCheck(view)) {
            return;
        }

        // The request method falls back to GET after each page load, until another intercepted
        // request reports a method.
        mLastAjaxRequestMethod = "GET";

        final ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
        if (activity != null) {
            activity.showLoaderView(false);

            final WebFragment webFragment = activity.getWebFragment();
            if (webFragment instanceof OKGoFragment) {
                if (URLUtil.isNetworkUrl(url)) {
                    // Set up the original URL.
                    if (((OKGoFragment) webFragment).originalURL == null) ((OKGoFragment) webFragment).setOriginalURL(url);
                    if (!mLastRequestWasAjax) ((OKGoFragment) webFragment).setLastAccessedURL(url);
                }
            }

            if (view instanceof KgouiWebView) {
                final KgouiWebView webView = (KgouiWebView) view;

                // The intercept script is evaluated again on every finished page, because a new
                // page starts with a fresh JavaScript context.
                view.evaluateJavascript(JavascriptPostIntercept.getInterceptHeader(), null);

                view.evaluateJavascript("window.location.href", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        if (!value.equals("null")) {
                            String url = value.substring(1, value.length() - 1);
                            url = url.replace("\\\\", "\\").replace("\\\"", "\"");
                            updateCurrentURL(url);
                        }
                    }
                });

                // The mHideAddressBarCalled flag makes the address-bar script run at most once per
                // web view, and only while the static sShouldHideAddressBar setting is on.
                if (KgouiWebView.sShouldHideAddressBar && !webView.mHideAddressBarCalled) {
                    webView.mHideAddressBarCalled = true;

                    view.evaluateJavascript("kurogo.getPageObject().hideAddressBarIfNeeded();", null);

                }
            }
        }

        // Clears the per-navigation state so the next page starts fresh.
        setLastLinkClick(null);
        mLastRequestWasAjax = false;
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Prevent spurious activities
        if (clientSanityCheck(view)) {
            return;
        }

        // Credentials already held by the app's caching authenticator for this realm are used
        // first, without asking the user.
        Credentials creds = OKGoCachingAuthenticator.getCredential("", realm);

        if (creds != null) {
            handler.proceed(creds.getUserName(), creds.getPassword());

        } else {
            ModuleActivity webActivity = OKGoFragmentMaker.getActivityFromRef(mActivity);
            if (webActivity == null) {
                Log.e(TAG, "no activity, cancel auth challenge!");
                handler.cancel();

            } else {
                // Falls back to credentials stored in WebView for this host and realm. From API 26
                // these are read through WebViewDatabase, and only a complete username and
                // password pair is used.
                if (handler.useHttpAuthUsernamePassword()) {
                    String cachedCredentials[] = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        cachedCredentials = WebViewDatabase.getInstance(webActivity).getHttpAuthUsernamePassword(host, realm);
                    } else {
                        cachedCredentials = view.getHttpAuthUsernamePassword(host, realm);
                    }
                    if (cachedCredentials != null && cachedCredentials.length == 2) {
                        handler.proceed(cachedCredentials[0], cachedCredentials[1]);
                        return;
                    }
                }

                // With no usable credentials, the last clicked link is handed to
                // OKGoFragmentMaker; without such a link the challenge is cancelled and a generic
                // error is shown.
                if (!TextUtils.isEmpty(mLastLinkClickHref)) {
                    // Instead of proceeding with the credentials, try and create a new Activity.
                    OKGoFragmentMaker.fromString(webActivity, mLastLinkClickHref);

                } else {
                    Log.e(TAG, "error - can't handle challenge!");
                    Toast.makeText(webActivity, R.string.generic_error_description, Toast.LENGTH_LONG).show();
                    handler.cancel();
                }
            }
        }
    }

    public final void bridgeUri(KGOURL uri, WebView parentWebView) {
        if (clientSanityCheck(parentWebView)) {
            return;
        }

        String host = uri.getHost();
        if (host == null) {
            return;
        }
        String path = uri.getPath();
        switch (host) {
            case "page": {
                if (path != null) {
                    switch (path) {
                        case "/ready":
                            // Nothing to do once the page is ready.
                            break;

                        case "/statechange":
                            // Copies each state value from the page into KurogoSite, one query
                            // parameter per setter.
                            KurogoSite.setStateHash(uri.getParam("statehash"));

                            KurogoSite.setNavigationMenuAPIHash(uri.getParam("navigationMenuAPIState"));

                            KurogoSite.setUserMenuAPIHash(uri.getParam("userMenuAPIState"));
                            KurogoSite.setSiteConfigAPIHash(uri.getParam("siteConfigAPIState"));

                            KurogoSite.setUnreadMessageCount(uri.getParam("unreadMessageCountState"));
                            break;
                    }

                }
                break;
            }

            case "console": {
                // Console messages from the page are ignored.
                break;
            }

            case "navigation": {
                if (path != null) {
                    switch (path) {
                        case "/back":
                            ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
                            if (activity != null) {
                                // Asks the navigation manager to pop the activity's back stack.
                                KGONavigationManager.popBackStack(activity);
                            }
                            break;
                    }
                }
                break;
            }

            default:
                ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
                if (activity != null) {
                    WebBridgeHandler handler = WebBridgeHandler.createFromUri(uri, activity);
                    handler.bridgeToApp();
                }
                break;
        }
    }

    //Returns true if the active activity's web fragment does not own the given web view
    private boolean clientSanityCheck(WebView view) {
        WebFragment webFragment;
        ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
        if (activity != null && !activity.isFinishing() && KurogoApplication.appIsActive()) {
            webFragment = activity.getWebFragment();

            if (webFragment == null || webFragment.mWebView == null || !webFragment.mWebView.equals(view)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setLastLinkClick(String url) {
        KGOURL uri;

        // A null or empty URL clears the stored link. A non-empty URL with no external form leaves
        // the previous value in place.
        if (url == null || url.isEmpty()) {
            mLastLinkClickHref = null;
        } else {
            uri = KGOURL.forString(url);
            if (uri != null && uri.getExternalString() != null) {
                mLastLinkClickHref = uri.getExternalString();
            }
        }
    }

    /**
     * Called with the page's live location after each finished page. It records the URL as the
     * last AJAX URL and replaces the navigation parent only when the new URL has one.
     */
    public final void updateCurrentURL(String url) {
        // Update the last accessed AJAX URL and the navigation parent.
        ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
        if (activity != null) {
            final WebFragment webFragment = activity.getWebFragment();
            if (webFragment instanceof OKGoFragment) {
                if (URLUtil.isNetworkUrl(url)) {
                    try {
                        KGOURL uri = KGOURL.forString(url);

                        if (uri != null) {
                            String externalString = uri.getExternalString();
                            ((OKGoFragment) webFragment).setLastAccessedAJAXURL(externalString);

                            String newNavigationParent = uri.getNavigationParent();
                            if (newNavigationParent != null) {
                                ((OKGoFragment) webFragment).setLastNavigationParent(newNavigationParent);
                            }
                        }

                    } catch (Exception e) {
                        // An unparsable URL leaves the current state unchanged.
                    }
                }
            }
        }
    }

    public final boolean lastRequestIsPost() {
        // Compares without regard to case, so "post" and "POST" both count.
        return mLastAjaxRequestMethod != null && mLastAjaxRequestMethod.equalsIgnoreCase("POST");
    }

    @Override
    public final void nextMessageIsAjaxRequest(JavascriptPostIntercept.AjaxRequestContents contents) {
        // Marks the next finished page as an AJAX result, so onPageFinished does not overwrite the
        // last accessed URL.
        mLastAjaxRequestMethod = contents.mMethod;
        mLastRequestWasAjax = true;
    }

    @Override
    public final void nextMessageIsFormRequest(JavascriptPostIntercept.FormRequestContents contents) {
        mLastAjaxRequestMethod = contents.mMethod;

        // GET forms only raise the reset flag. POST forms also record their action and JSON form
        // data, and any other method only updates mLastAjaxRequestMethod.
        if (mLastAjaxRequestMethod.equalsIgnoreCase("GET")) {
            mLastRequestIsGETFormSubmission = true;

        } else if (mLastAjaxRequestMethod.equalsIgnoreCase("POST")) {
            ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
            if (activity != null) {
                final WebFragment webFragment = activity.getWebFragment();
                if (webFragment != null && webFragment.mWebView != null) {
                    mLastPOSTRequestAction = contents.mAction;
                    mLastPOSTRequestFormData = contents.mJson;
                }
            }
        }
    }
}
