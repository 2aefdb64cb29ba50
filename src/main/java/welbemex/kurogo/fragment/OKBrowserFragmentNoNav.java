/*
 * Same browser page without the bottom button bar, adding pull-to-refresh. Its layout has no
 * bottom menu, so mButtonBar stays null and the parent's button code is skipped. onRefresh reloads
 * through the parent's reloadPage, and pageFinished stops the refresh spinner once the page loads.
 */
package welbemex.kurogo.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import welbemex.kurogo.R;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.views.BottomBarLoader;

/**
 * Browser type without the navigation button bar, with pull to refresh.
 */
public class OKBrowserFragmentNoNav extends OKBrowserFragment implements SwipeRefreshLayout.OnRefreshListener{
    public static final String TAG = "OKBrowserFragmentNoNav";

    /**
     * Uses the same "url" argument key that onCreateView reads back.
     */
    public static OKBrowserFragmentNoNav newInstance(final String pageAddress) {
        final OKBrowserFragmentNoNav f = new OKBrowserFragmentNoNav();
        final Bundle args = new Bundle();
        args.putString("url", pageAddress);
        f.setArguments(args);
        return f;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // No bottom menu is looked up here, which turns off all button handling in the parent
        // class.
        final View v = inflater.inflate(R.layout.fragment_browser_no_nav, container, false);
        mWebView = (WebView) v.findViewById(R.id.boringWebViewWV);
        mNetworkAlert = (BottomBarLoader) v.findViewById(R.id.bottomBarLoader);
        if(getArguments() != null){
            mCurrentURL = getArguments().getString("url");
        }
        mPullToRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.pullToRefreshContainer);
        mPullToRefreshLayout.setOnRefreshListener(this);
        return v;
    }

    @Override
    public final void pageFinished() {
        super.pageFinished();
        // stop swiper refresh regardless
        if (getActivity() != null && mPullToRefreshLayout.isRefreshing()) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public final void onRefresh() {
        // quick check before proceeding: no network?
        if (getContext() != null && !KurogoApplication.isOnline(getContext())) {
            // The spinner is stopped here because no load will start to clear it through
            // pageFinished.
            Log.w(TAG, "no network, cancel onRefresh");
            mPullToRefreshLayout.setRefreshing(false);
            return;
        }

        // fall back to the original page address when the current one is unusable
        final String currentPage = mWebView.getUrl();
        // An empty, invalid or data: address in the WebView is replaced by the original address. A
        // normal https page is reloaded as it is.
        reloadPage(KGOURL.forString(TextUtils.isEmpty(currentPage) || !URLUtil.isValidUrl(currentPage) || URLUtil.isDataUrl(currentPage) ? mCurrentURL : currentPage));
    }

    @Override
    protected final String getBrowserContext() {
        return "internal_page";
    }
}
