/*
 * Turns a URL string, a KGOURL or a finished HTTP response into a web fragment shown in a
 * ModuleActivity. The entry points fromString, fromKGO, setHome and processMenuClick all lead to
 * setOkFragment. It hands auth API URLs to KGONavigationManager and sends every other URL as an
 * async OkHttp request answered by an OKGoFragmentCallback. makeFragment picks the fragment class
 * from the URL's type and parameters. commitFragment swaps that fragment into the content frame,
 * and loadResponseIntoWebview fills its WebView with the {url, body, mime, encoding} array built
 * by getDataFromResponse. A static flag shared by these methods lets exactly one later commit
 * allow state loss.
 */
package welbemex.kurogo.navigation.ui;

import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebViewDatabase;

import java.io.IOException;
import java.lang.ref.WeakReference;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.KGOCallbacksSuperActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoCachingAuthenticator;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoConnectionError;
import welbemex.kurogo.fragment.OKBrowserFragment;
import welbemex.kurogo.fragment.OKBrowserFragmentNoNav;
import welbemex.kurogo.fragment.OKGoFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.data.OKPageOptions;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.utils.LoginUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Prepares and creates fragments of OKGoFragment or BrowserFragment, depending on properties of the initialized url
 * or a cached response, and commits them to the activity
 */
public class OKGoFragmentMaker {

    public static final String TAG = "OKGoFragmentMaker";
    /**
     * Set to true by fromHttpAuthLogin and setBackgroundState, then read and reset to false by
     * commitFragment, so it covers only the next commit; being static, it is shared by every
     * activity.
     */
    private static boolean mAllowStateLoss;

    //from a string
    public static void fromString(final ModuleActivity activity, String url) {

        KGOURL page = KGOURL.forString(url);

        // KGOURL.forString can return null for a string it cannot parse, so both checks are
        // needed, and either failure falls back to the site home.
        if (url != null && page != null) {
            Log.i(TAG, "Loading URL: " + page.toString());
            setOkFragment(activity, page);
        } else {
            Log.e(TAG, "URL string passed to fragment maker is null, going back home instead.");
            setHome(activity);
        }
    }

    //from native call
    public static void fromKGO(final ModuleActivity activity, KGOURL page){
        setOkFragment(activity, page);
    }

    //for home page of current site, falling back to the manifest url
    public static void setHome(final ModuleActivity activity) {

        KGOURL kgoURL = KGOURL.forString(KurogoSite.getHomeUrl());

        if ((KurogoSite.getHomeUrl() != null) && (kgoURL != null)) {
            Log.i(TAG, "Loading home URL: " + kgoURL.getExternalString() );
            setOkFragment(activity, kgoURL);
        } else {
            Log.e(TAG, "Site home URL is null, trying manifest home URL instead.");
            KGOURL manifestURL = KGOURL.forString(KurogoApplication.kurogoURL());

            // When neither the site home URL nor the manifest URL parses, nothing is loaded and
            // only the log records it.
            if (manifestURL != null) {
                setOkFragment(activity, manifestURL);
            }
        }
    }

