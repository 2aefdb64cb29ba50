package welbemex.kurogo.fragment;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.KGOCallbacksSuperActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteTheme;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.JavascriptPostIntercept;
import welbemex.kurogo.webview.KgouiWebChromeClient;

/**
 * Base class contains a WebView, a progress view and an alert view.
 */
public abstract class WebFragment extends Fragment {

    public static final String TAG = WebFragment.class.getSimpleName();

    // Common references used by any WebFragment
    public WebView mWebView;
    public SwipeRefreshLayout mPullToRefreshLayout;
    BottomBarLoader mNetworkAlert;

    private int mDuration;

    private KgouiWebChromeClient mWebChromeClient;

    /**
     * Whether a request is currently running
     */
    boolean mRequestIsRunning = false;

    // used for remembering where we were before entering current browser page.
    public String mReferUrl = null;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // on creating sub-classes of WebFragment
        if (view == null) return;

        super.onViewCreated(view, savedInstanceState);
        mWebChromeClient = new KgouiWebChromeClient((ModuleActivity) getActivity());
        // mWebView must be assigned by the subclass before this runs, or this line throws.
        mWebView.setWebChromeClient(mWebChromeClient);

        // Short system animation time, reused for the refresh button spin below.
        mDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        SiteTheme theme = KurogoSite.getThemeData();
        if (theme != null) {
            mWebView.setBackgroundColor(theme.mBodyBackgroundColor);
        }

        // Initialize to loader state on creation
        if (getActivity() != null) {
            ((ModuleActivity) getActivity()).getToolbar().setTag(R.string.refresh, null);
        }

        // Get reference to network alert; hide it.
        if (mNetworkAlert != null) {
            KurogoApplication application = KurogoApplication.getApplication();
            if (mNetworkAlert != null) {
                // The application keeps this loader as its shared bottom bar, so the most recently
                // created fragment's alert replaces earlier ones.
                application.mBottomLoader = mNetworkAlert;
            }

            mNetworkAlert.setVisibility(View.GONE);
            mNetworkAlert.setIndicatorMode(BottomBarLoader.IndicatorMode.Offline);
            mNetworkAlert.setRefreshButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Online reloads the page; offline only spins the refresh button once as
                    // feedback.
                    if (KGOCallbacksSuperActivity.networkCheck(v.getContext())) {
                        mWebView.reload();
                    } else {
                        ObjectAnimator animate = ObjectAnimator.ofFloat(mNetworkAlert.findViewById(R.id.bottomBarRefreshButton),
                            "rotation", 0f, 360f);
                        animate.setDuration(mDuration);
                        animate.start();
                    }
                }
            });
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retain instance across recreation
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mWebView != null) {
            mWebView.onResume();
            // resumeTimers and pauseTimers affect every WebView in the process, not only this one,
            // so calls must stay paired with onPause.
            mWebView.resumeTimers();
            if (isVisible()) {
                forceWindowEvent("pageshow");
                // request the page intercept header as soon as we resume
                if (this instanceof OKGoFragment) {
                    // Only OKGoFragment pages get the intercept header script, and only when the
                    // fragment is visible.
                    mWebView.evaluateJavascript(JavascriptPostIntercept.getInterceptHeader(), null);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWebView != null) {
            // pagehide is sent before the web view pauses, while isVisible() still holds.
            forceWindowEvent("pagehide");
            mWebView.onPause();
            mWebView.pauseTimers();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }

    /**
     * Refresh current page
     *
     * @param url
     */
    public abstract void reloadPage(KGOURL url);

    /**
     * Forces certain events in order to ensure the browser pauses or resumes when we need it to.
     *
     * @param eventName
     */
    private void forceWindowEvent(final String eventName) {
        // Dispatches a synthetic window event by name; non-bubbling and non-cancelable, so page
        // handlers cannot stop it.
        if (isVisible() && mWebView != null) {
            String jsLine1 = "var evt = document.createEvent('Event');\n";
            // eventName is put into the script unescaped, so only fixed event names should be
            // passed.
            String jsLine2 = "evt.initEvent('"+eventName+"', false, false);\n";
            String jsLine3 = "window.dispatchEvent(evt);";
            mWebView.evaluateJavascript(jsLine1+jsLine2+jsLine3, null);
        }
    }
}
