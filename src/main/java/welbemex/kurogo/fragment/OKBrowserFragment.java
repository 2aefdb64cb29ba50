/*
 * Hosts a WebView page with an optional bottom bar of back, forward, refresh and external-browser
 * buttons. newInstance stores the address in the arguments, onCreateView reads it into
 * mCurrentURL, and onViewCreated wires the WebView client and the buttons. reloadPage sorts a URL
 * by its scheme and starts a LoadUrl task. That task either defers to the parent ReloadTask or
 * makes a blocking request, then loads the response into the WebView, downloads it, or offers it
 * to another app. pageFinished and the button listener call updateButtonsEnabled so the bar
 * follows the WebView's history, and the loader shown in onViewCreated is hidden again once a page
 * finishes or a task ends.
 */
package welbemex.kurogo.fragment;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import java.net.HttpURLConnection;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.data.OKPageOptions;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.navigation.ui.OKGoFragmentMaker;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteTheme;
import welbemex.kurogo.utils.DownloadTask;
import welbemex.kurogo.utils.DroidUtils;
import welbemex.kurogo.utils.UrlUtils;
import welbemex.kurogo.views.BottomBarLoader;
import welbemex.kurogo.webview.DefaultWebChromeClient;
import welbemex.kurogo.webview.OKBrowserTypeClient;

import okhttp3.Response;

/**
 * The normal browser type.
 */
public class OKBrowserFragment extends WebFragment {
    public static final String TAG = "OKBrowserFragment";
    public OKPageOptions mPageOptions;
    /**
     * Starting address from the "url" argument, later overwritten by the back, forward and
     * external buttons; reloadPage falls back to it when called with null.
     */
    String mCurrentURL;
    /**
     * Stays null when the inflated layout has no bottom menu. Every button step checks it first,
     * so the four button fields are only looked up, styled and toggled when the bar exists.
     */
    View mButtonBar = null;
    ImageButton mBack;
    ImageButton mForward;
    ImageButton mRefresh;
    ImageButton mExternal;
    /**
     * Set at the end of onViewCreated and cleared at the end of onResume. Only the first resume
     * after a new view therefore keeps the bottom loader that onViewCreated showed, and every
     * later resume hides it.
     */
    boolean mViewCreated = false;

    /**
     * Generates an instance of this type.
     *
     * @param pageAddress
     *            page url string, non-null.
     * @return {@link OKBrowserFragment}
     */
    public static OKBrowserFragment newInstance(final String pageAddress) {
        final OKBrowserFragment f = new OKBrowserFragment();
        final Bundle args = new Bundle();
        // The address travels in the arguments under "url"; onCreateView reads it back from
        // getArguments(), so both keys must match.
        args.putString("url", pageAddress);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Returning no view means the fragment has no view, so onViewCreated is not called for it.
        if (inflater == null) {
            return null;
        }
        final View v = inflater.inflate(R.layout.fragment_browser, container, false);
        mWebView = (WebView) v.findViewById(R.id.urla_WebView);
        mNetworkAlert = (BottomBarLoader) v.findViewById(R.id.urla_bottomBarLoader);
        mButtonBar = v.findViewById(R.id.urla_bottomMenu);
        if (getArguments() != null) {
            mCurrentURL = getArguments().getString("url");
        }
        return v;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an address the fragment sends the activity home and returns before any WebView
        // client or button is set up.
        if (TextUtils.isEmpty(mCurrentURL)) {
            Log.e(TAG, "Fragment error, browser type with no url, returning home");
            OKGoFragmentMaker.setBackgroundState();
            OKGoFragmentMaker.setHome((ModuleActivity) getActivity());
            return;
        }
        final FragmentActivity a = getActivity();
        // The loader shown here stays up until pageFinished, LoadUrl.onPostExecute or a later
        // onResume hides it.
        if (a instanceof ModuleActivity) {
            ((ModuleActivity) a).showBottomLoader();
        }
        if (getContext() != null) {
            DefaultWebChromeClient.enableDefaultWebSettings(getContext(), mWebView);
        }
        // The client gets getBrowserContext(), so a subclass changes the context string by
        // overriding that method rather than this setup.
        mWebView.setWebViewClient(new OKBrowserTypeClient(this, getBrowserContext()));
        if (mButtonBar != null) {
            mBack = (ImageButton) view.findViewById(R.id.urla_action_back);
            // Back, forward and refresh start disabled until updateButtonsEnabled checks the
            // WebView history; the external button is left enabled.
            mBack.setEnabled(false);
            mForward = (ImageButton) view.findViewById(R.id.urla_action_forward);
            mForward.setEnabled(false);
            mRefresh = (ImageButton) view.findViewById(R.id.urla_action_refresh);
            mRefresh.setEnabled(false);
            mExternal = (ImageButton) view.findViewById(R.id.urla_action_external);

            mRefresh.setOnClickListener(mBrowserButton);
            mBack.setOnClickListener(mBrowserButton);
            mForward.setOnClickListener(mBrowserButton);
            mExternal.setOnClickListener(mBrowserButton);
        }
        mViewCreated = true;

        final android.app.Activity activity = this.getActivity();
        if (null != activity) {
            final ActionBar actionbar = ((ModuleActivity) this.getActivity()).getSupportActionBar();

            if (null != actionbar) {
                actionbar.show();
            }
        }
    }

