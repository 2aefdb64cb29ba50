/*
 * Routes navigation inside a fragment-based module activity. For each KGOURL it decides whether
 * the URL is handled outside the web fragments (site or app switch, contact, native app, intent,
 * external browser, plugin activity, login) or is shown as a new OKGoFragment. It also rebuilds
 * back navigation from the fragment back stack, whose entries are named by a URL's external
 * string. Four volatile static flags carry state between calls: a custom-parent pop, a back press,
 * a login redirect and a return from login. Most forward paths run handleKGO first, then show the
 * loader through setupScreenChange, then build the fragment; back paths go through backToParent,
 * popBackStack or popBackHome, which ends at the site home URL.
 */
package welbemex.kurogo.navigation.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.KGOCallbacksSuperActivity;
import welbemex.kurogo.activity.LoginActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.TabLoginActivity;
import welbemex.kurogo.api.OKHelloTask;
import welbemex.kurogo.api.OKRegister;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.Constants;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.fragment.FingerprintDialog;
import welbemex.kurogo.fragment.OKGoFragment;
import welbemex.kurogo.fragment.OKLoginFragment;
import welbemex.kurogo.fragment.OptOutDialog;
import welbemex.kurogo.fragment.SplashFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.plugin.AndroidComponentPlugin;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.utils.DialogUtils;
import welbemex.kurogo.utils.DroidUtils;
import welbemex.kurogo.utils.LoginUtils;
import welbemex.kurogo.utils.UrlUtils;

/**
 * Every member is static, so all activities in the process share the same flags; fragment work
 * always goes through the ModuleActivity or AppCompatActivity passed in.
 */
public class KGONavigationManager {
    public static final String TAG = "KGONavigationManager";

    /**
     * Set to true only by backToParent when it pops to a custom parent URL, and reset only by
     * clearCustomParentPopTriggered, so it stays true until that is called; volatile makes a write
     * on one thread visible to reads on another.
     */
    private static volatile boolean bCustomParentPopTriggered = false;
    /**
     * Read only by setFragment, where true skips the loader normally shown by setupScreenChange;
     * it is written only through setIsBackPress.
     */
    private static volatile boolean bIsBackPressed = false;
    /**
     * True while a login redirect is pending: redirectToLogin sets it, and it is reset by
     * openKGOURL(AppCompatActivity, String), openKGOURLLoginFail, loginCancelResult,
     * checkSiteFallback, the no-tabs branch of redirectToLogin and clearLoginRedirect.
     */
    private static volatile boolean bIsLoginRedirect = false;
    /**
     * No method in this class reads or writes it except through the accessor pair below.
     */
    private static volatile boolean bIsReturningFromLogin = false;

    public static void clearCustomParentPopTriggered() {
        KGONavigationManager.bCustomParentPopTriggered = false;
    }
    public static boolean getCustomParentPopTriggered() {
        return bCustomParentPopTriggered;
    }

    public static void setIsBackPress(boolean isBackPress) {
        KGONavigationManager.bIsBackPressed = isBackPress;
    }

    public static boolean getIsBackPress() {
        return bIsBackPressed;
    }

    public static void clearLoginRedirect() {
        bIsLoginRedirect = false;
    }
    public static boolean getIsLoginRedirect() {
        return bIsLoginRedirect;
    }

    public static void setIsReturningFromLogin(boolean isReturningFlag) {
        bIsReturningFromLogin = isReturningFlag;
    }
    public static boolean getIsReturningFromLogin() {
        return bIsReturningFromLogin;
    }

    /**
     * Returns at once when the app is not in the foreground. Otherwise handleKGO gets the first
     * chance at the URL; if the URL names a custom web parent already on the back stack, the stack
     * is popped back to that parent and the method stops there. Every other case builds a new
     * fragment through OKGoFragmentMaker.fromKGO.
     */
    public static void openKGOURL(ModuleActivity context, KGOURL kgourl) {
        if(!KurogoApplication.appIsActive()) {
            Log.e(TAG, "App is not in the foreground");
            return;
        }

        if(kgourl == null) {
            // setFragment swaps a null URL for the site home URL and, with true, always shows the
            // screen-change loader.
            setFragment(context, kgourl, true);
            return;
        }

        if (handleKGO(context, kgourl)) {
            return;
        }

        FragmentManager fragmentManager = context.getSupportFragmentManager();
        WebFragment webfrag = context.getWebFragment();

        String parent = kgourl.getNavigationParent();
        // The keywords none, module, site and current are handled as parents by backToParent; any
        // other non-empty value is taken as an encoded URL of a parent page.
        if (!TextUtils.isEmpty(parent) && !parent.equals("none")
                        && !parent.equals("module")
                        && !parent.equals("site")
                        && !parent.equals("current")) {
            // The parent is percent-decoded before parsing; for example a parent of a%2Fb becomes
            // a/b.
            KGOURL parentURL = KGOURL.forString(Uri.decode(parent));
            if (parentURL != null) {
                if (parentURL.isType("web")
                    && (webfrag instanceof OKGoFragment)) {
                    // Back stack entries are named with a URL's external string, so the parent is
                    // first looked up by that string; popping with flag 0 removes only the entries
                    // above the named one and keeps the parent itself showing.
                    if (fragmentManager.findFragmentByTag(parentURL.getExternalString()) != null) {
                        if (fragmentManager.popBackStackImmediate(parentURL.getExternalString(), 0)) {
                            // The pop only counts as done when a web fragment is present
                            // afterwards; if not, a warning is logged and the new fragment is
                            // built below.
                            if (context.getWebFragment() != null) {
                                return;
                            }
                            Log.w(TAG, "bad nav to custom parent: " + parentURL.getExternalString());
                        }
                    }
                }
            }
        }

        // Reached when the URL was not handled, has no custom parent, or its parent could not be
        // found or popped to.
        OKGoFragmentMaker.fromKGO(context, kgourl);
    }

    /**
     * Starts a fresh ModuleActivity for the URL with the task-clearing flags added by
     * startActivity, clears the login-redirect flag and finishes the calling activity.
     */
    public static void openKGOURL(AppCompatActivity context, String url) {
        startActivity(context, ModuleActivity.newInstance(context, url), 0);
        bIsLoginRedirect = false;
        context.finish();
    }

