package welbemex.kurogo.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import welbemex.kurogo.fragment.OKBrowserFragment;

/**
 * Web view client of the browser fragments: links load in the web view, and each finished page
 * is reported to the fragment. The browser context ("internal" or "internal_page") needs nothing
 * more here, since both load pages inside the app.
 */
public class OKBrowserTypeClient extends WebViewClient {

    private final OKBrowserFragment mFragment;

    public OKBrowserTypeClient(OKBrowserFragment fragment, String browserContext) {
        mFragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mFragment.pageFinished();
    }
}