    /**
     * Force resume the button bar and loader.
     */
    @Override
    public final void onResume() {
        super.onResume();
        final FragmentActivity activity = getActivity();
        // On a resume that follows onViewCreated the flag is still true, so the loader stays
        // visible while the first page loads.
        if (!mViewCreated) {
            Log.w(TAG, "resume hide bottom loader");
            if (activity instanceof ModuleActivity) {
                ((ModuleActivity) activity).hideBottomLoader();
            }
        }
        if (mButtonBar != null) {
            final SiteTheme theme = KurogoSite.getThemeData();
            if (theme != null) {
                mButtonBar.setBackgroundColor(theme.mNavbarBackgroundColor);
                // The match ignores case, so a style such as "Dark" picks the dark button
                // backgrounds; a null style gives the light ones.
                final boolean useDarkIcons = theme.mNavbarIconStyle != null && theme.mNavbarIconStyle.toLowerCase().contains("dark");
                setIconColorFilter(mBack, theme.mNavbarTextColor, useDarkIcons);
                setIconColorFilter(mForward, theme.mNavbarTextColor, useDarkIcons);
                setIconColorFilter(mRefresh, theme.mNavbarTextColor, useDarkIcons);
                setIconColorFilter(mExternal, theme.mNavbarTextColor, useDarkIcons);
            }
            if (!mViewCreated) {
                Log.w(TAG, "resume hide bottom loader");
                if (activity instanceof ModuleActivity) {
                    ((ModuleActivity) activity).hideBottomLoader();
                }
            } else {
                Log.w(TAG, "no theme for browser buttons");

            }

            updateButtonsEnabled();
        }
        // Cleared here so the next resume, for example after returning from another activity,
        // hides the loader.
        mViewCreated = false;
    }

    /**
     * Set the icon background and color filter.
     *
     * @param btn
     *            {@link ImageButton}
     * @param topbarTextColor
     *            int
     * @param useDarkIcons
     *            boolean
     */
    private static void setIconColorFilter(final ImageButton btn, final int topbarTextColor, final boolean useDarkIcons) {
        // The background depends only on the icon style. MULTIPLY multiplies each icon pixel by
        // the bar text colour, so a white glyph takes that colour exactly.
        if (useDarkIcons) {
            btn.setBackgroundResource(R.drawable.bg_browser_btn_dk);
        } else {
            btn.setBackgroundResource(R.drawable.bg_browser_btn);
        }
        btn.getDrawable().setColorFilter(new PorterDuffColorFilter(topbarTextColor, PorterDuff.Mode.MULTIPLY));
    }

