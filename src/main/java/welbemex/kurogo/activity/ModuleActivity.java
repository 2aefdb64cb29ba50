/*
 * Hosts the app's web page fragments in content_frame and sends each incoming URL to
 * KGONavigationManager. URLs can come from url extras, app links, notification URLs or a STATE
 * extra. It also handles back navigation, including login flows, and routes activity results to
 * the login steps, the media chooser or registered web bridge handlers. When a local broadcast
 * announces newer page content, it offers a reload snackbar. onNewIntent only merges data into
 * getIntent() and raises mNewIntent, and onResume later consumes it. Toolbar tags serve as shared
 * slots, with R.id.content_frame holding a pending login URL that runAPITask sets, the credential
 * result reads and LoginAPITask clears.
 */
package welbemex.kurogo.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import welbemex.kurogo.R;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.api.OKGoInterceptor;
import welbemex.kurogo.api.OKHello;
import welbemex.kurogo.api.OKLoginRequest;
import welbemex.kurogo.api.OKOutboundLinkRequest;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.OKGoFragment;
import welbemex.kurogo.fragment.OKLoginFragment;
import welbemex.kurogo.fragment.SplashFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.navigation.data.KGOMenuInterface;
import welbemex.kurogo.navigation.data.OKPageOptions;
import welbemex.kurogo.navigation.ui.KGONavigationManager;
import welbemex.kurogo.navigation.ui.OKGoFragmentMaker;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteTheme;
import welbemex.kurogo.utils.LoginUtils;
import welbemex.kurogo.views.SnackbarLoader;
import welbemex.kurogo.webbridge.WebBridgeHandler;
import welbemex.kurogo.webview.DefaultWebChromeClient;

import org.json.JSONObject;

/**
 * Activity for module pages; adds intent routing, back handling, result dispatch and the
 * JavaScript callback bridge to the drawer and menu handling inherited from MenuActivity, and
 * receives login completion through OKLoginRequest.FinishLogin.
 */
public class ModuleActivity extends MenuActivity implements OKLoginRequest.FinishLogin {

    public static final String TAG = ModuleActivity.class.getSimpleName();
    /**
     * Raised by onNewIntent when a usable URL or extras arrive, and read and cleared by onResume
     * to open that URL. onCreate clears it, and so does onResume when a pending login URL sits in
     * the toolbar tag, so the queued URL is dropped in those cases.
     */
    private boolean mNewIntent = false;

    /**
     * Filled only inside LoginAPITask by parsing the login URL, given a decrypted token, handed to
     * OKLoginRequest and then reset to null.
     */
    Bundle mLoginExtras;

    /**
     * Dialogs registered through addDialog; onPause dismisses them all and empties the list, so
     * none outlive the visible activity.
     */
    private final ArrayList<AlertDialog> dialogs = new ArrayList<>();
    /**
     * Maps an activity request code to the bridge handler waiting for its result. It is created
     * lazily, entries are removed once a result is delivered, and it is set to null in onDestroy,
     * which makes later results find no handler.
     */
    private SparseArray<WebBridgeHandler> mWebBridgeHandlers;
    /**
     * Created in onCreate before any early return, so back handling and the content receiver can
     * always use it.
     */
    private Snackbar updateBar;

    /**
     * Posted with runOnUiThread after menu data changes, because menu callbacks may arrive off the
     * UI thread and the options menu must be rebuilt there.
     */
    public final Runnable resetNavList = new Runnable() {
        @Override
        public void run() {
            ModuleActivity.this.supportInvalidateOptionsMenu();
        }
    };

    /**
     * Puts the string unchanged in the "url" extra and sets no flags.
     */
    public static Intent newInstance(Context context, String url) {
        Intent intent = new Intent(context, ModuleActivity.class);
        intent.putExtra("url", url);
        return intent;
    }