    // http auth
    public static void fromHttpAuthLogin(final ModuleActivity activity, final Response response, final String host, final String realm) {
        // The commit below runs later, inside a Runnable posted to the UI thread, so state loss is
        // allowed for that one commit.
        mAllowStateLoss = true;

        // The body is read here, on the calling thread, before the Runnable is posted, so closing
        // the response afterwards does not affect the page data the Runnable uses.
        final String[] newPage = getDataFromResponse(response);
        // A body that failed to read gives no page: the error is shown, as for a failed request.
        if (newPage == null) {
            KGOCallbacksSuperActivity.showToastErrorFromCallback(R.string.generic_error_description);
            response.close();
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebFragment fragment = OKBrowserFragment.newInstance(newPage[0]);
                // Commits against the application's current activity rather than the activity
                // passed in; the fragment tag and back-stack name come from the response's request
                // URL in newPage[0].
                commitFragment((ModuleActivity) KurogoApplication.getApplication().sCurrentActivity, KGOURL.forString(newPage[0]), fragment, newPage);
                activity.hideBottomLoader();
                // From Android O the credentials go into the WebViewDatabase shared by the app's
                // WebViews; below O they are set on this fragment's WebView, and skipped if that
                // WebView does not exist yet.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WebViewDatabase database = WebViewDatabase.getInstance(fragment.getContext());
                    database.setHttpAuthUsernamePassword(host, realm, OKGoCachingAuthenticator.sSharedCredentials.getUserName(), OKGoCachingAuthenticator.sSharedCredentials.getPassword());
                } else {
                    if(fragment.mWebView != null) {
                        fragment.mWebView.setHttpAuthUsernamePassword(host, realm, OKGoCachingAuthenticator.sSharedCredentials.getUserName(), OKGoCachingAuthenticator.sSharedCredentials.getPassword());
                    }
                }
            }
        });

        response.close();

    }

    //native login callback
    public static void authApiForceNetwork(final ModuleActivity activity, String urlString) {

        activity.showLoaderView(true);

        // An empty or unparseable URL is replaced by the site home URL before parsing again.
        if (TextUtils.isEmpty(urlString) || KGOURL.forString(urlString) == null) {
            urlString = KurogoSite.getHomeUrl();
        }

        final KGOURL nextScreen = KGOURL.forString(urlString);

        if (nextScreen != null) {
            // Both the failure and success paths clear the login redirect and the
            // returning-from-login flag, so later navigation is not treated as coming back from
            // login.
            OKGoConnection.networkAsyncRequest(nextScreen.getExternalString(), new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    OKGoFragmentCallback.callbackFail(e, activity);
                    KGONavigationManager.clearLoginRedirect();
                    KGONavigationManager.setIsReturningFromLogin(false);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    OKGoFragmentCallback.handleResponse(activity, response, nextScreen);
                    KGONavigationManager.clearLoginRedirect();
                    KGONavigationManager.setIsReturningFromLogin(false);
                    // The loginLoader tag on the toolbar is cleared only on a response, not on
                    // failure.
                    activity.getToolbar().setTag(R.id.loginLoader, null);
                }
            });
        }
    }

    /**
     * Makes the next commitFragment call use commitAllowingStateLoss; commitFragment clears the
     * flag after that single commit.
     */
    public static void setBackgroundState(){
        mAllowStateLoss = true;
    }

    //callback from auth filter (auth api calls) doesn't need to appear in webview
    public static void setOkFragment(final ModuleActivity activity, KGOURL kgoURL) {

        WebFragment current = activity.getWebFragment();

        //If auth api -- separate so it can be handled appropriately via the dispatcher
        if (LoginUtils.isAuthAPI(kgoURL)) {
            // Auth API URLs skip the request and callback built below, because
            // KGONavigationManager makes that call itself.
            KGONavigationManager.makeLoginAPICall(activity, kgoURL);
        } else {
            activity.hideShowActionBar(current);
            //handle any callbacks from url
            final OKGoFragmentCallback callback = new OKGoFragmentCallback(activity, kgoURL);
            Request.Builder request = OKGoConnection.getRequest(kgoURL.getExternalString());

            // If no request builder is returned for the URL, nothing is loaded and no loader is
            // shown.
            if (request != null) {

                if(current != null) {
                    String currentURL = current.getTag();
                    activity.showBottomLoader();

                    // The current fragment's tag is the external URL that commitFragment gave it,
                    // so it serves as the Referer; reloading the same URL sends none. For example,
                    // a fragment tagged ".../news" opening ".../news/item" sends Referer
                    // ".../news".
                    if (currentURL != null && !currentURL.equals(kgoURL.getExternalString())) {
                        request.header("Referer", currentURL);
                    }
                }

                Request finalRequest = request.build();

                //check if this is a callback from login
                if (KGONavigationManager.getIsReturningFromLogin()) {

                    Log.d(TAG, "Returning from login, force network for URL: " + kgoURL.getExternalString());
                    OKGoConnection.networkAsyncRequest(finalRequest, callback);
                    KGONavigationManager.setIsReturningFromLogin(false);

                } else {
                    OKGoConnection.makeAsyncRequest(finalRequest, callback);
                }

            }
        }
    }

    public static void processMenuClick(final ModuleActivity activity, final KGOURL kgoURL) {
        Log.d(TAG, "check for home? " + KurogoSite.getHomeUrl());
        // commitFragment names back-stack entries by external URL, so popping to the home URL with
        // flags 0 removes the entries above home and keeps the home entry itself; if no entry has
        // that name, nothing is popped. The menu URL is then loaded on top.
        activity.getSupportFragmentManager().popBackStack(KurogoSite.getHomeUrl(), 0);
        OKGoFragmentMaker.fromKGO(activity, kgoURL);
    }

    //handler for logic of whether to use OKGoFragment or a BrowserFragment
    public static WebFragment makeFragment(ModuleActivity activity, OKPageOptions options, String referer, KGOURL kgoURL){

        // Non-external URLs get an OKGoFragment. External URLs without _kgourl_nativebrowser get a
        // full-screen OKBrowserFragment with no referer. The value "internal_page" gives an
        // OKBrowserFragmentNoNav. Any other value gives an OKGoFragment only when the host matches
        // the current OKGoFragment's original URL, and otherwise falls back to OKBrowserFragment.
        WebFragment fragment = null;

        if(!kgoURL.isType("external")) {
            fragment = OKGoFragment.newInstance(kgoURL.getExternalString());
            ((OKGoFragment) fragment).mPageOptions = options;
            fragment.mReferUrl = referer;

        } else {

            if(!kgoURL.hasParam("_kgourl_nativebrowser")){
                //use the full screen browser
                fragment = OKBrowserFragment.newInstance(kgoURL.getExternalString());

            } else {

                if ("internal_page".equals(kgoURL.getParam("_kgourl_nativebrowser"))) {
                    Log.d(TAG, "make fragment (no nav browser) " + kgoURL.getExternalString());
                    fragment = OKBrowserFragmentNoNav.newInstance(kgoURL.getExternalString());
                    ((OKBrowserFragmentNoNav) fragment).mPageOptions = options;
                } else {

                    WebFragment current = activity.getWebFragment();
                    if (current instanceof OKGoFragment) {
                        KGOURL originalURL = KGOURL.forString(((OKGoFragment) current).originalURL);
                        if ((originalURL != null) && !TextUtils.isEmpty(originalURL.getExternalString())) {
                            String originalDomain = Uri.parse(originalURL.getExternalString()).getHost();
                            String proposedDomain = Uri.parse(kgoURL.getExternalString()).getHost();

                            if ((proposedDomain != null) && (proposedDomain.equals(originalDomain))) {
                                fragment = OKGoFragment.newInstance(kgoURL.getExternalString());
                                ((OKGoFragment) fragment).mPageOptions = options;
                                Log.d(TAG, "make external kgo browser" + kgoURL.getExternalString());
                            }
                        }
                    }
                }

                if (fragment == null) {
                    //use the full screen browser
                    Log.d(TAG, "make browser fragment " + kgoURL.getExternalString());
                    fragment = OKBrowserFragment.newInstance(kgoURL.getExternalString());
                }

                // Only fragments built under the _kgourl_nativebrowser branch get the referer
                // here; the full-screen browser branch above does not.
                fragment.mReferUrl = referer;
            }
        }

        return fragment;
    }

    //mask web flow for an internal fragment
    public static void commitFragment(ModuleActivity activity, KGOURL kgoURL, WebFragment wf, String[] data){
        FragmentManager m = activity.getSupportFragmentManager();
        FragmentTransaction t = m.beginTransaction();

        // A "current" navigation parent replaces the page without a back-stack entry, so Back
        // skips it. The current OKGoFragment's original URL is carried over so later host checks
        // in makeFragment still compare against the first page.
        if("current".equals(kgoURL.getNavigationParent())){
            WebFragment current = activity.getWebFragment();
            if(current instanceof OKGoFragment && wf instanceof OKGoFragment){
                String url = ((OKGoFragment) current).originalURL;
                ((OKGoFragment) wf).setOriginalURL(url);
            }

            t.replace(R.id.content_frame, wf, kgoURL.getExternalString());

        } else {

            // The back-stack entry is named by the external URL, which processMenuClick relies on
            // when popping to the home URL.
            t.replace(R.id.content_frame, wf, kgoURL.getExternalString()).addToBackStack(kgoURL.getExternalString());
        }

        if(mAllowStateLoss){
            t.commitAllowingStateLoss();
            mAllowStateLoss = false;
        } else {
            t.commit();
        }

        // Runs the commit now rather than later, so the fragment is in place before its WebView is
        // loaded and its options are applied.
        m.executePendingTransactions();

        loadResponseIntoWebview(wf, data);

        if (wf instanceof OKGoFragment) {
            if( ((OKGoFragment) wf).mPageOptions != null) {
                ((OKGoFragment) wf).setOptionsInUi(((OKGoFragment) wf).mPageOptions);
            }
        } else if (wf instanceof OKBrowserFragment) {
            if( ((OKBrowserFragment) wf).mPageOptions != null) {
                ((OKBrowserFragment) wf).setOptionsInUi(((OKBrowserFragment) wf).mPageOptions);
            }
        }

        activity.hideShowActionBar(wf);

        Log.d(TAG, "MGR tag "+wf.getTag());
    }

    public static void loadResponseIntoWebview(WebFragment fragment, String[] data){
        // data[0] is both the base URL and the history URL, so relative links in the body resolve
        // against the URL that was requested.
        fragment.mWebView.loadDataWithBaseURL(data[0], data[1], data[2], data[3], data[0]);
        FragmentActivity a = fragment.getActivity();
        if(a instanceof ModuleActivity) {
            ((ModuleActivity) a).hideBottomLoader();
        }
    }

    public static ModuleActivity getActivityFromRef(WeakReference<ModuleActivity> activityRef) {
        ModuleActivity activity = activityRef.get();
        // Also returns null while the application is not active, even if the activity is still
        // referenced, so callers must check for null before committing.
        if (activity == null || !KurogoApplication.appIsActive()) {
            Log.w(TAG, "dropping fragment transaction, callback returned to null activity");
            return null;
        }
        return activity;
    }

    //returns {url, body, mime type, encoding}, or null if the body could not be read
    public static String[] getDataFromResponse(Response response){

        ResponseBody body = response.body();
        MediaType type = body.contentType();

        String[] data = new String[4];

        // Falls back to text/html and utf-8 when the header is missing or empty. The part after
        // the first ';' is passed on trimmed, less "charset=", so "text/html; charset=ISO-8859-1"
        // yields mime "text/html" and encoding "ISO-8859-1".
        if (type != null && !TextUtils.isEmpty(type.toString())) {
            // The limit of 2 keeps any further parameters in the encoding. For example,
            // "text/html; charset=utf-8; x=y" gives mime "text/html" and encoding "utf-8; x=y".
            String[] split = type.toString().split(";", 2);

            if (split.length == 0) {
                data[2] = "text/html";
                data[3] = "utf-8";
            }
            else {
                if (TextUtils.isEmpty(split[0])) {
                    data[2] = "text/html";
                }
                else {
                    data[2] = split[0].trim();
                }
                if (split.length > 1) {
                    if (TextUtils.isEmpty(split[1])) {
                        data[3] = "utf-8";
                    }
                    else {
                        data[3] = split[1].trim().replaceFirst("(?i)^charset=", "");
                    }
                }
                else {
                    data[3] = "utf-8";
                }
            }
        }
        else {
            data[2] = "text/html";
            data[3] = "utf-8";
        }

        // OkHttp's response.request() is the request that produced this response, which after
        // redirects is the final one, so the base URL is the redirected address.
        data[0] = response.request().url().toString();

        try {
            // ResponseBody.string() reads the whole body into memory and closes it, and can be
            // called only once per response.
            data[1] = body.string();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "i/o exception in fragment: " + e.getMessage());
            KurogoConnectionError.fromErrorCode();
            Log.w(TAG, "have a Kurogo Error");
            // fromHttpAuthLogin and putNewContentOnscreen check for a null here;
            // loadResponseIntoWebview indexes the result directly.
            return null;
        }
        return data;
    }

}
