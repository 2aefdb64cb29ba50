/*
 * Routes web page navigation inside a module activity through the app's own navigation instead of
 * loading pages in place, and tracks POST form submissions. The string overload of
 * shouldOverrideUrlLoading parses the URL and lets the superclass and the navigation manager claim
 * it. It then handles downloads, calendar links and a server reset, and otherwise schedules
 * fragment navigation on the UI thread. shouldInterceptRequest uses up the captured POST form data
 * once, and onPageFinished clears the POST state and records the finished URL on the current
 * fragment. The redirect flag set by the API 24 overload is read and cleared only in the POST
 * branch of onPageFinished.
 */
package welbemex.kurogo.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Iterator;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.fragment.OKGoFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.navigation.ui.OKGoFragmentMaker;
import welbemex.kurogo.utils.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OKWebViewClient extends SuperWebViewClient {

    public static final String TAG = "OKWebViewClient";
    /**
     * Set only by the WebResourceRequest overload when the request is a redirect, and cleared only
     * in the POST branch of onPageFinished.
     */
    private boolean lastRequestWasRedirect = false;

    public OKWebViewClient(ModuleActivity activity) {
        super(activity);
    }

    /**
     * Notes the redirect, then delegates to the string overload, so both API paths share one
     * routing decision.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (request.isRedirect()){
            lastRequestWasRedirect = true;
        }
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    /**
     * Returning true stops the WebView from loading the URL, and false lets it load in place.
     * False is returned only when the activity is gone or its web fragment is not an OKGoFragment.
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
        final KGOURL kgoRequestUrl = KGOURL.forString(urlString);

        // URLs that do not parse, and URLs the superclass handles, are swallowed without loading.
        if (kgoRequestUrl == null || kgoRequestUrl.getExternalString() == null || super.shouldOverrideUrlLoading(view, urlString)) {
            return true;
        }

        final ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
        final String kgoScheme = kgoRequestUrl.getScheme();
        WebFragment clickedFragment = activity != null ? activity.getWebFragment() : null;
        if (!(clickedFragment instanceof OKGoFragment)) {
            return false;
        }
        // webcal links never reach handleKGO, so the rewritten https URL always falls through to
        // the download check.
        if (kgoScheme.equals("webcal")) {
            // change URL into an https request for the calendar check below
            kgoRequestUrl.setScheme("https");

        } else if (KGONavigationManager.handleKGO(activity, kgoRequestUrl)) {
            return true;
        }

        // A download flag or a calendar URL only triggers a download, and nothing is navigated.
        if (kgoRequestUrl.hasParam("_kgourl_download") || UrlUtils.isCalendarUrl(kgoRequestUrl.getExternalString())) {
            OKGoFragment.triggerDownload(kgoRequestUrl.getExternalString(), activity);
            return true;
        }

        final String host = kgoRequestUrl.getHost();
        if (kgoScheme.equals("kgonative") && host != null && host.equals("resetserver")) {
            AppConfig.clearApplicationData(activity);
            KGONavigationManager.navigateToNewApp(activity, KGOURL.forString(KurogoApplication.kurogoURL()));
            return true;
        }

        // Counts as a click when a GET form submission was captured or the URL equals the last
        // clicked href. Anything else is treated as a navigation the user did not start.
        boolean isClick = mLastRequestIsGETFormSubmission ||
                kgoRequestUrl.getExternalString().equals(mLastLinkClickHref);

        // This resets the form submission capture for next time.
        mLastRequestIsGETFormSubmission = false;

        // For non-clicks the refer URL becomes the page the fragment last recorded, so back
        // navigation returns there.
        if (!isClick) {
            OKGoFragment okGoFragment = (OKGoFragment)clickedFragment;
            clickedFragment.mReferUrl = okGoFragment.lastAccessedURL;
        }

        // True only when a path segment is exactly "search", e.g. /people/search/list but not
        // /searching.
        boolean isSearch = kgoRequestUrl.mAbsoluteURL != null && kgoRequestUrl.mAbsoluteURL.getPathSegments().contains("search");
        // Fragment and view work is posted to the UI thread, and the method returns true at once,
        // so the WebView never loads the URL itself.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OKGoFragmentMaker.setBackgroundState();
                // A navigation parent of "current" rebuilds through fromKGO. Other URLs replace
                // the fragment unless a login redirect is in progress.
                if (kgoRequestUrl.getNavigationParent() != null && kgoRequestUrl.getNavigationParent().equals("current")){
                    OKGoFragmentMaker.fromKGO(activity, kgoRequestUrl);
                }else {
                    if (isSearch) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                    if (!KGONavigationManager.getIsLoginRedirect()) {
                        KGONavigationManager.setFragmentAndRefer(activity, kgoRequestUrl);
                    }
                }
            }
        });
        return true;
    }

    /**
     * Always defers to the superclass for the response. The override only uses up captured form
     * data as a side effect.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        KGOURL kgoRequestUrl = KGOURL.forString(request.getUrl().toString());
        if (kgoRequestUrl == null || kgoRequestUrl.getExternalString() == null) {
            return null;
        }
        // Needs both the WebView and the superclass to report a POST. The fields are nulled after
        // parsing so a later POST does not reapply the same data, but an exception leaves them
        // set.
        if (request.getMethod().equalsIgnoreCase("POST") && lastRequestIsPost()) {
            if (mLastPOSTRequestFormData != null && mLastPOSTRequestAction != null) {
                try {
                    ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
                    if (activity != null) {
                        activity.showBottomLoader();
                    }
                    parseFormData(new JSONObject(mLastPOSTRequestFormData));
                    mLastPOSTRequestAction = null;
                    mLastPOSTRequestFormData = null;
                } catch (Exception e) {
                }
            }
        }
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Only the _kgourl_navigationparent key has an effect, and its value is passed to the current
     * OKGoFragment. A JSONException from getString ends the scan silently.
     */
    private void parseFormData(JSONObject json) {
        try {
            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                String value = json.getString(key);
                if (key.equals("_kgourl_navigationparent")) {
                    ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
                    if (activity != null) {
                        WebFragment previousFragment = activity.getWebFragment();
                        if ((previousFragment instanceof OKGoFragment) && (previousFragment.mWebView != null)) {
                            try {
                                OKGoFragment okpreviousFragment = (OKGoFragment)previousFragment;
                                okpreviousFragment.setLastNavigationParent(value);
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // After a POST, the superclass's tracking is reset to a plain non-AJAX GET so the next
        // page is not treated as a POST. Pages not loaded by POST go to the superclass instead.
        if (lastRequestIsPost()) {
            mLastAjaxRequestMethod = "GET";
            mLastPOSTRequestFormData = null;
            mLastPOSTRequestAction = null;
            mLastRequestWasAjax = false;

            ModuleActivity activity = OKGoFragmentMaker.getActivityFromRef(mActivity);
            if (activity != null) {
                WebFragment fragment = activity.getWebFragment();
                if (fragment instanceof OKGoFragment && fragment.mWebView != null) {
                    final OKGoFragment okFragment = (OKGoFragment)fragment;
                    okFragment.alreadyNavigatedBack = false;
                    // On N and later, a page reached by a redirect is skipped once: the flag is
                    // cleared and no URL is recorded or loader hidden.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // redirect info is only available from N on
                        if (!lastRequestWasRedirect) {
                            // Only http and https URLs are recorded. originalURL keeps the first
                            // one, while both last accessed URLs take the newest.
                            if (URLUtil.isNetworkUrl(url)) {
                                if (okFragment.originalURL == null) {
                                    okFragment.setOriginalURL(url);
                                }
                                okFragment.setLastAccessedURL(url);
                                okFragment.setLastAccessedAJAXURL(url);
                            }
                            activity.showLoaderView(false);
                        }else{
                            lastRequestWasRedirect = false;
                        }
                    }else{
                        activity.showLoaderView(false);
                        if (URLUtil.isNetworkUrl(url)) {
                            if (okFragment.originalURL == null) {
                                okFragment.setOriginalURL(url);
                            }
                            okFragment.setLastAccessedURL(url);
                            okFragment.setLastAccessedAJAXURL(url);
                        }
                    }
                }
            }
            // Clears the flag even on the branches above that never read it.
            lastRequestWasRedirect = false;
        } else {
            super.onPageFinished(view, url);
        }
    }
}