    /**
     * Works like openKGOURL(AppCompatActivity, String) for a failed login, but adds the
     * LoginActivity.TAG extra set to true when the calling intent has extras and none of them is
     * _kgologin_from_url; with no extras at all the extra is not added.
     */
    public static void openKGOURLLoginFail(AppCompatActivity context, String url) {
        Intent intent = ModuleActivity.newInstance(context, url);
        Bundle b = context.getIntent().getExtras();
        if (b != null && !b.containsKey("_kgologin_from_url")) {
            intent.putExtra(LoginActivity.TAG, "true");
        }

        startActivity(context, intent, 0);
        bIsLoginRedirect = false;
        context.finish();
    }

    // Call this for forward-navigation to a url (i.e. clicking a link on a native module)
    public static void navigateToUrl(ModuleActivity context, KGOURL kgourl) {
        // Unlike openKGOURL there is no foreground check and no handleKGO call here; setFragment
        // runs handleKGO later on the same URL.
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        WebFragment webfrag = context.getWebFragment();

        String parent = kgourl.getNavigationParent();
        if (parent != null && !parent.equals("none")
                        && !parent.equals("module")
                        && !parent.equals("site")
                        && !parent.equals("current")) {
            KGOURL parentURL = KGOURL.forString(Uri.decode(parent));
            if (parentURL != null) {
                if (parentURL.isType("web")
                        && (webfrag instanceof OKGoFragment)) {
                    if (fragmentManager.findFragmentByTag(parentURL.getExternalString()) != null) {
                        if (fragmentManager.popBackStackImmediate(parentURL.getExternalString(), 0)) {
                            if (context.getWebFragment() != null) {
                                return;
                            }
                            Log.w(TAG, "bad nav to custom parent: " + parentURL.getExternalString());
                        }
                    }
                }
            }
            // Any parent other than the four keywords ends here with a forced loader, unless the
            // pop back to a matching web parent above succeeded.
            setFragment(context, kgourl, true);
            return;
        }
        // Without a custom parent the loader is forced for every typed URL except type external;
        // with type external or no type, forceScreenChange is false, so setFragment shows the
        // loader only when the URL is not an internal_page.
        boolean screenChange = false;
        if (kgourl.mURLType != null) {
            screenChange = !kgourl.mURLType.equals("external");
        }
        setFragment(context, kgourl, screenChange);
    }


    /**
     * Opens another app named by the _kgourl_nativeappreference param, returning false when that
     * param is empty. DroidUtils.openInstalledApp is tried first, then an ACTION_VIEW intent on
     * the URL's external URI. Any exception is logged and yields false, so the caller continues
     * with its own handling: openExternalType opens the browser and handleKGO's callers build a
     * fragment.
     */
    private static boolean openNativeType(ModuleActivity context, KGOURL kgourl) {
        Log.w(TAG, "open native type");
        try {
            String appRef = kgourl.getParam("_kgourl_nativeappreference");
            Uri uri = kgourl.mExternalURL;
            if (TextUtils.isEmpty(appRef)) {
                Log.w(TAG, "bad native app reference parameter");
                return false;
            }

            if (DroidUtils.openInstalledApp(context, appRef)) {
                return true;
            }

            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                return true;
            }

        } catch (Exception e) {
            Log.d(TAG, "Exception in openNativeType: " + e.toString());
        }