    /**
     * Reload the specified URL, when null, reload the current page address.
     * Use a blocking request task to preprocess the url type.
     *
     * @param url
     *            a {@link KGOURL} object.
     */
    @Override
    public final void reloadPage(KGOURL url) {
        String pageAddress;
        boolean reloadCurrent = false;
        // A null argument means "reload what this fragment was opened with" and takes the
        // execute(true) branch below. A passed URL, as from the refresh button or pull-to-refresh,
        // takes execute() with no parameters.
        if (url == null) {
            url = KGOURL.forString(mCurrentURL);
        } else {
            reloadCurrent = true;
        }
        if (url == null) {
            return;
        }
        pageAddress = url.getExternalString();
        // http and https pages are loaded after recording the page currently shown as the
        // referrer. Any other scheme goes first to the navigation manager, and an address with no
        // scheme skips both branches and is loaded as it is.
        final String scheme = Uri.parse(pageAddress).getScheme();
        if (!TextUtils.isEmpty(scheme)) {
            if (scheme.equals("http") || scheme.equals("https")) {
                final FragmentActivity fa = getActivity();
                if (fa instanceof ModuleActivity) {
                    ((ModuleActivity) fa).hideBottomLoader();
                }
                if (mWebView != null && mWebView.getUrl() != null) {
                    // save refer
                    final KGOURL ku = KGOURL.forString(mWebView.getUrl());
                    if (ku != null) {
                        mReferUrl = ku.getExternalString();
                    }
                }
            } else {
                final ModuleActivity activity = (ModuleActivity) getActivity();
                if (KGONavigationManager.handleKGO(activity, url)) {
                    // handled, don't process further
                    return;
                }
                // fall back to the page currently shown
                if (mWebView != null && mWebView.getUrl() != null) {
                    // When the navigation manager does not handle the custom scheme, the page
                    // already shown is reloaded instead. With no such page the user sees an error
                    // and the activity goes back.
                    pageAddress = mWebView.getUrl();
                } else {
                    Toast.makeText(activity, getString(R.string.generic_error_description), Toast.LENGTH_SHORT).show();
                    if (activity != null) {
                        activity.onBackPressed();
                    }
                    return;
                }
            }
        }

        // The number of execute parameters picks the path in LoadUrl.doInBackground: none defers
        // to ReloadTask, while one triggers the blocking request that checks status and content
        // type.
        if (reloadCurrent) {
            new LoadUrl(this, mReferUrl, pageAddress).execute();
        } else {
            new LoadUrl(this, mReferUrl, pageAddress).execute(true);
        }
    }

    /**
     * The AsyncTask variant of the reloadPage that loads a page address into the browser.
     */
    static class LoadUrl extends ReloadTask {
        /**
         * Only set when a response is accepted; onPostExecute reads it to send 401 pages straight
         * to the WebView.
         */
        int mResponseCode;

        LoadUrl(final OKBrowserFragment fragment, final String referUrl, final String pageAddress) {
            super(fragment, referUrl, pageAddress);
        }

