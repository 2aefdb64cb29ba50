package welbemex.kurogo.webview;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of OKGoFragment. Pull-to-refresh of its parent layout works only while the page is
 * scrolled to the top, and only if the page allows it (the parent's tag, set by
 * OKGoFragment.setOptionsInUi).
 */
public class KgouiWebView extends WebView {

    public static boolean sShouldHideAddressBar = false;

    public JavascriptQueryInterface mQueryInterface;
    public boolean mHideAddressBarCalled = false;

    private SwipeRefreshLayout mParentSwipeRefreshLayout;

    public KgouiWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParentSwipeRefreshLayout(SwipeRefreshLayout layout) {
        // Until this is set, scrolling touches no refresh layout.
        mParentSwipeRefreshLayout = layout;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mParentSwipeRefreshLayout != null) {
            // Decided again on every scroll: only at the top (t == 0), and any tag but
            // Boolean.FALSE, null included, allows it.
            mParentSwipeRefreshLayout.setEnabled(t == 0 && !Boolean.FALSE.equals(mParentSwipeRefreshLayout.getTag()));
        }
    }
}