        return false;
    }

    /**
     * Clears the stored app config and sends an unregister request before switching; the splash
     * fragment is shown only when the current app was updated from the URL. The cast requires a
     * ModuleActivity, which handleKGO, its caller here, passes.
     */
    public static void navigateToNewApp(final AppCompatActivity ctx, final KGOURL kgourl) {
        AppConfig.clearAppConfig();

        OKRegister register = new OKRegister(ctx, "unregister");
        register.makeRequest();

        if (KurogoSite.updateCurrentAppWithKGOURL(kgourl)) {
            showSplash((ModuleActivity) ctx);
        }
    }

    /**
     * Switches site from the URL. On success the UI work is posted to the UI thread: a non-module
     * activity is replaced by a new ModuleActivity, a home-path URL shows the splash, and any
     * other URL pops the back stack and opens the URL without its query. On failure an alert is
     * shown instead.
     */
    public static void navigateToNewSite(final AppCompatActivity ctx, final KGOURL kgourl) {
        // Captured before the update so the posted step can tell whether the site id actually
        // changed; a hello task is built only then.
        final String previousSite = KurogoSite.getCurrentSiteId();
        if (KurogoSite.updateCurrentSiteWithKGOURL(kgourl)) {
            ctx.runOnUiThread(new Runnable() {
                public void run() {
                    if (!(ctx instanceof ModuleActivity)) {
                        startActivity(ctx, ModuleActivity.newInstance(ctx, kgourl), 0);
                        ctx.finish();
                        return;
                    }
                    OKHelloTask helloTask = null;
                    if (!previousSite.equals(KurogoSite.getCurrentSiteId())) {
                        Log.d(TAG, "Site changed from '" + previousSite + "' to '"
                                + KurogoSite.getCurrentSiteId());
                        helloTask = new OKHelloTask(ctx);
                    }

                    // Home-path URLs show the splash and never execute the hello task created
                    // above.
                    if (KurogoSite.homePathCheck(kgourl.getExternalString())) {
                        showSplash((ModuleActivity) ctx);
                        ((ModuleActivity) ctx).hideShowActionBar();
                    } else {
                        if (helloTask != null) {
                            // The hello request is told not to redirect home, since this branch
                            // opens the given URL itself.
                            helloTask.hello.shouldRedirectToHome = false;
                            helloTask.execute();
                        }

                        FragmentManager fragmentManager = ctx.getSupportFragmentManager();
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            // Pops inclusively back to the entry with id 0 before the new site's
                            // page is opened.
                            fragmentManager.popBackStackImmediate(0,
                                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                        // Get the KGO URL without any query params.
                        KGOURL urlWithoutQuery = KGOURL.forString(
                                UrlUtils.urlStringWithoutQuery(kgourl.getExternalString()));
                        // When the stripped string does not parse, nothing is opened after the
                        // stack has been popped.
                        if (urlWithoutQuery != null) {
                            navigateToUrl((ModuleActivity) ctx, urlWithoutQuery);
                        }
                    }
                }
            });
        } else {
            // Shown when the site could not be updated from the URL; nothing else changes.
            Resources res = ctx.getResources();
            DialogUtils.showAlertWithNoOptions(ctx,
                    res.getString(R.string.error_site_switch_failed),
                    res.getString(R.string.error_site_switch_failed_description));
        }
    }

    /**
     * Decides how an external-type URL opens, reading _kgourl_nativebrowser first. external_app
     * tries the native app and otherwise opens the URL through DroidUtils.openURL;
     * external_embedded constructs a ChromeTabHelper with the URL; internal and internal_page
     * return false so the URL becomes an in-app fragment. Any other value, or no param, falls to
     * the check below.
     */
    private static boolean openExternalType(ModuleActivity context, KGOURL kgourl) {

        if (kgourl.hasParam("_kgourl_nativebrowser")) {
            String nativeBrowserParam = kgourl.getParam("_kgourl_nativebrowser");
            switch (nativeBrowserParam) {
                case "external_app":
                    if (kgourl.hasParam("_kgourl_nativeappreference")) {
                        if (openNativeType(context, kgourl)) {
                            return true;
                        }
                    }
                    DroidUtils.openURL(context, kgourl.getExternalString());
                    return true;
                case "external_embedded":
                    new ChromeTabHelper(context, kgourl.getExternalString());
                    return true;
                case "internal":
                    return false;
                case "internal_page":
                    return false;
                default:
                    break;
            }
        }

        // Comparing against the literal keeps a null param value from throwing; either this flag
        // or a path that UrlUtils counts as external sends the URL to the browser.
        if ("1".equals(kgourl.getParam("_kgourl_externalbrowser"))
                || UrlUtils.isExternalType(kgourl.getPath())) {
            DroidUtils.openURL(context, kgourl.getExternalString());
            return true;
        }
        return false;
    }


    // returns true if we handled this KGO URL
    public static boolean handleKGO(ModuleActivity context, KGOURL kgo) {

        // Checks run in a fixed order and the first match wins: site or app switch, contact,
        // native, login, then intent, external type and plugin. A site-switch URL whose type is
        // neither app nor site returns false, and a login URL that matches neither login case
        // below falls through to the second chain. A false result tells callers to show the URL as
        // an in-app fragment.
        if (kgo.isSiteSwitchURL()) {
            if(kgo.mURLType != null && kgo.mURLType.equals("app")) {
                Log.d(TAG, "App switch, URL: " + kgo.getExternalString());
                navigateToNewApp(context, kgo);
            } else if(kgo.mURLType != null && kgo.mURLType.equals("site")) {
                Log.d(TAG, "Site switch, URL: " + kgo.getExternalString());
                navigateToNewSite(context, kgo);
            } else {
                return false;
            }
            return true;
        } else if (kgo.isContactUrl()) {
            DroidUtils.openURL(context, kgo.getExternalString());
            return true;
        } else if (kgo.isNativeUrl()) {
            return openNativeType(context, kgo);
        } else if (kgo.isLoginUrl()) {
            // URLs starting with Constants.PLAIN_URL_NO_TABS go straight to the login fragment's
            // server callback with the absolute URL.
            if (kgo.getOriginalString().startsWith(Constants.PLAIN_URL_NO_TABS)) {
                OKLoginFragment.serverCallback(context, kgo.getAbsoluteString());
                return true;
            }
            // Auth API login URLs start the login flow, which may show a fingerprint dialog, a
            // device-credential prompt, a login fragment or a TabLoginActivity.
            if (LoginUtils.isAuthAPI((kgo))) {
                makeLoginAPICall(context, kgo);
                return true;
            }
        }

        if (kgo.isIntentUrl()) {
            DroidUtils.openIntentUrl(context, kgo.getAbsoluteString());
            return true;
        } else if (kgo.isExternalTypeUrl()) {
            return openExternalType(context, kgo);
        } else if (kgo.isPluginUrl()) {
            // A plugin URL without a plugin returns false and is shown as a fragment.
            AndroidComponentPlugin plugin = kgo.getPlugin();
            if (plugin == null) {
                return false;
            }

            final Intent intent = new Intent(context, plugin.mComponentClass);

            // The cast requires the plugin to be an ActivityPlugin; any other
            // AndroidComponentPlugin subtype throws ClassCastException here.
            ActivityPlugin activityPlugin = (ActivityPlugin) plugin;
            if (activityPlugin.mExtras != null) {
                intent.putExtras(activityPlugin.mExtras);
            }

            // startActivity adds the clear-top and clear-task flags; request code 45 is non-zero,
            // so the result comes back through the activity's onActivityResult.
            startActivity(context, intent, 45);
            Log.d(TAG, "called start activity: " + plugin.mName);
            return true;
        }

        return false;
    }

    /**
     * Returns true only on Lollipop or later and only when KeyguardManager reports the keyguard as
     * secure; earlier versions always give false.
     */
    public static boolean encryptionCheck(Context ctx) {
        // secure device check; encrypted check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager keyguardManager =
                    (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguardManager.isKeyguardSecure();
        }
        return false;
    }

    /**
     * Every intent started here gets FLAG_ACTIVITY_CLEAR_TOP and FLAG_ACTIVITY_CLEAR_TASK, and
     * setFlags replaces any flags the intent already had. Request code 0 means a plain start with
     * no result; any other code uses startActivityForResult.
     */
    public static void startActivity(AppCompatActivity context, Intent intent, int requestCode) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (requestCode == 0) {
            context.startActivity(intent);
        } else {
            context.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Runs on the UI thread. A visible fragment is paused and the activity's bottom loader is
     * shown; a null or hidden fragment only gets the action bar title cleared.
     */
    private static void setupScreenChange(final WebFragment frag, final ModuleActivity ctx) {
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                Log.w(TAG, "screen change shows loader");
                if (frag != null) {
                    if (frag.isVisible()) {
                        frag.onPause();
                        ctx.showBottomLoader();
                    }
                }
                if (ctx.getSupportActionBar() != null) {
                    ctx.getSupportActionBar().setTitle("");
                }
            }
        });
    }

    /**
     * Callers reach this only when global preferences hold the opt-out key for the login
     * authority. A login request prefers the fingerprint dialog, then the device-credential
     * prompt; any other URL goes straight to defaultLoginCall.
     */
    private static void handleTokenLogin(final ModuleActivity context, KGOURL kgourl) {
        WebFragment webFrag = context.getWebFragment();
        if (webFrag != null) {
            setupScreenChange(webFrag, context);
        }

        if (LoginUtils.isLoginRequest(kgourl)) {
            if (FingerprintDialog.gotFingerprint(context)) {
                // The referer is added before the absolute string is read, so the dialog's URL
                // carries it.
                kgourl.addParam("_kgologin_referer_url", LoginUtils.getReferParam(context, kgourl));

                DialogFragment dialogFrag = FingerprintDialog.newInstance(kgourl.getAbsoluteString());
                dialogFrag.show(context.getSupportFragmentManager(), LoginActivity.TAG);
                return;
            }

            String absolute = kgourl.getAbsoluteString();
            KeyguardManager keyguardManager =
                    (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // The absolute URL is stored as a tag on the toolbar, so the credential result can
            // resume the login. When no credential prompt is available, the normal login runs at
            // once, on the login page with the password (not this token check again).
            if (keyguardManager != null) {
                Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(
                        context.getString(R.string.opt_title),
                        context.getString(R.string.confirm_credential_msg));
                context.getToolbar().setTag(R.id.content_frame, absolute);
                setupScreenChange(context.getWebFragment(), context);
                if (intent != null) {
                    // Request code 21 returns the credential result to the activity's
                    // onActivityResult, which can read the absolute URL from the toolbar tag set
                    // above.
                    context.startActivityForResult(intent, 21);
                } else if (LoginUtils.isLoginFragment(kgourl)) {
                    setLoginFragmentUsePassword(context, KGOURL.forString(absolute));
                } else {
                    defaultLoginCall(context, KGOURL.forString(absolute));
                }
            }
            // When keyguardManager is null nothing further is started for a login request.
            return;
        }

        defaultLoginCall(context, kgourl);
    }

    /**
     * Shows the loader first. The token path is taken only for a login request whose
     * _kgologin_authority has an OptOutDialog key in global preferences; every other URL goes to
     * defaultLoginCall.
     */
    public static void makeLoginAPICall(final ModuleActivity context, KGOURL kgourl) {
        setupScreenChange(context.getWebFragment(), context);
        SharedPreferences globalPrefs = AppConfig.getGlobalPreferences();

        if (LoginUtils.isLoginRequest(kgourl)
                && globalPrefs.contains(OptOutDialog.getPreferenceKey(kgourl.getParam("_kgologin_authority")))) {
            handleTokenLogin(context, kgourl);
            return;
        }

        defaultLoginCall(context, kgourl);
    }

    /**
     * Shows login either as an in-app fragment, when LoginUtils.isLoginFragment says so, or as a
     * TabLoginActivity started for result with its LOGIN_REQUEST_CODE, which also clears the task
     * through startActivity.
     */
    private static void defaultLoginCall(final ModuleActivity context, final KGOURL kgoURL) {
        if(LoginUtils.isLoginFragment(kgoURL)) {
            setLoginFragment(context, kgoURL);
        } else {
            startActivity(context, TabLoginActivity.newInstance(context, kgoURL), TabLoginActivity.LOGIN_REQUEST_CODE);
        }

    }

    /**
     * Uses the application's current activity, since no activity is passed in, and drops the
     * request while the app is not active. After setting the redirect flag it either calls the
     * no-tabs server callback directly, clearing the flag at once, or posts the login work to the
     * UI thread.
     */
    public static void redirectToLogin(final KGOURL kgourl) {
        if(!KurogoApplication.appIsActive()) {
            Log.w(TAG, "cannot process redirect to login, app is not in focus");
            return;
        }

        bIsLoginRedirect = true;
        final AppCompatActivity activity = KurogoApplication.getApplication().sCurrentActivity;
        if (kgourl.getOriginalString().startsWith(Constants.PLAIN_URL_NO_TABS)
            && activity instanceof ModuleActivity) {
            OKLoginFragment.serverCallback((ModuleActivity)activity, kgourl.getAbsoluteString());
            bIsLoginRedirect = false;
            return;
        }
        // A module activity runs the login in place; any other activity is replaced through
        // openKGOURL, which finishes it.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (activity instanceof ModuleActivity) {
                    makeLoginAPICall((ModuleActivity) activity, kgourl);
                } else {
                    Log.w(TAG, "login creates new Module Activity");
                    openKGOURL(activity, kgourl.getAbsoluteString());
                    // clearLoginRedirect clears the flag once the new activity has been started.
                    clearLoginRedirect();
                }
            }
        });
    }

    /**
     * Applies the same opt-out test as makeLoginAPICall. When reached from makeLoginAPICall
     * through defaultLoginCall, the test has already failed, so the password login is used and
     * setupScreenChange runs a second time.
     */
    private static void setLoginFragment(final ModuleActivity context, KGOURL kgourl) {
        setupScreenChange(context.getWebFragment(), context);

        SharedPreferences globalPrefs = AppConfig.getGlobalPreferences();

        if (LoginUtils.isLoginRequest(kgourl) && globalPrefs.contains(OptOutDialog.getPreferenceKey(kgourl.getParam("_kgologin_authority")))) {
            handleTokenLogin(context, kgourl);
        } else {
            setLoginFragmentUsePassword(context, kgourl);
        }
    }

    /**
     * On the UI thread, replaces the content frame with an OKLoginFragment for the URL from
     * LoginUtils.makeLoginUrl. The fragment is tagged with the absolute URL but the back stack
     * entry is named with the external string, the name getIdForFragmentInBackstack compares
     * against. A null login URL leaves the screen as it is.
     */
    public static void setLoginFragmentUsePassword(final ModuleActivity ctx, final KGOURL kgourl) {
        final FragmentManager mgr = ctx.getSupportFragmentManager();
        ctx.runOnUiThread(new Runnable() {
            public void run() {
                String loginURL = LoginUtils.makeLoginUrl(ctx, kgourl);
                if (loginURL != null) {
                    FragmentTransaction trans = mgr.beginTransaction();

                    trans.replace(R.id.content_frame, OKLoginFragment.newInstance(loginURL), kgourl.getAbsoluteString());
                    // commitAllowingStateLoss lets the commit run even after the activity saved
                    // its state instead of throwing; executePendingTransactions applies it at once
                    // so the action bar is shown over the new fragment.
                    trans.addToBackStack(kgourl.getExternalString()).commitAllowingStateLoss();
                    mgr.executePendingTransactions();

                    if (ctx.getSupportActionBar() != null) {
                        ctx.getSupportActionBar().show();
                    }
                }
            }
        });
    }

    /**
     * Picks where to return after a cancelled login. A navigation parent of current, none or
     * module yields null; site yields the site home URL; any other parent is decoded as UTF-8 and
     * parsed, for example a%2Fb becomes a/b. With no parent, the decoded _kgologin_referer_url
     * param is used when present, else null.
     */
    public static KGOURL getLoginBackUrl(KGOURL kgoURL) {
        KGOURL backURL = null;
        if (!TextUtils.isEmpty(kgoURL.getNavigationParent())) {
            String parentURL = kgoURL.getNavigationParent();
            if (parentURL.equals("current")
                    || parentURL.equals("none")
                    || parentURL.equals("module")) {
            } else {
                if (parentURL.equals("site")) {
                    backURL = KGOURL.forString(KurogoSite.getHomeUrl());
                } else {
                    try {
                        // URLDecoder also turns a plus sign into a space, unlike the Uri.decode
                        // used for parents in openKGOURL.
                        String s = URLDecoder.decode(kgoURL.getNavigationParent(), "utf-8");
                        backURL = KGOURL.forString(s);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Log.e(TAG, "error with Nav parent decoding for Auth API " + e.getMessage());
                    }
                }
            }
        } else {
            if (kgoURL.hasParam("_kgologin_referer_url")) {
                backURL = KGOURL.forString(LoginUtils.decodeUrl(kgoURL, "_kgologin_referer_url"));
            }
        }
        return backURL;
    }

    /**
     * Runs after a login is cancelled. With a back URL it pops to it, but only when the focused
     * fragment is an OKLoginFragment attached to a ModuleActivity. Without one, the site's
     * auth-fail URL opens in a new activity, but only when the URL's _kgologin_authority equals
     * the site's authority id.
     */
    public static void loginCancelResult(final ModuleActivity context, final KGOURL kgoURL) {
        KGOURL backURL = getLoginBackUrl(kgoURL);
        String authority = kgoURL.getParam("_kgologin_authority");

        WebFragment currentFocusedWebFrag = context.getWebFragment();

        if(backURL != null) {
            Log.d(TAG, "Returning back to URL: " + backURL.getAbsoluteString());
            if (currentFocusedWebFrag instanceof OKLoginFragment
                    && currentFocusedWebFrag.getActivity() instanceof ModuleActivity) {
                popBackStack(context, backURL);
            }
        } else {
            if (KurogoSite.getAuthorityID() != null) {
                if (KurogoSite.getAuthorityID().equals(authority)
                        && KurogoSite.getAuthFailURL() != null) {
                    openKGOURLLoginFail(context, KurogoSite.getAuthFailURL());
                }
            }
        }
        // Cleared on every path, whether or not anything was opened above.
        context.getToolbar().setTag(R.id.loginLoader, null);
        bIsLoginRedirect = false;
    }

    /**
     * Opens the site's auth-fail URL as a fragment in the current activity and returns true.
     * Returns false when no such URL is set or it does not parse, leaving the loader tag and
     * redirect flag untouched.
     */
    public static boolean checkSiteFallback(ModuleActivity ctx) {
        if (KurogoSite.getAuthFailURL() != null) {
            KGOURL failURL = KGOURL.forString(KurogoSite.getAuthFailURL());
            if (failURL == null) {
                return false;
            }
            OKGoFragmentMaker.fromKGO(ctx, failURL);
            ctx.getToolbar().setTag(R.id.loginLoader, null);
            bIsLoginRedirect = false;
            return true;
        }
        return false;
    }

    /**
     * Pops every entry above the one with id 0, then builds the site home fragment.
     */
    public static void popBackHome(ModuleActivity context) {
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStackImmediate(0, 0);
        }
        if (KurogoSite.getNavigationMenuData() != null) {
            // parseBoolean gives false for null or any text other than true in any letter case, so
            // a missing flag hides the bar whenever navigation menu data exists.
            if (!Boolean.parseBoolean(KurogoSite.getSiteHomeHasNavigation()) && context.getSupportActionBar() != null) {
                context.getSupportActionBar().hide();
            }
        }

        Log.d(TAG, "Home URL: " + KurogoSite.getHomeUrl());
        OKGoFragmentMaker.fromString(context, KurogoSite.getHomeUrl());
    }

    /**
     * Handles the module parent: finds the home URL of the current OKGoFragment's navigation
     * group, pops to it when a fragment tagged with its external string exists, and otherwise
     * opens it fresh. Without an OKGoFragment or a group home it goes to site home, but only while
     * the app is active.
     */
    private static void goToNavGroupHome(ModuleActivity context) {
        WebFragment currentFrag = context.getWebFragment();
        if (!(currentFrag instanceof OKGoFragment)) {
            Log.w(TAG, "nav group home not found");
            if (KurogoApplication.appIsActive()) {
                KGONavigationManager.popBackHome(context);
            }
            return;
        }

        KGOURL kgourl = KGONavigationManager.groupHomePageUrl((OKGoFragment) currentFrag);
        if (kgourl != null) {
            FragmentManager fragmentManager = context.getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag(kgourl.getExternalString()) != null) {
                KGONavigationManager.popBackStack(context, kgourl);
                Log.d(TAG, "popping to navgroup parent " + kgourl.getExternalString());
                return;
            }

            KGONavigationManager.openKGOURL(context, kgourl);
            return;
        }

        if (KurogoApplication.appIsActive()) {
            KGONavigationManager.popBackHome(context);
        }
        Log.w(TAG, "nav group parent not found");
    }

    /**
     * Null when the fragment has no page options or an empty navigation group.
     */
    public static KGOURL groupHomePageUrl(OKGoFragment frag) {
        if (frag.mPageOptions != null
                && !TextUtils.isEmpty(frag.mPageOptions.mNavigationGroup)) {
            return KurogoSite.getHomeURLForNavigationGroup(frag.mPageOptions.mNavigationGroup);
        }
        return null;
    }

    /**
     * With an empty back stack there is nothing to pop, so it goes to site home and returns true
     * to stop the caller.
     */
    private static boolean checkBack(ModuleActivity context, FragmentManager fragmentManager) {
        if (fragmentManager.getBackStackEntryCount() <= 0) {
            KGONavigationManager.popBackHome(context);
            return true;
        }
        return false;
    }

    /**
     * Performs a plain back step, trying in order: reloading the current OKGoFragment in place,
     * popping one entry, popping by the top entry's name, following the fragment's refer URL, and
     * finally site home.
     */
    public static void popBackStack(ModuleActivity context) {
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        if (checkBack(context, fragmentManager)) {
            return;
        }

        WebFragment currentFrag = context.getWebFragment();
        int numStartingTabs = fragmentManager.getBackStackEntryCount();
        // The first back press on a fragment whose last URL differs from its original reloads it
        // with reloadPage(null) and sets alreadyNavigatedBack, so the next press pops instead.
        // Example: original /a redirected to /b; the first back press reloads, the second pops.
        if (currentFrag != null && currentFrag instanceof OKGoFragment
                && getFragmentOriginalURLMatchesLastAccessedURL(currentFrag) == false
                && ((OKGoFragment)currentFrag).alreadyNavigatedBack == false) {
            OKGoFragment okgofrag = (OKGoFragment) currentFrag;
            if (okgofrag != null) {
                okgofrag.setLastNavigationParent(null);
                Log.d(TAG, "Setting alreadyNavigatedBack to true for fragment tag: " + currentFrag.getTag());
                okgofrag.alreadyNavigatedBack = true;
                currentFrag.reloadPage(null);
                return;
            }
        }

        // After a successful pop, an OKGoFragment with a last accessed URL reloads that URL;
        // without one it reloads with null and is marked as already navigated back.
        if (fragmentManager.popBackStackImmediate()) {
            currentFrag = context.getWebFragment();
            if (currentFrag != null) {
                if (currentFrag instanceof OKGoFragment) {
                    OKGoFragment okgofrag = (OKGoFragment) currentFrag;
                    String lastAccessedUrl = okgofrag.lastAccessedURL;
                    okgofrag.setLastNavigationParent(null);
                    if (lastAccessedUrl != null) {
                        Log.d(TAG, "Redirecting to last URL accessed: " + lastAccessedUrl + " | Navigation parent: " + okgofrag.lastNavigationParent);
                        KGOURL kgourl = KGOURL.forString(lastAccessedUrl);
                        currentFrag.reloadPage(kgourl);
                        return;
                    } else {
                        Log.d(TAG, "Setting alreadyNavigatedBack to true for fragment tag: " + currentFrag.getTag());
                        okgofrag.alreadyNavigatedBack = true;
                        currentFrag.reloadPage(null);
                        return;
                    }
                } else {
                    // A non-OKGo fragment is reloaded only when the stack shrank compared with the
                    // count taken before the pop.
                    if (fragmentManager.getBackStackEntryCount() < numStartingTabs) {
                        currentFrag.reloadPage(null);
                        return;
                    }
                }
            }
        }
        // Reached when the pop failed, left no web fragment, or left a non-OKGo fragment without a
        // smaller stack. If popping by the top entry's own name fails, that name is loaded as a
        // new fragment.
        int entryCount = fragmentManager.getBackStackEntryCount();
        if (entryCount > 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(entryCount - 1);
            if (!fragmentManager.popBackStackImmediate(entry.getName(), 0)) {
                OKGoFragmentMaker.fromString(context, entry.getName());
                return;
            }
            currentFrag = context.getWebFragment();
            if (currentFrag != null) {
                if (fragmentManager.getBackStackEntryCount() < entryCount) {
                    currentFrag.reloadPage(null);
                    return;
                }
            }

        } else {
            // With no entries left, the current fragment's refer URL is tried: a fragment tagged
            // with it is popped to and reloaded when the stack shrank, otherwise the refer URL is
            // opened as a new fragment.
            currentFrag = context.getWebFragment();
            // check refer URL
            if (currentFrag != null && !TextUtils.isEmpty(currentFrag.mReferUrl)) {
                KGOURL referKurl = KGOURL.forString(currentFrag.mReferUrl);
                if (referKurl != null && fragmentManager.findFragmentByTag(referKurl.getExternalString()) != null) {
                    if (fragmentManager.popBackStackImmediate(referKurl.getExternalString(), 0)) {
                        currentFrag = context.getWebFragment();
                        if (currentFrag != null) {
                            if (fragmentManager.getBackStackEntryCount() < entryCount) {
                                currentFrag.reloadPage(null);
                                return;
                            }
                        }
                    }
                    OKGoFragmentMaker.fromKGO(context, referKurl);
                    return;
                }

            } else {
                // Logged only when there is no refer URL; a refer URL with no matching fragment
                // also falls through to home below.
                Log.e(TAG, "pop missed refer url, falling through to home");
            }
        }

        // Every path without an earlier return ends at site home.
        Log.w(TAG, "pop fell through, error to home");
        popBackHome(context);
        return;
    }

    /**
     * Searches from the top entry down to index 1 for an entry whose name equals the URL's
     * external string, and returns that entry's id or -1; the loop stops before index 0. Example:
     * with entries named a, b, c and a URL for b, it checks c, then b, and returns b's id.
     */
    private static int getIdForFragmentInBackstack(ModuleActivity context, KGOURL kgoURL) {
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        int returnId = -1;
        for (int i = fragmentManager.getBackStackEntryCount() - 1; i > 0; i--) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(i);
            if (entry.getName() != null) {
                if (entry.getName().equals(kgoURL.getExternalString())) {
                    returnId = entry.getId();
                    break;
                }
            }
        }
        return returnId;
    }

    /**
     * When the named entry is found, that entry and everything above it are popped inclusively and
     * OKGoFragmentMaker.setOkFragment shows the URL; a found entry whose pop fails leaves the
     * screen unchanged. When not found, a single entry is popped instead, and when nothing can be
     * popped the current web fragment reloads the URL.
     */
    private static void popBackStack(ModuleActivity context, KGOURL kgoURL) {
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        int id = getIdForFragmentInBackstack(context, kgoURL);
        if (id > 0) {
            if (fragmentManager.popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
                OKGoFragmentMaker.setOkFragment(context, kgoURL);
                return;
            }
        } else {
            if (fragmentManager.popBackStackImmediate()) {
                OKGoFragmentMaker.setOkFragment(context, kgoURL);
                return;
            } else {
                context.getWebFragment().reloadPage(kgoURL);
            }
        }
    }

    /**
     * Counts from the top: 0 is the top entry. Example: with 4 entries and entriesFromTop 2, index
     * 4 - 3 = 1 is read. Returns the fragment tagged with that entry's name, or null when the
     * stack is too short, the name is empty, or no fragment has that tag.
     */
    public static WebFragment getLastFragmentFromBackstack(ModuleActivity context, int entriesFromTop) {
        FragmentManager fragmentManager = context.getSupportFragmentManager();
        int count = fragmentManager.getBackStackEntryCount();
        if (fragmentManager.getBackStackEntryCount() >= (entriesFromTop + 1)) {
            FragmentManager.BackStackEntry entry =
                    fragmentManager.getBackStackEntryAt(count - (entriesFromTop + 1));
            if(!TextUtils.isEmpty(entry.getName())) {
                return (WebFragment) fragmentManager
                        .findFragmentByTag(entry.getName());
            }
        }
        return null;
    }

    /**
     * False for non-OKGo fragments and whenever either URL or its external string is null.
     */
    public static boolean getFragmentOriginalURLMatchesLastAccessedURL(WebFragment fragment) {
        if (fragment instanceof OKGoFragment) {
            OKGoFragment okgofrag = (OKGoFragment) fragment;
            KGOURL originalUrl = KGOURL.forString(okgofrag.originalURL);
            KGOURL lastAccessedUrl = KGOURL.forString(okgofrag.lastAccessedURL);
            if (originalUrl != null && originalUrl.getExternalString() != null
                    && lastAccessedUrl != null && lastAccessedUrl.getExternalString() != null) {
                Log.d(TAG, "getFragmentOriginalMatchesLastAccessed | Original URL: "
                        + originalUrl.getExternalString() + " | Current URL: " + lastAccessedUrl.getExternalString());

                // Check if current URL is nav_parent current page. If it is, then return true.
                if (lastAccessedUrl.getNavigationParent() != null
                    && lastAccessedUrl.getNavigationParent().equalsIgnoreCase("current")) {
                    return true;
                    // Compare the original URL (before redirects) versus the last accessed URL.
                } else if (originalUrl.getExternalString().equals(lastAccessedUrl.getExternalString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Dispatches on a navigation parent: null or empty does a plain back step; current walks the
     * back stack below; module goes to the group home; none finishes the activity; site goes home.
     * Any other value is parsed as a URL, without the Uri.decode used in openKGOURL, and popped to
     * with the custom-parent flag set, or gives a plain back step if it does not parse.
     */
    public static void backToParent(ModuleActivity context, String parent) {
        if (parent == null || parent.isEmpty()) {
            popBackStack(context);
            return;
        }
        switch (parent) {

            case "current":
                try {
                    FragmentManager fragmentManager = context.getSupportFragmentManager();
                    if (checkBack(context, fragmentManager)) {
                        return;
                    }

                    // Fewer than two entries leaves the screen unchanged.
                    int numStartingTabs = fragmentManager.getBackStackEntryCount();
                    WebFragment firstPrevFrag, secondPrevFrag, thirdPrevFrag;
                    if (numStartingTabs < 2) {
                        return;
                    }
                    WebFragment currentFrag = context.getWebFragment();
                    firstPrevFrag = getLastFragmentFromBackstack(context, 0);
                    secondPrevFrag = getLastFragmentFromBackstack(context, 1);
                    thirdPrevFrag = getLastFragmentFromBackstack(context, 2);
                    WebFragment fourthPrevFrag = null;
                    if (numStartingTabs >= 3) {
                        fourthPrevFrag = getLastFragmentFromBackstack(context, 3);
                    }

                    // available built in backstack:
                    // currentFrag, firstPrevFrag, secondPrevFrag, thirdPrevFrag, numStartingTabs

                    // check if currentFrag is last entry in backstack
                    if (getIdForFragmentInBackstack(context, KGOURL.forString(currentFrag.getTag()))
                            == numStartingTabs - 1) {
                        // the top entry is the current fragment, so each previous fragment is one entry deeper
                        currentFrag = firstPrevFrag;
                        firstPrevFrag = secondPrevFrag;
                        secondPrevFrag = thirdPrevFrag;
                        thirdPrevFrag = fourthPrevFrag;
                    }

                    // The choice depends on whether the current and first previous fragments still
                    // show their original URLs: both do, pop to the third previous and load its
                    // last URL; neither does, pop to the second previous and load its last URL;
                    // exactly one does, pop to the second previous and reload it. A null first
                    // previous fragment changes nothing.
                    boolean currentFragOrigMatchesCurrentAccessed = getFragmentOriginalURLMatchesLastAccessedURL(currentFrag);

                    int secondPrevId = -1, thirdPrevId = -1;
                    if (secondPrevFrag != null) {
                        secondPrevId = getIdForFragmentInBackstack(context, KGOURL.forString(secondPrevFrag.getTag()));
                    }
                    if (thirdPrevFrag != null) {
                        thirdPrevId = getIdForFragmentInBackstack(context, KGOURL.forString(thirdPrevFrag.getTag()));
                    }

                    if (firstPrevFrag != null) {
                        boolean firstPrevOrigMatchesCurrentAccessed = getFragmentOriginalURLMatchesLastAccessedURL(firstPrevFrag);

                        // Popping with flag 0 keeps the target entry, so the target fragment is on
                        // top when it is reloaded.
                        if (currentFragOrigMatchesCurrentAccessed && firstPrevOrigMatchesCurrentAccessed) {
                            if (thirdPrevFrag == null || thirdPrevId < 0
                                    || !fragmentManager.popBackStackImmediate(thirdPrevId, 0)) {
                                // These exceptions are caught below, so any missing fragment or
                                // failed pop ends at site home.
                                throw new Exception("Third previous fragment is null, or failed to pop backstack.");
                            }
                            // A fragment that is not an OKGoFragment makes this cast throw, which
                            // the catch also turns into site home.
                            KGOURL lastAccessedUrl = KGOURL.forString(((OKGoFragment) thirdPrevFrag).lastAccessedURL);
                            if (lastAccessedUrl == null || lastAccessedUrl.getExternalString() == null) {
                                throw new Exception("Last accessed URL is null in third previous fragment.");
                            }
                            Log.d(TAG, "Popped back to third previous fragment, loading last accessed URL: " + lastAccessedUrl.getExternalString());
                            thirdPrevFrag.reloadPage(lastAccessedUrl);
                            return;
                        } else if (!(currentFragOrigMatchesCurrentAccessed || firstPrevOrigMatchesCurrentAccessed)) {
                            // A missing second previous id of -1 makes popBackStackImmediate throw
                            // IllegalArgumentException, which lands in the same catch.
                            if (secondPrevFrag == null || !fragmentManager.popBackStackImmediate(secondPrevId, 0)) {
                                throw new Exception("Second previous fragment is null, or failed to pop backstack.");
                            }
                            KGOURL lastAccessedUrl = KGOURL.forString(((OKGoFragment) secondPrevFrag).lastAccessedURL);
                            if (lastAccessedUrl == null || lastAccessedUrl.getExternalString() == null) {
                                throw new Exception("Last accessed URL is null in second previous fragment.");
                            }
                            Log.d(TAG, "Popped back to second previous fragment, loading last accessed URL: " + lastAccessedUrl.getExternalString());
                            secondPrevFrag.reloadPage(lastAccessedUrl);
                            return;
                        } else {
                            // In the mixed case a failed pop does not throw; the method returns
                            // with the screen unchanged.
                            if (secondPrevFrag != null && fragmentManager.popBackStackImmediate(secondPrevId, 0)) {
                                Log.d(TAG, "Popped back to second previous fragment, loading original URL: " + ((OKGoFragment) secondPrevFrag).originalURL);
                                secondPrevFrag.reloadPage(null);
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Exception caught in popCurrent: " + e.toString());
                    popBackHome(context);
                }
                return;
            case "module":
                goToNavGroupHome(context);
                return;
            case "none":
                context.finish();
                return;
            case "site":
                popBackHome(context);
                return;
            default:
                KGOURL parentKGOURL = KGOURL.forString(parent);
                if(parentKGOURL != null)
                {
                    // Callers can read this flag after the pop through
                    // getCustomParentPopTriggered; it stays set until cleared.
                    bCustomParentPopTriggered = true;
                    popBackStack(context, parentKGOURL);
                } else {
                    popBackStack(context);
                }
                break;

        }
    }

    /**
     * Starts an ErrorActivity for the error with the task-clearing flags from startActivity. A
     * KGOCallbacksSuperActivity context starts it directly; any other context hands it to the
     * application's current activity. Nothing is shown while the app is not active.
     */
    public static void launchWithError(Context context, KurogoError error) {
        if(!KurogoApplication.appIsActive()) {
            Log.w(TAG, "cannot display error: " + error.mTitle);
            return;
        }

        Log.d(TAG, "launching error activity: " + error.mTitle);
        Intent intent = ErrorActivity.newInstance(context, error);
        if (context instanceof KGOCallbacksSuperActivity) {
            startActivity((AppCompatActivity) context, intent, 0);
        } else {
            startActivity(KurogoApplication.getApplication().sCurrentActivity, intent, 0);
        }
    }

    /**
     * A null or finishing activity is skipped. The content frame is replaced with a new
     * SplashFragment without adding to the back stack, so back navigation never returns to it;
     * commit throws if the activity state was already saved, and executePendingTransactions
     * applies it at once.
     */
    public static void showSplash(ModuleActivity context) {
        if(context == null || context.isFinishing()) {
            Log.w(TAG, "cannot set splash fragment");
            return;
        }

        if (context.getSupportActionBar() != null) {
            context.getSupportActionBar().hide();
        }

        SplashFragment splashFragment = new SplashFragment();

        FragmentManager fragmentManager = context.getSupportFragmentManager();
        fragmentManager
                .beginTransaction()
                .replace(R.id.content_frame, splashFragment, SplashFragment.TAG)
                .commit();
        fragmentManager.executePendingTransactions();
    }

    // if forceScreenChange is false we check if the native browser is set to internal_page,
    // otherwise we force the screen change
    public static void setFragment(ModuleActivity context, KGOURL kgourl, boolean forceScreenChange) {
        // A null URL is replaced by the site home URL; if that also fails to parse, nothing
        // happens. The loader is skipped while a back press is flagged. Example: forceScreenChange
        // false with _kgourl_nativebrowser set to internal_page shows no loader.
        if(kgourl == null) {
            kgourl = KGOURL.forString(KurogoSite.getHomeUrl());
            Log.e(TAG, "null parameter, going to site home");
        }

        if (kgourl != null) {

            if (handleKGO(context, kgourl)) {
                return;
            }

            if (!bIsBackPressed) {
                if (forceScreenChange || !isInternalPage(kgourl)) {
                    setupScreenChange(context.getWebFragment(), context);
                }
            }

            OKGoFragmentMaker.fromKGO(context, kgourl);
        }
    }

    /**
     * True only when _kgourl_nativebrowser is present and equals internal_page exactly.
     */
    private static boolean isInternalPage(KGOURL kgourl) {
        return kgourl.hasParam("_kgourl_nativebrowser") && "internal_page".equals(kgourl.getParam("_kgourl_nativebrowser"));
    }

    /**
     * A null or finishing activity is ignored. External-type URLs go through setFragment without
     * forcing the loader; all others get handleKGO first, then the loader for any current fragment
     * and a new fragment. Unlike setFragment, the back-press flag is not consulted here.
     */
    public static void setFragmentAndRefer(ModuleActivity activity, KGOURL kgoURL) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        if ("external".equals(kgoURL.mURLType)) {
            setFragment(activity, kgoURL, false);
            return;
        }

        if (handleKGO(activity, kgoURL)) {
            return;
        }

        WebFragment frag = activity.getWebFragment();
        if (frag != null) {
            setupScreenChange(frag, activity);
        }

        OKGoFragmentMaker.fromKGO(activity, kgoURL);
    }
}