        @Override
        protected final String[] doInBackground(final Object... params) {
            // The fragment may be gone by the time the task runs; the task then cancels itself so
            // onPostExecute does nothing.
            final OKBrowserFragment fragment = (OKBrowserFragment) mFragment.get();
            if (fragment == null) {
                this.cancel(true);
                return null;
            }

            final FragmentActivity a = fragment.getActivity();
            final KGOURL kgoURL = KGOURL.forString(mUrlString);
            // A URL with a "_kgourl_download" parameter is downloaded and never shown, and a null
            // result ends the task.
            if (null != kgoURL && kgoURL.hasParam("_kgourl_download")) {
                DownloadTask.downLoadUrl(fragment.getContext(), mUrlString);
                return null;
            }

            if (params.length == 0) {
                return super.doInBackground(params);
            } else {
                final Response response = OKGoConnection.makeBlockingRequest(fragment.getContext(), mUrlString);

                // Status 999 is accepted as long as it is not a redirect, alongside the normal 2xx
                // success codes, and 401 so that onPostExecute hands the page to the WebView's login.
                if (null != response && (response.isSuccessful() || response.code() == HttpURLConnection.HTTP_UNAUTHORIZED || (response.code() == 999 && !response.isRedirect()))) {
                    mResponseCode = response.code();
                    // Entry 0 is used as the page address and entry 2 as the content type.
                    // Calendar data, found by type or by an ".ics" address, is handed to the iCal
                    // handler instead of the WebView.
                    final String[] result = OKGoFragmentMaker.getDataFromResponse(response);
                    response.close();
                    if (null != result && (result[2].equals("text/calendar") || result[0].endsWith(".ics"))) {
                        DownloadTask.handleICAL(fragment.getContext(), result[0]);
                        return null;
                    } else {
                        return result;
                    }
                }
                Log.w(TAG, new StringBuilder("unsuccessful LoadUrl task ").append(null == response ? "null response" : response.code()).toString());
                if (null != response && response.isRedirect()) {
                    // Redirects are not followed here. A Location that the navigation manager
                    // handles cancels the task, and any other redirect falls through to a null
                    // result.
                    final KGOURL redirectUrl = KGOURL.forString(response.header("Location"));
                    if (null != redirectUrl) {
                        final String extUrl = redirectUrl.getExternalString();
                        if (null != extUrl && a instanceof ModuleActivity
                                && KGONavigationManager.handleKGO((ModuleActivity) a, redirectUrl)) {
                            this.cancel(true);
                            return null;
                        }
                    }
                }
            }
            // request failed or redirect not handled
            return null;
        }

        @Override
        protected final void onPostExecute(final String[] result) {
            final OKBrowserFragment fragment = (OKBrowserFragment) mFragment.get();
            if (fragment != null) {
                // Cleared before the context checks, so the flag resets even when the result is
                // dropped.
                fragment.mRequestIsRunning = false;
            }
            final ModuleActivity a = null == fragment ? null : (ModuleActivity) fragment.getActivity();
            // A cancelled task, as after a handled redirect or a lost fragment, returns here
            // without the failure message and without touching the loader.
            if (null == a || a.isFinishing() || isCancelled()) {
                Log.w(TAG, "LoadUrl task has no context");
                return;
            }
            if (result == null) {
                KurogoError.genericFailError(a);
            } else {
                // For a 401 the WebView loads the returned address, or the requested one when that
                // is empty, so the page's own login can run; the buttons are not refreshed on this
                // path.
                if (mResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if (null != result && result.length > 0 && !TextUtils.isEmpty(result[0])) {
                        fragment.mWebView.loadUrl(result[0]);
                    } else {
                        fragment.mWebView.loadUrl(mUrlString);
                    }
                    return;
                }

                // A result with at most two entries, an empty type or a type the WebView renders
                // is loaded in place. "application/pdf" is downloaded, and any other type, such as
                // one missing from sWebViewMimeTypes, opens an app chooser for the address.
                if (result.length <= 2 || TextUtils.isEmpty(result[2]) || UrlUtils.sWebViewMimeTypes.contains(result[2])) {
                    OKGoFragmentMaker.loadResponseIntoWebview(fragment, result);
                } else if ("application/pdf".equals(result[2])) {
                    new DownloadTask(result[0], a).execute();
                } else {
                    if (fragment.getContext() != null) {
                        DroidUtils.showIntentChooser(fragment.getContext(), Uri.parse(result[0]));
                    }
                }
            }
            fragment.updateButtonsEnabled();
            a.hideBottomLoader();
        }
    }