    /**
     * A null URL gives an intent with no "url" extra. A null external string is stored as "",
     * which onCreate treats like no URL and then falls back to an app link or the splash.
     */
    public static Intent newInstance(Context context, KGOURL url) {
        Intent intent = new Intent(context, ModuleActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (url == null) {
            return intent;
        }
        intent.putExtra("url", url.getExternalString() == null ? "" : url.getExternalString());
        return intent;
    }

    /**
     * Merges the new data into the existing intent instead of replacing it, so keys the new intent
     * lacks keep their old values until onResume reads them.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        Bundle extras = newIntent.getExtras();
        // An app link URL overrides any "url" extra and is stored in absolute form.
        KGOURL url = KGOURL.getAppLink(newIntent);
        if (extras != null && !extras.isEmpty()) {
            if (url != null) {
                extras.putString("url", url.getAbsoluteString());
            }
            getIntent().putExtras(extras);
            WebFragment webFrag = getWebFragment();
            if (extras.containsKey("url") && webFrag != null) {
                // Shows the bottom loader only when a page is already on screen to be replaced;
                // onResume hides it again before navigating.
                showBottomLoader();
            }
        } else {
            if (url != null) {
                getIntent().putExtra("url", url.getAbsoluteString());
            } else {
                // With neither extras nor an app link there is nothing to open, so mNewIntent
                // stays false and onResume does not navigate.
                return;
            }
        }
        mNewIntent = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sources are checked in this order: notification URL, "url" extra, app link in the
        // intent, then the splash.
        super.onCreate(savedInstanceState);
        updateBar = Snackbar.make(findViewById(R.id.content_frame), R.string.updateScreen, Snackbar.LENGTH_LONG);
        // When offline, no fragment is added; onResume then sees no fragment, treats it as the
        // splash case and reports the network error.
        if (!KurogoApplication.getApplication().sIsConnected) {
            return;
        }
        // mExtras is inherited; when it is null, the splash is shown.
        if (mExtras != null) {
            KurogoSite.setMenusListener(this);
            SiteTheme.addListener(this);
            String noteUrl = mExtras.getString(NotificationActivity.TAG);
            if (!TextUtils.isEmpty(noteUrl)) {
                KurogoApplication.getApplication().sCurrentActivity = this;
                // The STATE extra is consumed here, so onResume does not open the same URL again.
                getIntent().removeExtra("STATE");
                KGOURL url = KGOURL.forString(noteUrl);
                if (url != null) {
                    // The last argument is false only for URLs whose raw type is "external", and
                    // this choice is made the same way everywhere this class opens a URL.
                    KGONavigationManager.setFragment(this, url, !"external".equals(url.getURLTypeRaw()));
                }
                return;
            }

            mNewIntent = false;
            String url = mExtras.getString("url");

            if (!TextUtils.isEmpty(url)) {
                KGOURL kgourl = KGOURL.forString(url);
                // When the URL carries _kgourl_navigationparent, it is parsed again with every
                // "current" replaced by "site", because String.replace changes all occurrences,
                // not just the first.
                if (kgourl != null && url != null && kgourl.hasParam("_kgourl_navigationparent")) {
                    kgourl = KGOURL.forString(url.replace("current", "site"));
                }
                if (kgourl == null) {
                    return;
                }
                // handleKGO gets the first chance; a fragment is set only when it reports that it
                // did not handle the URL.
                if (!KGONavigationManager.handleKGO(this, kgourl)) {
                    KGONavigationManager.setFragment(this, kgourl, !"external".equals(kgourl.getURLTypeRaw()));
                    Log.w(TAG, "module activity set Fragment: " + kgourl.getExternalString());
                }
                return;
            }

            KGOURL intentUrl = KGOURL.getAppLink(getIntent());
            Bundle intentExtras = getIntent().getExtras();
            if (null != intentUrl) {
                if (null != intentExtras) {
                    intentExtras.putString("url", intentUrl.getExternalString());
                }
                KGONavigationManager.setFragment(this, intentUrl, !intentUrl.isType("external"));
                return;
            }
            Log.w(TAG, "no intent param extra");
        }
        // Reached when mExtras is null or when no notification URL, url extra or app link was
        // found.
        KGONavigationManager.showSplash(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides any loader left by onNewIntent before deciding what to show.
        hideBottomLoader();

        Intent fragIntent = getIntent();
        if (null != fragIntent) {
            Bundle fragExtras = fragIntent.getExtras();
            if (null != fragExtras) {
                // A non-empty STATE extra is removed together with "url" so it acts only once.
                // fragExtras is the bundle taken before the removals, so it still holds the URL
                // read below. Only STATE_NOTIFICATION_RECEIVED opens a page and returns, and that
                // return also skips registering the receiver. Any other state just drops both
                // extras and goes on.
                if (fragExtras.containsKey("STATE")) {
                    String state = fragExtras.getString("STATE");
                    if (null != state && !state.isEmpty()) {
                        fragIntent.removeExtra("STATE");
                        fragIntent.removeExtra("url");
                        this.setIntent(fragIntent);
                        switch (state) {
                            case "STATE_NOTIFICATION_RECEIVED":
                                KGOURL url = KGOURL.forString(fragExtras.getString("url"));
                                if (null != url) {
                                    Log.w(TAG, "new intent url: " + url.getExternalString());
                                    KGONavigationManager.setFragment(this, url, !"external".equals(url.getURLTypeRaw()));
                                }
                                return;
                            default:
                                break;
                        }
                    }
                }
            }
        }
        // Registered on every resume and paired with the unregister in onPause, so update notices
        // arrive only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdatedContentReceiver, new IntentFilter(SnackbarLoader.TAG));

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A missing fragment counts as the splash, which is the case after an offline onCreate.
        boolean splashScreen = fragment == null || SplashFragment.TAG.equals(fragment.getTag());
        boolean fragIntentHasLoginExtras = (null != fragIntent && null != fragIntent.getExtras()) && fragIntent.getExtras().containsKey(LoginActivity.TAG);
        boolean hasSaveTabOnTours = this.mToolbar.getTag(R.string.refresh) != null;
        // Returning from login or from a flow that left the R.string.refresh tag only restarts the
        // web view's timers; the page is not reloaded. Any fragment that is not the splash is cast
        // to WebFragment here.
        if (fragIntentHasLoginExtras || hasSaveTabOnTours) {
            Log.w(TAG, "onResume has extra, has tag, do not refresh after return");
            if (!splashScreen) {
                WebFragment webFrag = (WebFragment) fragment;
                if (null != webFrag.mWebView) {
                    webFrag.mWebView.resumeTimers();
                    webFrag.mWebView.onResume();
                }
            }
            return;
        }
        if (splashScreen) {
            if (null != getSupportActionBar()) {
                getSupportActionBar().hide();
            }
            // On the splash, an offline state shows the launch network error, and a failed last
            // hello request shows the splash again so the request is retried.
            if (!KurogoApplication.getApplication().sIsConnected) {
                networkErrorAtLaunch(this);
                Log.e(TAG, "no network");
            } else {
                boolean bHelloFailed = OKHello.getLastHelloRequestFailed();
                if (bHelloFailed) {
                    KGONavigationManager.showSplash(this);
                }
            }
            return;
        }
        fragment.onResume();


        // A pending login URL in this tag means a login step is in progress. The tag is cleared
        // and any queued new-intent URL is discarded rather than opened over that flow.
        if (mToolbar.getTag(R.id.content_frame) != null) {
            mToolbar.setTag(R.id.content_frame, null);
            mNewIntent = false;
            Log.w(TAG, "reset tag to null");
            return;
        }

        if (mNewIntent) {
            mNewIntent = false;
            if (KGONavigationManager.getIsLoginRedirect()) {
                KGONavigationManager.clearLoginRedirect();
            }
            if (null != fragIntent) {
                // mExtras is replaced with the intent's current extras, which hold the merged data
                // from onNewIntent.
                mExtras = fragIntent.getExtras();
                if (mExtras.containsKey("url")) {
                    if (null != getSupportActionBar()) {
                        getSupportActionBar().hide();
                    }
                    KGOURL url = KGOURL.forString(mExtras.getString("url", null));
                    if (null != url) {
                        Log.w(TAG, "new intent url: " + url.getExternalString());
                        KGONavigationManager.setFragment(this, url, !"external".equals(url.getURLTypeRaw()));
                    }
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // The web fragment is looked up before dialogs are dismissed and is paused explicitly
        // along with the activity.
        WebFragment activeFrag = getWebFragment();

        dismissAllDialogs();

        if (activeFrag != null) {
            activeFrag.onPause();
        }
        // Unregister since the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdatedContentReceiver);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any result arriving after this finds no handler in checkBridgeHandlers and is ignored.
        mWebBridgeHandlers = null;

    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order of priority: close the drawer, let the superclass close
        // the user menu, hide a full-screen custom view, then navigate within the pages; with no
        // page, the activity finishes.
        if (mDrawerLayout.isDrawerVisible(mNavDrawer)) {
            mDrawerLayout.closeDrawer(mNavDrawer);
        } else if (userMenuOpen()) {
            super.onBackPressed();
        } else {
            FrameLayout customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

            if ((customViewContainer != null) && (customViewContainer.getVisibility()
                == View.VISIBLE)) {
                hideCustomViewContainer();

            } else {
                final WebFragment webFragment = getWebFragment();
                if (null != webFragment) {
                    // Back presses are ignored while a load is running.
                    if (this.isLoadingNow()) {
                        return;
                    }
                    if (updateBar.isShown()) {
                        updateBar.dismiss();
                    }

                    // The back-press flag tells the navigation manager that the next change is a
                    // back step; the login paths reset it in backFromLogin and the OKGo path
                    // resets it below.
                    KGONavigationManager.setIsBackPress(true);
                    // A login page returns to the URL it was opened for, taken from its "url"
                    // argument. During a login redirect the page's original URL is used instead.
                    if (webFragment instanceof OKLoginFragment && webFragment.getArguments() != null) {
                        String webFragmentUrl = webFragment.getArguments().getString("url");
                        backFromLogin(webFragmentUrl);
                        return;
                    } else if (KGONavigationManager.getIsLoginRedirect()) {
                        //return from login flow
                        String prevUrl =  webFragment.mWebView.getOriginalUrl();
                        backFromLogin(prevUrl);
                        return;
                    } else if (!(webFragment instanceof OKGoFragment)) {
                        mToolbar.setTitle("");
                        KGONavigationManager.popBackStack(this);
                        if (!TextUtils.isEmpty(webFragment.mWebView.getTitle()) && getSupportActionBar() != null) {
                            getSupportActionBar().setTitle(webFragment.mWebView.getTitle());
                        }
                        return;
                    } else if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(LoginActivity.TAG)
                        && KGOURL.isSamePage(KGOURL.forString(webFragment.getTag()), KGOURL.forString(KurogoSite.getAuthFailURL()))) {
                        finish();
                        return;
                    }
                    OKGoFragment module = (OKGoFragment) webFragment;
                    // Back on the site home leaves the activity. Otherwise the page returns to its
                    // recorded navigation parent, or pops the back stack when it has none.
                    if (module.isSiteHome()) {
                        finish();
                    } else {
                        String parent = module.lastNavigationParent;
                        if (null!= parent) {
                            KGONavigationManager.backToParent(this, parent);
                        } else {
                            KGONavigationManager.popBackStack(this);

                        }
                        KGONavigationManager.setIsBackPress(false);
                    }
                } else {
                    finish();
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);

        // Every login result clears the redirect flag. Only a cancel navigates: it goes to the
        // login URL returned in the extras, or else home. The home path is skipped when a
        // loginLoader tag is set or the back stack is empty and checkSiteFallback reports it
        // handled the case. Results other than a cancel just return.
        if (requestCode == TabLoginActivity.LOGIN_REQUEST_CODE) {
            KGONavigationManager.clearLoginRedirect();
            if (resultCode == Activity.RESULT_CANCELED) {
                if (returnIntent != null && null != returnIntent.getExtras() &&
                    returnIntent.getExtras().containsKey(LoginActivity.TAG)) {
                    backFromLogin(returnIntent.getExtras().getString(LoginActivity.TAG));
                } else {
                    //check back stack, if it's a loop stop at site home
                    if ((mToolbar.getTag(R.id.loginLoader) != null ||
                            getSupportFragmentManager().getBackStackEntryCount() == 0)
                            && KGONavigationManager.checkSiteFallback(this)) {
                        return;
                    }
                    KGONavigationManager.popBackHome(this);
                }
            }
            return;
        } else if (resultCode == 111) {
            String url = returnIntent.getStringExtra("url");

            if (!TextUtils.isEmpty(url)) {
                KGOURL kgourl = KGOURL.forString(url);
                if (kgourl != null) {
                    KGONavigationManager.setFragment(this, kgourl, !"external".equals(kgourl.getURLTypeRaw()));
                }
                if (checkBridgeHandlers(requestCode)) {
                    mWebBridgeHandlers.remove(requestCode);
                }
                return;
            }

        }


        switch (requestCode) {
            // credential request
            case 21:
                // The login URL is the pending one that runAPITask or another step stored in the
                // toolbar tag.
                boolean success = (resultCode == Activity.RESULT_OK);
                String loginURL = (String) mToolbar.getTag(R.id.content_frame);
                if (success) {
                    // A URL that LoginUtils treats as a login fragment is sent through the login
                    // API task. Any other URL starts LoginActivity with request code 0 and clears
                    // the pending tag. A failed or cancelled credential request goes back from
                    // that URL.
                    if (LoginUtils.isLoginFragment(KGOURL.forString(loginURL))) {
                        new LoginAPITask(loginURL).execute(new ModuleActivity[]{this});
                    } else {
                        KGONavigationManager.startActivity(this, LoginActivity.newInstance(this, loginURL), 0);//start new login steps
                        mToolbar.setTag(R.id.content_frame, null);
                    }
                    return;
                }
                backFromLogin(loginURL);

                return;

            // media chooser request
            case 512:
                // Sent to DefaultWebChromeClient through a static call, so the web view's file
                // chooser receives the picked media.
                DefaultWebChromeClient.returnFromActivity(resultCode, returnIntent);
                return;
            default:
                // The handler is removed after it receives its result, so each registration
                // receives at most one result.
                if (checkBridgeHandlers(requestCode)) {
                    mWebBridgeHandlers.get(requestCode).returnFromActivity(resultCode, returnIntent);
                    mWebBridgeHandlers.remove(requestCode);
                }
        }

    }

    /**
     * Does nothing unless a web page is visible, so the splash never shows the bottom loader.
     */
    public final void showLoaderView(boolean showLoader) {
        WebFragment webFrag = getWebFragment();
        if (webFrag != null && webFrag.isVisible()) {
            if (showLoader) {
                showBottomLoader();
            } else {
                hideBottomLoader();
            }
        }
    }

    /**
     * The search order is: the splash yields null; then the fragment in content_frame if it is in
     * the layout or visible, which is cast to WebFragment; then the first such WebFragment among
     * all managed fragments; otherwise null.
     */
    public final WebFragment getWebFragment() {
        FragmentManager spfm = getSupportFragmentManager();
        Fragment frag = spfm.findFragmentById(R.id.content_frame);
        if (frag instanceof SplashFragment) {
            return null;
        }
        if (frag != null && (frag.isInLayout() || frag.isVisible())) {
            return (WebFragment) frag;
        }
        for (Fragment f : spfm.getFragments()) {
            if (f instanceof WebFragment && (f.isInLayout() || f.isVisible())) {
                return (WebFragment) f;
            }
        }
        return null;
    }

    /**
     * Restarts the site hello. It shows the splash, forgets cached drawer and anchor tags, and
     * removes the user menu footer and the search header. A header count above one is taken to
     * mean the search header is present alongside another header. It then fetches both menus again
     * and re-applies the theme and drawer toggle.
     */
    public final void runHello() {
        KGONavigationManager.showSplash(this);
        findViewById(R.id.anchor).setTag(null);
        mDrawerLayout.setTag(R.id.drawer_layout, null);
        if (mNavList.getFooterViewsCount() > 0) {
            // remove user menu every time
            mNavList.removeFooterView(mNavListFooter);
            mNavListFooter = null;
        }

        if (mNavList.getHeaderViewsCount() > 1) {
            // remove search from nav list header
            // if it exists
            mNavList.removeHeaderView(mHeaderSearchView);
            mHeaderSearchView = null;
        }

        new FetchNavigationMenu().execute();
        new FetchUserMenu().execute();

        KurogoSite.setMenusListener(this);
        SiteTheme.addListener(this);

        if (KurogoSite.getThemeData() != null) {
            setupTheme(KurogoSite.getThemeData());
        }

        setupDrawerToggle();

        onConfigurationChanged(getResources().getConfiguration());
        mDrawerToggle.syncState();

    }

        /**
         * The back-press flag is true only while the cancel navigation runs. A URL that is null or
         * does not parse goes to the home page instead.
         */
        private void backFromLogin(String loginURL) {
            KGONavigationManager.setIsBackPress(true);
            KGOURL url = KGOURL.forString(loginURL);
            if (null != url) {
                KGONavigationManager.loginCancelResult(this, url);
            } else {
                KGONavigationManager.popBackHome(this);
            }
            KGONavigationManager.setIsBackPress(false);
            KGONavigationManager.clearLoginRedirect();
            showLoaderView(false);
            }

        /**
         * True only when a handler is registered for this exact request code.
         */
        private boolean checkBridgeHandlers(int requestCode) {
            return mWebBridgeHandlers != null && mWebBridgeHandlers.size() > 0 && mWebBridgeHandlers.indexOfKey(requestCode) >= 0;
        }

        /**
         * The handler is stored before the activity starts, so the result can find it. Reusing a
         * request code replaces the earlier handler.
         */
        public final void startActivityForHandler(Intent intent, WebBridgeHandler handler, int requestCode) {
            if (mWebBridgeHandlers == null) {
                mWebBridgeHandlers = new SparseArray<>();
            }
            mWebBridgeHandlers.put(requestCode, handler);
            KGONavigationManager.startActivity(this, intent, requestCode);
        }

    public final void hideShowActionBar() {
            hideShowActionBar(getWebFragment());
        }

        /**
         * Runs without a page or on the splash: hides the bar, locks the drawer closed and
         * rebuilds the menu. For a page, navbar colors are applied right away on the calling
         * thread. The visibility change waits until both menus are loaded, and until then the
         * request is only recorded in the inherited mRunHideShow flag.
         */
        public final void hideShowActionBar(final WebFragment frag) {
            if (frag == null || SplashFragment.TAG.equals(frag.getTag())) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (null != getSupportActionBar()) {
                            getSupportActionBar().hide();
                        }
                        supportInvalidateOptionsMenu();
                        ModuleActivity.this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    }
                });
            } else {
                SiteTheme navBarTheme = KurogoSite.getThemeData();
                if (navBarTheme != null) {
                    mToolbar.setBackgroundColor(navBarTheme.mNavbarBackgroundColor);
                    mToolbar.setTitleTextColor(navBarTheme.mNavbarTextColor);
                }
                if (KurogoSite.getNavigationMenuData() != null && KurogoSite.getUserMenuData() != null) {
                    // A site home without navigation hides the bar and locks the drawer. Every
                    // other page unlocks the drawer and shows the bar titled with the web view's
                    // title when there is one.
                    if (homeHidesMenus() && frag instanceof OKGoFragment &&
                            ((OKGoFragment)frag).isSiteHome()) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (null != getSupportActionBar()) {
                                    getSupportActionBar().setTitle("");
                                    getSupportActionBar().hide();
                                }
                                ModuleActivity.this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                            }
                        });
                    } else {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                ModuleActivity.this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
                                if (null != getSupportActionBar()) {
                                    getSupportActionBar().show();
                                    if (frag.mWebView != null) {
                                        String bannerTitle = frag.mWebView.getTitle();
                                        if (bannerTitle != null) {
                                            getSupportActionBar().setTitle(bannerTitle);
                                        }
                                    }
                                }
                            }
                        });
                    }
                } else {
                    mRunHideShow = true;
                }
            }
        }

        /**
         * Counts any state other than GONE, including INVISIBLE, as shown. This differs from
         * onBackPressed, which only acts on VISIBLE. It returns true when it cleared the
         * container, after making the page frame visible again and recomputing the action bar.
         */
        public final boolean hideCustomViewContainer() {
            FrameLayout customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);

            if ((customViewContainer != null) && (customViewContainer.getVisibility() != View.GONE)) {
                customViewContainer.removeAllViews();
                customViewContainer.setVisibility(View.GONE);
                findViewById(R.id.content_frame).setVisibility(View.VISIBLE);

                hideShowActionBar();
                return true;
            }

            return false;
        }

        /**
         * True only when the visible page is the OKGo site home and the site reports that its home
         * has no navigation; every other page gives false.
         */
        private boolean homeHidesMenus() {
            WebFragment frag = getWebFragment();
            boolean siteHomeHasNav = Boolean.valueOf(KurogoSite.getSiteHomeHasNavigation());
            boolean isSiteHomeWithNoNav = false;

            if (frag instanceof OKGoFragment) {
                boolean isSiteHome = ((OKGoFragment)frag).isSiteHome();
                isSiteHomeWithNoNav = !siteHomeHasNav && isSiteHome;
            }
            return isSiteHomeWithNoNav;
        }


