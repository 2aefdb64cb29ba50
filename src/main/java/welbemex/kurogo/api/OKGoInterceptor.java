/*
 * Adds a Referer header taken from the fragment on screen, retries null responses, recovers from
 * gateway timeouts and follows redirects itself, handing login redirects to the navigation
 * manager. When a successful response comes only from the cache, it returns that copy at once and
 * may enqueue a network refresh. That refresh is tagged through the shared requestTags map.
 * mBackgroundRefreshCallback reads those tags with getBooleanTag and, when the refreshed URL
 * matches the visible fragment's tag, replaces its content through putNewContentOnscreen or a
 * SnackbarLoader broadcast. Redirect hops carry a copy of the tags with "redirectRequest" added,
 * so their refresh result goes on screen without the tag match.
 */
package welbemex.kurogo.api;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.KGOCallbacksSuperActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.OKGoFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.data.OKPageOptions;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.navigation.ui.OKGoFragmentMaker;
import welbemex.kurogo.utils.LoginUtils;
import welbemex.kurogo.views.SnackbarLoader;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OKGoInterceptor implements Interceptor {

    public static final String TAG = OKGoInterceptor.class.getSimpleName();
    /**
     * Tag object for every background refresh this instance builds. "backgroundRequest" is put
     * into it the first time a cache-served response triggers a refresh and stays set afterwards;
     * redirect hops copy it instead of changing it.
     */
    private HashMap<String, String> requestTags = new HashMap<>();

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request originalRequest = chain.request();
        Request.Builder builder = originalRequest.newBuilder();
        Request request = null;

        String referer = null;

        // A Referer is only added while the current activity is a ModuleActivity whose web
        // fragment is an OKGoFragment; every other request keeps its headers unchanged.
        AppCompatActivity currentActivity = KurogoApplication.getApplication().sCurrentActivity;
        if (currentActivity instanceof ModuleActivity) {

            ModuleActivity moduleActivity = (ModuleActivity) currentActivity;

            WebFragment webFragment = moduleActivity.getWebFragment();

            if(webFragment instanceof OKGoFragment){

                KGOURL referringUrl = null;

                // When this check is false, the fragment's own original URL is the referer.
                // Otherwise the fragment returned by getLastFragmentFromBackstack with argument 1
                // supplies its last accessed AJAX URL, but only if it is also an OKGoFragment.
                if(!KGONavigationManager.getFragmentOriginalURLMatchesLastAccessedURL(webFragment)){

                    referringUrl = KGOURL.forString(((OKGoFragment) webFragment).originalURL);

                } else {

                    WebFragment referrer = KGONavigationManager.getLastFragmentFromBackstack(moduleActivity, 1);

                    if(referrer instanceof OKGoFragment){

                        referringUrl = KGOURL.forString(((OKGoFragment) referrer).lastAccessedAJAXURL);

                    }

                }

                if(referringUrl != null){

                    referer = referringUrl.getExternalString();

                }

                if(referer != null){

                    builder.header("Referer", referer);

                }

            }

        }

        request = builder.build();

        // Taken from the request that carries the Referer; later used as the key for cached page
        // options and in the 401 message.
        String urlString = request.url().toString();

        Response response = chain.proceed(request);

        int numRetries = 0;
        int numRedirects = 0;

        // The counter is checked before it is incremented, so this loop makes at most four extra
        // attempts (numRetries 0, 1, 2, 3). Each retry is rebuilt from originalRequest, so it
        // carries no Referer.
        while (response == null && numRetries <= 3) {

            numRetries++;
            response = chain.proceed(originalRequest.newBuilder().build());

        }

        if(response == null){

            Log.e(TAG, "Hit max retries");

            throw new IOException("Hit max retries");

        }

        // A 504 is also what OkHttp returns when a request limited to the cache finds no cached
        // copy. This block turns that case into either a failure or one network fetch.
        if (response.code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {

            // The response is closed before throwing so its connection is released, and callers
            // get an IOException instead of a page.
            if (!KurogoApplication.appIsActive()) {

                response.close();
                throw new IOException("App is not active");

            } else if ( !KurogoApplication.isOnline(KurogoApplication.getApplication()) ) {

                // Offline: a local CONNECTIVITY_ACTION broadcast is sent only to
                // KGOCallbacksSuperActivity screens, and then the request fails.
                Log.e(TAG, "network problem, show error loading page");

                AppCompatActivity activity = KurogoApplication.getApplication().sCurrentActivity;
                if (activity instanceof KGOCallbacksSuperActivity) {

                    // notify the current activity that the connection is gone
                    LocalBroadcastManager.getInstance(KurogoApplication.getApplication().sCurrentActivity).sendBroadcast(
                            new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                }

                response.close();
                throw new IOException("Network problem, show error loading page");

            }

            // Online and active: one forced network fetch without the Referer replaces the 504
            // response and continues through redirect handling below.
            response = chain.proceed(originalRequest.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build());

            if (response == null) {

                Log.e(TAG, "no cache response, no response force network " + originalRequest.url().toString());

                throw new IOException("no cache response, no response on force network");

            }

        }

        if(responseIsRedirect(response)){

            // Each pass follows one hop. The loop ends when a response is no longer a redirect,
            // when there is no Location, when a hop throws, or on the redirect limit.
            while (responseIsRedirect(response)) {
                String locationString = response.header("Location");

                if (locationString != null && !locationString.isEmpty()) {
                    HttpUrl locationUrl = response.request().url().resolve(locationString);
                    if (locationUrl != null) {
                        locationString = locationUrl.toString();
                    }
                }

                // With no usable Location (possible for a 201), the current response is returned
                // as it is.
                if ((locationString == null) || locationString.isEmpty()) {
                    break;
                }

                KGOURL locKurl = KGOURL.forString(locationString);
                // Login redirects to the auth API are not followed here. The redirect response is
                // returned and the navigation manager opens the login URL. This is skipped while a
                // login redirect is already in progress, so the hop is then followed normally.
                if (locKurl != null
                        && locKurl.isLoginUrl()
                            && LoginUtils.isAuthAPI(locationString)
                                && !KGONavigationManager.getIsLoginRedirect()) {

                    KGONavigationManager.redirectToLogin(locKurl);

                    return response;
                }

                try {
                    // Marks a copy of the tag map for this request's hops only, so its background
                    // refresh is treated as a redirect result and later refreshes are not.
                    HashMap<String, String> redirectTags = new HashMap<>(requestTags);
                    redirectTags.put("redirectRequest", "true");

                    // Each hop is built from originalRequest with only the URL, cache control and
                    // tag replaced, so the original headers travel with every hop.
                    response = chain.proceed(originalRequest.newBuilder()
                            .url(locationString)
                            .cacheControl(CacheControl.FORCE_NETWORK)
                            .tag(redirectTags)
                            .build());

                } catch (Exception ex) {
                    Log.i(TAG, "Unable to follow HTTP Location redirect: "
                            + locationString + " | Error: " + ex.toString());
                    // If a hop throws, the last redirect response stays in response and is
                    // returned.
                    break;
                }

                Log.i(TAG, numRedirects + " response code after redirect " + response.code() + " | URL: " + response.request().url());

                // Checked after each hop and before the increment: hops made while numRedirects is
                // 0 through 10 are allowed. A chain that still redirects on its twelfth hop has
                // that response closed and fails.
                if (numRedirects > 10) {

                    response.close();

                    throw new IOException("Hit max redirects");
                }

                numRedirects++;

            }
        }

        // Handles a background refresh passing through this interceptor: only network-backed
        // responses whose original request is tagged "backgroundRequest".
        if(response.networkResponse() != null && getBooleanTag(originalRequest, "backgroundRequest")){

            if (response.isSuccessful()){

                // Fresh content: page options are cached under urlString and the headers parsed
                // before returning, skipping the cache-refresh logic below.
                OKPageOptions.setOptionsInCache(response, urlString);
                OKPageOptions.parseHeaders(response.headers().toMultimap());

                return response;

            } else if(response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {

                // A 304 answers the If-None-Match sent with the refresh, so the cached copy is
                // current. The call ends as a failure instead of returning an empty body.
                response.close();

                String errorMsg = "Cache is up to date";

                throw new IOException(errorMsg);

            } else {

                Log.w(TAG,
                        "Force network call is not successful for URL: " + response.request().url() + " |" +
                                " Code: " + response.code() +
                                ": " + response.message());

                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {

                    response.close();

                    String errMsg = urlString + " responded with a 401 status code";

                    // HttpAuthException extends IOException, so callers can tell a 401 apart from
                    // other I/O failures by its type.
                    throw new HttpAuthException(errMsg);

                } else {

                    return response;

                }

            }


        }

        if(response.isSuccessful()){

            // Served entirely from the cache: the cached response is returned immediately, and a
            // forced network refresh may be enqueued to replace it on screen later.
            if(response.cacheResponse() != null && response.networkResponse() == null){

                // No refresh is started while a login redirect is in progress.
                if(KGONavigationManager.getIsLoginRedirect()){
                    return response;
                }

                OkHttpClient client = OKGoConnection.interceptorClient();

                String responseHash = response.header("ETag");

                requestTags.put("backgroundRequest", "true");

                // served from cache: refresh it from the network in the background
                Request.Builder builderForEtag = originalRequest.newBuilder()
                        .cacheControl(CacheControl.FORCE_NETWORK)
                        .tag(requestTags);

                if(referer != null){

                    builderForEtag.header("Referer", referer);

                }

                // With an ETag, If-None-Match lets the server answer 304 when nothing changed,
                // which the background branch above turns into "Cache is up to date".
                if(!TextUtils.isEmpty(responseHash)){

                    String etag = response.header("ETag");

                    if(etag != null) {

                        builderForEtag.header("If-None-Match", etag);

                    }

                }

                KGOURL url = KGOURL.forString(urlString);

                // The refresh is enqueued only for parseable URLs that are not of type "api" and
                // that either have an ETag or are not "external". For example, an external page
                // without an ETag is not enqueued.
                if (url != null
                        && !url.isType("api")
                        && (!TextUtils.isEmpty(responseHash) ||
                            !url.isType("external"))){
                    client.newCall(builderForEtag.build()).enqueue(mBackgroundRefreshCallback);
                } else {
                    client.newCall(builderForEtag.build());
                }


            } else {

                Log.v(TAG, "Successful network response from URL: " + response.request().url());

                // Network-fresh results cache their page options under the external string of the
                // parsed URL rather than urlString.
                KGOURL url = KGOURL.forString(urlString);

                if (url != null) {

                    OKPageOptions.setOptionsInCache(response, url.getExternalString());
                    OKPageOptions.parseHeaders(response.headers().toMultimap());

                }

            }

        } else {

            // Non-2xx responses are only logged and returned unchanged to the caller.
            Log.w(TAG,
                    "Unsuccessful response from URL: " + response.request().url() + " |" +
                    " Code: " + response.code() +
                    ": " + response.message());

        }


        return response;

    }

    /**
     * Receives results of enqueued cache refreshes. A result reaches the screen only if the app is
     * active and a ModuleActivity is current.
     */
    private final Callback mBackgroundRefreshCallback = new Callback() {

        @Override
        public void onFailure(Call call, IOException e) {

            // offline: let the current activity know about the connectivity change
            if (!KurogoApplication.isOnline(KurogoApplication.getApplication())) {

                AppCompatActivity activity = KurogoApplication.getApplication().sCurrentActivity;

                if (activity instanceof KGOCallbacksSuperActivity) {

                    LocalBroadcastManager.getInstance(KurogoApplication.getApplication().sCurrentActivity)
                            .sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

                    Log.i(TAG, "fail network error broadcast to module activity");

                }

            }

        }

        @Override
        public void onResponse(Call call, Response response) {
            // null responses and offline cache misses are dropped
            if (cancelResponse(response)) {
                return;
            }

            if(response.isSuccessful()){
                // Reads the tag from the response's request, which carries the map set when the
                // refresh was built, or the copy its redirect marked.
                if (getBooleanTag(response.request(), "backgroundRequest")) {
                    Log.i(TAG, "it is background request");

                    // A redirected refresh is put on screen without comparing the fragment tag. It
                    // must still be a network response (not from the cache) with parseable page
                    // options.
                    if(getBooleanTag(response.request(), "redirectRequest")){
                        if(response.networkResponse() != null && response.cacheResponse() == null){

                            OKPageOptions pageOptions = OKPageOptions.fromHeaders(response.headers().toMultimap());

                            if(pageOptions != null){
                                String[] content = OKGoFragmentMaker.getDataFromResponse(response);
                                if(KurogoApplication.appIsActive()
                                    && KurogoApplication.getApplication().sCurrentActivity instanceof ModuleActivity){

                                    ModuleActivity currentActivity = (ModuleActivity) KurogoApplication.getApplication().sCurrentActivity;

                                    OKGoInterceptor.putNewContentOnscreen(currentActivity, content, pageOptions);

                                }
                            }
                        }
                    } else {

                        AppCompatActivity activity = KurogoApplication.getApplication().sCurrentActivity;
                        String currentTag = null;

                        if (activity instanceof ModuleActivity) {

                            ModuleActivity moduleActivity = (ModuleActivity) activity;
                            Fragment fragment = moduleActivity.getWebFragment();

                            if (fragment != null) {

                                currentTag = fragment.getTag();
                                String requestTag = null;

                                KGOURL requestKgoUrl = KGOURL.forString(response.request().url().toString());

                                if(requestKgoUrl != null){
                                    requestTag = requestKgoUrl.getExternalString();
                                }

                                // The refresh only updates the fragment it was made for: the
                                // fragment's tag must equal the external string of the refreshed
                                // URL, so a user who has moved on is left undisturbed.
                                if(currentTag != null
                                        && currentTag.equals(requestTag)){

                                    Log.i(TAG, "Fragment tag match, performing background request " +
                                            "| Request URL: " + requestTag +
                                            " | Current Fragment Tag: " + currentTag);

                                    if(response.networkResponse() != null && response.cacheResponse() == null){

                                        OKPageOptions pageOptions = OKPageOptions.fromHeaders(response.headers().toMultimap());

                                        if(pageOptions != null){

                                            String allowAutoRefreshStale = response.header("X-Kurogo-Page-AutoRefreshStale");
                                            String[] content = OKGoFragmentMaker.getDataFromResponse(response);

                                            // When the page wants a refresh on return and the
                                            // AutoRefreshStale header is exactly "0", the content
                                            // and options go out as a local broadcast under
                                            // SnackbarLoader.TAG instead of replacing the page
                                            // directly.
                                            if(pageOptions.mRefreshOnReturn
                                                    && allowAutoRefreshStale != null
                                                    && allowAutoRefreshStale.equals("0")){

                                                Intent intent = new Intent(SnackbarLoader.TAG);
                                                intent.putExtra("PageOptions", pageOptions);
                                                intent.putExtra("PageContent", content);

                                                if(KurogoApplication.appIsActive()
                                                        && KurogoApplication.getApplication().sCurrentActivity instanceof ModuleActivity){
                                                    LocalBroadcastManager.getInstance(KurogoApplication.getApplication().sCurrentActivity)
                                                            .sendBroadcast(intent);

                                                }


                                            } else {

                                                // Otherwise the fresh content replaces the page at
                                                // once.
                                                if(KurogoApplication.appIsActive()
                                                        && KurogoApplication.getApplication().sCurrentActivity instanceof ModuleActivity){

                                                    ModuleActivity currentActivity = (ModuleActivity) KurogoApplication.getApplication().sCurrentActivity;

                                                    OKGoInterceptor.putNewContentOnscreen(currentActivity, content, pageOptions);

                                                } else {
                                                    Log.e(TAG, "cannot update page with new content - is app active? " + KurogoApplication.appIsActive());
                                                }
                                            }
                                        }
                                    }

                                } else {

                                    Log.i(TAG, "Fragment tag mismatch " +
                                            "| Request URL: " + requestTag +
                                            " | Current Fragment Tag: " + currentTag);

                                }
                            }
                        }
                    }
                } else {

                    Log.i(TAG, "Not a background request: " + response.request().url());

                }
            } else {

                Log.i(TAG, "Force network response: " + response.request().url() + " | " + response.message() + " code: " + response.code());

                // Unsuccessful results are closed and return here, so the back-press flag below
                // keeps its value.
                response.close();
                return;

            }

            // Any successful result processed, background or not, clears the back-press flag.
            if (KGONavigationManager.getIsBackPress()){
                KGONavigationManager.setIsBackPress(false);
            }

            response.close();
        }
    };

    /**
     * True only when the request's tag is a HashMap whose entry for tagName parses as "true",
     * ignoring case. For example, "TRUE" gives true, while "1" or a missing entry gives false.
     */
    private static boolean getBooleanTag(Request request, String tagName) {
        if (request.tag() instanceof HashMap) {
            HashMap tags = (HashMap)request.tag();
            if (tags != null) {
                Object tag = tags.get(tagName);
                return (tag != null) ? Boolean.parseBoolean(tag.toString()) : false;
            }
        }
        return false;
    }


    /**
     * A 201 counts as a redirect even without a Location. Codes 300 to 399 count only when a
     * non-empty Location is present, so a 304 with a Location also counts.
     */
    private static boolean responseIsRedirect(Response response) {
        String locationString = response.header("Location");
        boolean loc = (locationString != null && !locationString.isEmpty());
        return (response.code() == HttpURLConnection.HTTP_CREATED)
                || ((response.code() >= HttpURLConnection.HTTP_MULT_CHOICE)
                && (response.code() < HttpURLConnection.HTTP_BAD_REQUEST)
                && loc);
    }

    public static class HttpAuthException extends IOException {
        public HttpAuthException(String message) {
            super(message);
        }
    }

    /**
     * Can be called from a background thread. The fragment is read on the calling thread, and the
     * swap and options update run on the UI thread.
     */
    public static void putNewContentOnscreen(final ModuleActivity activity, final String[] newContent, final OKPageOptions options){

        final WebFragment fragment = activity.getWebFragment();

        // The fragment is read on the calling thread but used on the UI thread; a null fragment,
        // or no content because the body failed to read, shows a generic error toast.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // A null fragment, or no content (for example when the body could not be read),
                // shows a generic error toast instead.
                if(fragment != null && newContent != null) {

                    Log.i(TAG, "load response into webview");

                    OKGoFragmentMaker.loadResponseIntoWebview(fragment, newContent);

                    if (fragment instanceof OKGoFragment && options != null) {
                        OKGoFragment okgFragment = (OKGoFragment) fragment;

                        okgFragment.setOptionsInUi(options);
                    }

                } else {
                    Log.w(TAG, "no fragment or content for network response");
                    Toast.makeText(activity, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Null responses and 504s mean there is nothing to show. A 504 is closed here; any other
     * response stays open for the caller to close.
     */
    public static boolean cancelResponse(Response response) {
        if (response == null) {
            return true;
        } else if ( response.code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT ) {
            response.close();
            return true;
        }
        return false;
    }
}
