package welbemex.kurogo.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import java.util.Set;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.data.OKPageOptions;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteTheme;
import welbemex.kurogo.utils.DownloadTask;
import welbemex.kurogo.utils.StringUtils;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.DefaultWebChromeClient;
import welbemex.kurogo.webview.JavascriptPostIntercept;
import welbemex.kurogo.webview.JavascriptQueryInterface;
import welbemex.kurogo.webview.KgouiWebView;
import welbemex.kurogo.webview.OKWebViewClient;

/**
 * WebFragment instances are WebView-based contents that are retained across rotation
 */

public class OKGoFragment extends WebFragment implements
        SwipeRefreshLayout.OnRefreshListener {
    /**
     * Fragments built by newInstance keep their start URL under the "url" argument key, and
     * onViewCreated and reloadPage read it back under that same key.
     */
    public static final String TAG = "OKGoFragment";
    private OKWebViewClient mWebViewClient;

    //preserve the last accessed url of the WebView when it becomes hidden
    public volatile String lastAccessedAJAXURL = null;
    /**
     * Each URL setter below stores the form normalized by KGOURL, so these fields hold the result
     * of getExternalString() rather than the raw input string.
     */
    public volatile String lastAccessedURL = null;
    public volatile String lastNavigationParent = null;
    public volatile String originalURL = null; //actual original url when this instance fragment was created in the webview
    public volatile boolean alreadyNavigatedBack = false;// flag to state whether or not there has been finish() called on the current fragment
    public volatile OKPageOptions mPageOptions;

    public OKGoFragment() {
    }

    public static OKGoFragment newInstance(String url) {
        OKGoFragment instance = new OKGoFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View fragmentView = inflater.inflate(R.layout.fragment_kgo, container, false);
        mWebView = (KgouiWebView) fragmentView.findViewById(R.id.boringWebViewWV);

        mPullToRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.pullToRefreshContainer);
        mPullToRefreshLayout.setOnRefreshListener(this);
        ((KgouiWebView) mWebView).setParentSwipeRefreshLayout(mPullToRefreshLayout);

        mNetworkAlert = (BottomBarLoader) fragmentView.findViewById(R.id.bottomBarLoader);

        setRetainInstance(true);  // KGO webfragments are always retained

        return fragmentView;
    }

    @Override
    public final void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The originalURL == null check keeps a retained instance from dropping back to its
        // creation URL after a later navigation has replaced originalURL.
        if (getArguments() != null && originalURL == null) {
            setOriginalURL(getArguments().getString("url"));
        }

        FragmentActivity webActivity = getActivity();
        if (webActivity != null) {
            DefaultWebChromeClient.enableDefaultWebSettings(webActivity, mWebView);
            // When there is no activity, mWebViewClient stays null and the interception interface
            // and setWebViewClient below receive null.
            mWebViewClient = new OKWebViewClient((ModuleActivity) webActivity);
        }

        mWebView.addJavascriptInterface(new JavascriptPostIntercept(mWebViewClient), "interception");
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // register the query interface only once per web view
        KgouiWebView kgouiWebView = (KgouiWebView) mWebView;
        // onViewCreated can run more than once against the same KgouiWebView, and this check keeps
        // "customQuery" from being added a second time.
        if (kgouiWebView.mQueryInterface == null) {
            kgouiWebView.mQueryInterface = new JavascriptQueryInterface(kgouiWebView, "customQuery");
            kgouiWebView.addJavascriptInterface(kgouiWebView.mQueryInterface, "customQuery");
        }
        mWebView.setWebViewClient(mWebViewClient);
    }

    @Override
    public final void onResume() {
        super.onResume();

        ModuleActivity currentActivity = (ModuleActivity) getActivity();
        if (currentActivity == null) {
            return;
        }

        // The spinner is cleared only when the toolbar carries no R.string.refresh tag, so a
        // refresh that is still marked there keeps showing.
        if (isVisible() && currentActivity.getToolbar().getTag(R.string.refresh) == null) {
            if (mPullToRefreshLayout.isRefreshing()) {
                mPullToRefreshLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // This clears the spinner when the fragment pauses, so it does not stay stuck on the
        // screen after a refresh that never finished.
        if (mPullToRefreshLayout.isRefreshing()) {
            mPullToRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            ((KgouiWebView) mWebView).setParentSwipeRefreshLayout(null);
        }
    }

    /**
     * This method will take the values of the currently populated url
     * and reset the page accordingly
     */
    @Override
    public final void onRefresh() {
        // The back-press flag is cleared first so that the reload that follows is not handled as a
        // back navigation.
        KGONavigationManager.setIsBackPress(false);
        // When offline, the spinner is stopped at once, because no reload will happen to clear it.
        if (getContext() != null && !KurogoApplication.isOnline(getContext())) {
            Log.w(TAG, "no network, cancel onRefresh");
            mPullToRefreshLayout.setRefreshing(false);
            return;
        }

        //set title tag in case a newer page is loaded onto the stack
        ModuleActivity currentActivity = (ModuleActivity) getActivity();
        if (currentActivity != null && currentActivity.getSupportActionBar() != null) {
            CharSequence title = currentActivity.getSupportActionBar().getTitle();
            if (title != null) {
                mWebView.setTag(title);
            }
        }

        //check ajax, original then finally webview, then site home
        String possibleRefUrl;

        // The AJAX URL takes priority over originalURL, which takes priority over the WebView's
        // current URL. A page updated by AJAX therefore reloads the state it last fetched.
        if (this.lastAccessedAJAXURL != null) {
            possibleRefUrl = this.lastAccessedAJAXURL;
        } else if (this.originalURL != null) {
            possibleRefUrl = this.originalURL;
        } else {
            possibleRefUrl = this.mWebView.getUrl();
        }

        // Empty, invalid or data: URLs are replaced by originalURL, and originalURL becomes the
        // site home when it is unset. This assignment makes the fallback persistent.
        if (TextUtils.isEmpty(possibleRefUrl) || !URLUtil.isValidUrl(possibleRefUrl) || URLUtil.isDataUrl(possibleRefUrl)) {
            if (this.originalURL == null) {
                this.originalURL = KurogoSite.getHomeUrl();
            }
            KGOURL kgoURL = KGOURL.forString(this.originalURL);
            if (kgoURL != null) {
                possibleRefUrl = kgoURL.getExternalString();
            }
        }

        KGOURL kgoURL = KGOURL.forString(possibleRefUrl);
        if (kgoURL != null && URLUtil.isValidUrl(kgoURL.getExternalString())) {
            reloadPage(kgoURL);
        } else {
            // try only original
            KGOURL kgoURLOrig = KGOURL.forString(originalURL);
            if (kgoURLOrig != null) {
                reloadPage(kgoURLOrig);
            }
        }
    }

    public final boolean isSiteHome() {
        boolean viewingHome = false;
        KGOURL candidateKGOURL = KGOURL.forString(originalURL);
        // This returns false whenever originalURL is null or unparseable, or when the site has no
        // home URL configured.
        if (originalURL != null && candidateKGOURL != null) {
            String homeURL = KurogoSite.getHomeUrl();
            if (homeURL != null) {
                viewingHome = KurogoSite.homePathCheck(candidateKGOURL.getExternalString());
            }
        }
        return viewingHome;
    }

    /**
     * Applies page options to the activity's UI
     *
     * @param options after being parsed from JS, via the JavaScript interceptor, from HTML or the cache
     */
    public final void setOptionsInUi(final OKPageOptions options) {
        ModuleActivity currentActivity = (ModuleActivity) getActivity();

        if (currentActivity == null) {
            Log.w(TAG, "Activity is null when setting UI for page options.");
            return;
        }
        if (options != null) {
            // Apply swipe-to-refresh options
            mPullToRefreshLayout.setEnabled(options.mPullToRefresh);
            // The tag mirrors the enabled state so that other code can read the page's
            // pull-to-refresh setting.
            mPullToRefreshLayout.setTag(options.mPullToRefresh);

            //load in theme info
            SiteTheme theme = KurogoSite.getThemeData();
            if (theme != null) {
                currentActivity.getToolbar().setBackgroundColor(theme.mNavbarBackgroundColor);
                currentActivity.getToolbar().setTitleTextColor(theme.mNavbarTextColor);
            }

            // Apply options to the <title> of the activity
            if (currentActivity.getSupportActionBar() != null) {
                String title;
                // An empty page-option title falls back to the title derived from the WebView.
                if (TextUtils.isEmpty(options.mTitle)) {
                    title = StringUtils.titleCheck(mWebView);
                } else {
                    title = options.mTitle;
                }
                currentActivity.getSupportActionBar().setTitle(title);
            }

        } else {
            Log.e(TAG, "null options, check for title in tag");

            // The title stored in the tag by onRefresh is restored only when the action bar title
            // is empty. The tag is then set to "" so it is not applied again.
            if (this.mWebView.getTag() != null && currentActivity.getSupportActionBar() != null
                    && TextUtils.isEmpty(currentActivity.getSupportActionBar().getTitle())) {
                currentActivity.getSupportActionBar().setTitle((String) this.mWebView.getTag());//doing this in case there wasn't a title set in the bundle but one stored in tag
                mWebView.setTag("");
            }
            //if options is null, disable pull to refresh
            mPullToRefreshLayout.setEnabled(false);
            mPullToRefreshLayout.setTag(false);
        }
    }

    /**
     * Reloads either a new page if the passed KGOURL
     * is non-null, or refreshes the original URL
     */
    @Override
    public final void reloadPage(KGOURL newUrl) {
        // a request is already running, drop this one
        if (this.mRequestIsRunning) {
            return;
        }

        if (newUrl == null) {
            // refresh back to original URL, try the argument URL first, then fall back to site home URL

            if (originalURL == null && getArguments() != null) {
                originalURL = getArguments().getString("url");

                if (originalURL == null) {
                    originalURL = KurogoSite.getHomeUrl();
                }
            }

            KGOURL safetyRef = KGOURL.forString(originalURL);
            if (safetyRef != null) {
                // check cache to see if this request will return cached content
                if (!mPullToRefreshLayout.isRefreshing() && OKGoConnection.checkCache(safetyRef.getExternalString())) {
                    FragmentActivity activeActivity = getActivity();
                    if (activeActivity instanceof ModuleActivity) {
                        ((ModuleActivity) activeActivity).showBottomLoader();
                    }
                }
                new ReloadTask(this, mReferUrl, safetyRef.getExternalString()).execute(true);
            }
        } else {
            // load the passed URL and make it the original URL
            new ReloadTask(this, mReferUrl, newUrl.getExternalString()).execute();
            this.originalURL = newUrl.getExternalString();
        }
    }

    /**
     * Starts a download of the given url and hides the activity's bottom loader.
     */
    public static void triggerDownload(String urlInput, ModuleActivity activity) {
        new DownloadTask(urlInput, activity).execute();
        activity.hideBottomLoader();
    }

    public final void setOriginalURL(String originalURL) {
        // null or "" clears the field. A non-empty value that KGOURL cannot parse leaves the
        // previous value unchanged.
        if (originalURL != null && !originalURL.isEmpty()) {
            KGOURL url = KGOURL.forString(originalURL);
            if (url != null && url.getExternalString() != null) {
                this.originalURL = url.getExternalString();
            }
        } else {
            this.originalURL = null;
        }
    }

    public final void setLastAccessedURL(String lastAccessedURL) {
        if (lastAccessedURL != null && !lastAccessedURL.isEmpty()) {
            KGOURL url = KGOURL.forString(lastAccessedURL);
            if (url != null && url.getExternalString() != null) {
                this.lastAccessedURL = url.getExternalString();
            }
        } else {
            this.lastAccessedURL = null;
        }
    }

    public final void setLastAccessedAJAXURL(String lastAccessedURL) {
        if (lastAccessedURL != null && !lastAccessedURL.isEmpty()) {
            KGOURL url = KGOURL.forString(lastAccessedURL);
            if (url != null && url.getExternalString() != null) {
                this.lastAccessedAJAXURL = url.getExternalString();
            }
        } else {
            this.lastAccessedAJAXURL = null;
        }
    }

    // set by an ajax URL which indicates a navigation parent; "current" resolves to the original URL's parent
    public final void setLastNavigationParent(String lastNavigationParent) {
        // Special parent types from KGOURL are stored verbatim, and "current" resolves through
        // originalURL. Any other value is treated as a URL and normalized.
        if (lastNavigationParent != null && !lastNavigationParent.isEmpty()) {
            Set<String> specialURLs = KGOURL.getStaticNavigationParentTypes();
            if (specialURLs != null && specialURLs.contains(lastNavigationParent)) {
                if (lastNavigationParent.equals("current")) {
                    KGOURL url = KGOURL.forString(this.originalURL);
                    // If originalURL has no navigation parent, the previous lastNavigationParent
                    // is kept.
                    if (url != null && url.getNavigationParent() != null) {
                        this.lastNavigationParent = url.getNavigationParent();
                    }
                } else {
                    this.lastNavigationParent = lastNavigationParent;
                }
            } else {
                KGOURL url = KGOURL.forString(lastNavigationParent);
                if (url != null && url.getExternalString() != null) {
                    this.lastNavigationParent = url.getExternalString();
                }
            }
        } else {
            this.lastNavigationParent = null;
        }
    }
}