// Update the Menu UI when the Menu Components has been updated from the hello response



        @Override
        public void navigationMenuUpdate(final KGOMenuInterface navigationMenuData) {

            // Null menu data is ignored; otherwise the superclass stores it and the options menu
            // is rebuilt on the UI thread.
            if (null != navigationMenuData) {

                super.navigationMenuUpdate(navigationMenuData);
                runOnUiThread(resetNavList);
            }


        }


        @Override
        public void userMenuUpdate(final KGOMenuInterface userMenuData) {


            // Same handling as for the navigation menu: null is ignored, otherwise the data is
            // stored and the menu rebuilt.
            if (null != userMenuData) {

                super.userMenuUpdate(userMenuData);
                runOnUiThread(resetNavList);
            }
        }

        /**
         * Sends the outbound-link analytics request with module, command, URL, optional text and
         * area "navmenu". It is skipped when AppConfig does not support external link analytics.
         */
        private void sendMenuClickOutboundRequest(View view, KGOURL kurl) {
            if (AppConfig.supportsExternalLinkAnalytics()) {
                Fragment frag = getWebFragment();
                // Analytics are only sent for contact or external links clicked from a
                // non-external page with known module and command; with no web fragment there is
                // no page.
                if (kurl.isContactUrl() || (kurl.getURLTypeRaw() != null && kurl.getURLTypeRaw().equals("external"))) {
                    OKOutboundLinkRequest oklr = new OKOutboundLinkRequest();
                    String fragTag = frag == null ? null : frag.getTag();
                    if (fragTag != null){
                        KGOURL fragKurl = KGOURL.forString(fragTag);
                        if (fragKurl != null) {
                            if (fragKurl.getURLTypeRaw() != null && !fragKurl.getURLTypeRaw().equals("external")) {
                                OKPageOptions pageOptions = OKPageOptions.getOptionsForPage(fragKurl.getExternalString());
                                if (pageOptions != null) {
                                    if (pageOptions.mPageModule != null && pageOptions.mPageCommand != null) {
                                        oklr.addParameter("module", Collections.singletonList(pageOptions.mPageModule));
                                        oklr.addParameter("command", Collections.singletonList(pageOptions.mPageCommand));
                                        oklr.addParameter("url", Collections.singletonList(kurl.getExternalString()));
                                        TextView textTitle = (TextView) view.findViewById(R.id.navmenuItemTitle);
                                        TextView textSubtitle = (TextView) view.findViewById(R.id.navmenuItemSubtitle);
                                        // The text joins the title and subtitle with one space.
                                        // For example, title "Maps" and subtitle "Campus" give
                                        // "Maps Campus", and an empty title gives "Campus" alone.
                                        // When both are empty, no text parameter is sent.
                                        String text = null;
                                        if (textTitle != null) {
                                            if (!textTitle.getText().toString().isEmpty()) {
                                                text = textTitle.getText().toString();
                                            }
                                        }
                                        if (textSubtitle != null) {
                                            if (!textSubtitle.getText().toString().isEmpty()) {
                                                text = text == null ? textSubtitle.getText().toString()
                                                        : text + " " + textSubtitle.getText().toString();
                                            }
                                        }
                                        if (text != null && !text.isEmpty()) {
                                            oklr.addParameter("text", Collections.singletonList(text));
                                        }
                                        oklr.addParameter("area", Collections.singletonList("navmenu"));
                                        oklr.makeRequest();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void menuClick(final View view) {
            // When offline, a menu item is opened only if its page is cached. A miss shows a toast
            // and stops. A hit sends a local connectivity broadcast to the current activity, if it
            // is a KGOCallbacksSuperActivity, and then goes on. A URL that does not parse again
            // skips the cache check.
            KGOURL url = getMenuTag(view);
            boolean isOnline = KurogoApplication.isOnline(this);
            if (!isOnline) {
                boolean doesCacheHasData = true;
                KGOURL outUrl = KGOURL.forString(url.getExternalString());
                if (outUrl != null && !OKGoConnection.checkCache(outUrl.getExternalString())) {
                    doesCacheHasData = false;
                    Log.w(TAG, "Menu item not in cache, error toast");
                    Toast.makeText(this, R.string.error_connection_not_established_detail, Toast.LENGTH_SHORT).show();
                } else {
                    if (KurogoApplication.getApplication().sCurrentActivity instanceof KGOCallbacksSuperActivity) {
                        //let the cache check fallback
                        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
                        LocalBroadcastManager.getInstance(KurogoApplication.getApplication().sCurrentActivity).sendBroadcast(intent);
                    }
                }
                if (!doesCacheHasData) {
                    return;
                }
            }

            WebFragment frag = getWebFragment();
            if (!KGONavigationManager.handleKGO(this, url)) {
                // A home-path URL without a plugin goes back home, unless the site home is already
                // shown. Other URLs go through the fragment maker when a page exists, or become
                // the first page otherwise.
                if (KurogoSite.homePathCheck(url.getExternalString()) && url.getPlugin() == null) {
                    if (!(frag instanceof OKGoFragment) || !((OKGoFragment)frag).isSiteHome()) {
                        KGONavigationManager.popBackHome(this);
                    }
                } else {

                    if (frag != null) {
                        OKGoFragmentMaker.processMenuClick(this, url);
                    } else {
                        KGONavigationManager.setFragment(this, url, !"external".equals(url.getURLTypeRaw()));
                    }
                }
            }
            // Analytics are attempted for every click that got past the offline check, including
            // clicks that handleKGO consumed.
            sendMenuClickOutboundRequest(view, url);
        }

        @Override
        public void runSearch(final KGOURL url) {
            // The drawer is closed before the search URL opens, so the result is not covered by
            // it.
            mDrawerLayout.closeDrawer(mNavDrawer);
            KGONavigationManager.openKGOURL(this, url);
        }

        /**
         * Answers a page's native API call by running kurogo.nativeAPICallback(id, error, data) in
         * the visible web view. For example, id 7, no error and data {"a":1} give
         * kurogo.nativeAPICallback(7, null, {"a":1}). An error becomes an object with code and,
         * when present, title and message; if building it fails, "null" is sent as the error.
         */
        public final void callJavascriptCallback(final int itemIdentifier, final JSONObject data, final KurogoError error) {

            final String dataString = (null == data) ? "null" : data.toString();
            String errorJSON = "null";
            if (null != error) {
                JSONObject errorDictionary = new JSONObject();
                try {
                    errorDictionary.put("code", error.getCode());
                    final String errorTitle = error.getTitle();
                    if (null != errorTitle) {
                        errorDictionary.put("title", errorTitle);
                    }
                    final String errorMessage = error.getDescription();
                    if (null != errorMessage) {
                        errorDictionary.put("message", errorMessage);
                    }
                    errorJSON = errorDictionary.toString();
                } catch (Exception e) {
                    Log.w(TAG, "Unable to build error json object: " + e.toString());
                }
            }
            final String arguments = "kurogo.nativeAPICallback(" + itemIdentifier + ", " + errorJSON + ", " + dataString + ")";
            final WebFragment frag = getWebFragment();
            // With no web fragment visible (e.g. the splash) there is no page to answer.
            if (null != frag) {
                frag.mWebView.evaluateJavascript(arguments, null);
            }
        }

        public final BroadcastReceiver mUpdatedContentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getExtras() == null) {
                    return;
                }
                // The broadcast carries OKPageOptions under "PageOptions" and a String array under
                // "PageContent", whose first element is read as the updated page's URL. A
                // broadcast without extras is ignored.
                final OKPageOptions pageOptions = (OKPageOptions) intent.getExtras().get("PageOptions");
                final String[] updatedContent = (String[]) intent.getExtras().get("PageContent");
                // The loader is hidden before the reload offer appears.
                showLoaderView(false);

                // Five-second duration; the reload action replaces content only if a page is
                // visible and still matches the updated URL.
                updateBar.setDuration(5000);
                updateBar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.updateScreenColor));
                updateBar.setAction(R.string.reload, new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        if (updatedContent != null && updatedContent[0] != null) {
                            final KGOURL updatedKGOURL = KGOURL.forString(updatedContent[0]);
                            if (updatedKGOURL != null) {
                                final String modifiedKGOURL = updatedKGOURL.getExternalString();
                                final WebFragment shown = ModuleActivity.this.getWebFragment();
                                final String fragmentTag = shown == null ? null : shown.getTag();
                                if (fragmentTag != null && fragmentTag.equals(modifiedKGOURL)) {
                                    OKGoInterceptor.putNewContentOnscreen(ModuleActivity.this, updatedContent, pageOptions);
                                }
                            }
                        }
                    }
                });
                updateBar.show();
            }
        };

        /**
         * The background step only posts work to the UI thread, because it reads toolbar tags and
         * starts the login request there. params must be the ModuleActivity[] passed to execute,
         * whose varargs array is then exactly that array, with the activity at index 0. Both the
         * no-argument and URL constructors use the token; the boolean constructor lets the caller
         * choose.
         */
        public static class LoginAPITask extends AsyncTask {
            final boolean useToken;
            String loginURL;

            public LoginAPITask() {
                this.useToken = true;
            }

            public LoginAPITask(final boolean useToken) {
                this.useToken = useToken;
            }

            public LoginAPITask(final String url) {
                this.useToken = true;
                this.loginURL = url;
            }

            @Override
            protected Object doInBackground(final Object[] params) {

                final ModuleActivity[] parameters = (ModuleActivity[]) params;
                if (null != parameters) {
                    final ModuleActivity activity = parameters[0];
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Without a URL from the constructor, the pending login URL stored in
                            // the toolbar tag is used, which is how runAPITask passes it.
                            if (null == loginURL) {
                                loginURL = (String) activity.getToolbar().getTag(R.id.content_frame);
                            }
                            KGOURL kurl = KGOURL.forString(loginURL);
                            if (null != kurl) {
                                activity.mLoginExtras = LoginUtils.parseExtras(kurl.getAbsoluteString());
                            }
                            // mLoginExtras is only assigned when the URL parses; with no extras
                            // there is no authority to take a token for.
                            if (useToken && null != activity.mLoginExtras) {

                                // The stored authority token is decrypted with the service
                                // matching the platform level. API 23 and later use
                                // EncryptServiceV23, and older levels use EncryptService with the
                                // activity as context. The result is put under
                                // "_kgologin_return_api".
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    activity.mLoginExtras.putString("_kgologin_return_api",
                                            EncryptServiceV23.decryptToken(activity.mLoginExtras.getString("_kgologin_authority")));
                                } else {
                                    activity.mLoginExtras.putString("_kgologin_return_api",
                                            EncryptService.decryptToken(activity,activity.mLoginExtras.getString("_kgologin_authority")));
                                }
                            }
                            // No request is sent for a finishing activity, but the pending tag and
                            // extras are still cleared below, so a stale login is never retried.
                            if (!activity.isFinishing()) {

                                Bundle returnExtras = activity.mLoginExtras;
                                SharedPreferences pref = AppConfig.getGlobalPreferences();
                                new OKLoginRequest(activity, returnExtras, pref).send();
                            }
                            activity.mToolbar.setTag(R.id.content_frame, null);
                            activity.mLoginExtras = null;
                        }
                    });
                }
                return null;
            }
        }

        /**
         * Uses the decrypted token by default.
         */
        public final void runAPITask(final String loginURL) {
            runAPITask(loginURL, true);
        }

        public final void runAPITask(final String url, boolean useToken) {
            // The URL is passed through the toolbar tag rather than the task, because the task is
            // built without a URL and reads the tag.
            mToolbar.setTag(R.id.content_frame, url);
            new LoginAPITask(useToken).execute(new ModuleActivity[]{this});
        }


        public final void addDialog(final AlertDialog dialog) {
            this.dialogs.add(dialog);
        }

        public final void dismissAllDialogs() {
            for (AlertDialog d : this.dialogs) {
                if (null != d) {
                    d.dismiss();
                }
            }
            this.dialogs.clear();
        }

        /**
         * Ignored when the app is not active; the work runs on the UI thread. A missing or
         * unparsable parameter shows the generic error toast. In every case, authApiForceNetwork
         * is then called with the parameter as given.
         */
        @Override
        public final void handleErrorReturnToAppHome(final String openKGOParameter, final boolean returnAppHome) {
            if (!KurogoApplication.appIsActive()) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean validParameter = false;
                    if (!TextUtils.isEmpty(openKGOParameter)) {
                        KGOURL kgourl = KGOURL.forString(openKGOParameter);

                        if (kgourl != null) {
                            validParameter = true;
                        }
                    }
                    if (!validParameter) {
                        Toast.makeText(ModuleActivity.this, R.string.generic_error_description, Toast.LENGTH_SHORT).show();
                    }
                    OKGoFragmentMaker.authApiForceNetwork(ModuleActivity.this, openKGOParameter);
                }
            });
        }
    }
