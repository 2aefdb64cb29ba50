package welbemex.kurogo.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.OKBrowserFragment;
import welbemex.kurogo.fragment.OKGoFragment;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.utils.UrlUtils;

/**
 * Web view client of the browser fragments: a tapped link goes the way a module page's link goes,
 * with the browser context ("internal" or "internal_page") as its _kgourl_nativebrowser where an
 * outside link names none; a plain page loads in the same web view, so back and forward walk it.
 * Each finished page is reported to the fragment.
 */
public class OKBrowserTypeClient extends WebViewClient {

    private final OKBrowserFragment mFragment;
    private final String mBrowserContext;

    public OKBrowserTypeClient(OKBrowserFragment fragment, String browserContext) {
        mFragment = fragment;
        mBrowserContext = browserContext;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        KGOURL kgourl = KGOURL.forString(url);
        ModuleActivity activity = (ModuleActivity) mFragment.getActivity();
        // An unparsable URL, or a fragment no longer attached to an activity, is left for the web
        // view to load as a plain page.
        if (kgourl == null || activity == null) {
            return false;
        }
        // A link that already names its own _kgourl_nativebrowser keeps that choice; only an
        // outside link without one gets this browser's context.
        if (kgourl.isExternalTypeUrl() && !kgourl.hasParam("_kgourl_nativebrowser")) {
            kgourl.addParam("_kgourl_nativebrowser", mBrowserContext);
        }
        // The navigation manager gets the first say, so the download and file checks below only
        // see links it declined.
        if (KGONavigationManager.handleKGO(activity, kgourl)) {
            return true;
        }
        if (kgourl.hasParam("_kgourl_download") || UrlUtils.isCalendarUrl(kgourl.getExternalString())) {
            OKGoFragment.triggerDownload(kgourl.getExternalString(), activity);
            return true;
        }
        // A file opens in a browser of its own, as from a module page, which hands it by its type
        // to the downloader or a chooser.
        if (UrlUtils.isExternalType(kgourl.getExternalString())) {
            KGONavigationManager.setFragmentAndRefer(activity, kgourl);
            return true;
        }
        // False makes the web view load the page itself, so the page joins this view's back and
        // forward history.
        return false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mFragment.pageFinished();
    }
}