    /**
     * Re-reads the WebView history after each load or navigation, so the buttons follow pages the
     * user opened by tapping links as well.
     */
    private void updateButtonsEnabled() {
        if (mButtonBar == null)
            return;
        mBack.setEnabled(mWebView.canGoBack());
        setOpacity(mBack);
        mForward.setEnabled(mWebView.canGoForward());
        setOpacity(mForward);
        // Refresh needs a loaded page because the refresh handler reloads mWebView.getUrl().
        if (mWebView != null && mWebView.getUrl() == null) {
            mRefresh.setEnabled(false);
        } else {
            mRefresh.setEnabled(true);
        }
        setOpacity(mRefresh);
    }

    /**
     * Set the image button opacity.
     *
     * @param btn
     *            {@link ImageButton}
     */
    private static void setOpacity(final ImageButton btn) {
        // Disabled buttons are drawn at alpha 0x66, which is 102 of 255 or about 40 percent
        // opacity.
        if (btn.isEnabled()) {
            btn.getDrawable().setAlpha(255);
        } else {
            btn.getDrawable().setAlpha(0x66);
        }
        btn.invalidate();
    }

    /**
     * Shows the page's title from its options in the action bar.
     */
    public final void setOptionsInUi(OKPageOptions options) {
        FragmentActivity a = getActivity();
        if (a instanceof ModuleActivity && ((ModuleActivity) a).getSupportActionBar() != null
                && !TextUtils.isEmpty(options.mTitle)) {
            ((ModuleActivity) a).getSupportActionBar().setTitle(options.mTitle);
        }
    }

    /**
     * Call this when the current browser page
     * finishes a request.
     */
    public void pageFinished() {
        // A finished load can arrive after the fragment has left its activity, and then nothing is
        // updated.
        if (getActivity() == null) {
            return;
        }

        // network back on, hide the network alert
        if (KurogoApplication.getApplication().sIsConnected && mNetworkAlert.getVisibility() == View.VISIBLE) {
            mNetworkAlert.setVisibility(View.GONE);
        }
        updateButtonsEnabled();

        final FragmentActivity a = getActivity();
        if (a instanceof ModuleActivity) {
            ((ModuleActivity) a).hideBottomLoader();
        }
    }

    /**
     * Passed to the WebView client in onViewCreated.
     */
    protected String getBrowserContext() {
        return "internal";
    }

    /** Handle clicks on browser buttons. */
    private final View.OnClickListener mBrowserButton = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Disabling first ignores repeat taps while the action runs. Each branch re-enables
            // the button only on its normal path, so a back tap with no history or an external tap
            // with no address leaves it disabled.
            v.setEnabled(false);
            final int id = v.getId();
            if (id == R.id.urla_action_back) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                    mCurrentURL = mWebView.getUrl();
                    updateButtonsEnabled();
                    v.setEnabled(true);
                } else {
                    Log.w(TAG, "back should already be disabled");
                }
            } else if (id == R.id.urla_action_forward) {
                if (mWebView.canGoForward()) {
                    mWebView.goForward();
                    mCurrentURL = mWebView.getUrl();
                    updateButtonsEnabled();
                    v.setEnabled(true);
                }
            } else if (id == R.id.urla_action_refresh) {
                if (mWebView.getUrl() == null) {
                    Log.w(TAG, "null mPageAddress in refresh");
                } else {
                    // The cache is cleared so the reload fetches fresh content. A non-null URL is
                    // passed, so reloadPage takes the execute() path.
                    mWebView.clearCache(true);
                    reloadPage(KGOURL.forString(mWebView.getUrl()));
                }
                v.setEnabled(true);
            } else if (id == R.id.urla_action_external) {
                // external
                if (mWebView.getUrl() != null) {
                    // The shown page takes priority over the stored address, and the system picks
                    // the app that opens it.
                    mCurrentURL = mWebView.getUrl();
                }
                if (mCurrentURL != null) {
                    final Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(mCurrentURL));
                    startActivity(i);
                    v.setEnabled(true);
                } else {
                    Log.w(TAG, "mPageAddress activity external action has empty URL");
                }
            }
        }
    };
}
