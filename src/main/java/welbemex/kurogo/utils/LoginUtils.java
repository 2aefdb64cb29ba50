/*
 * Reads and builds the "_kgologin_" query parameters that carry a login exchange between app pages
 * and the login flow. Small predicates classify a KGOURL or Bundle as an auth call, a login
 * request or an in-app login page, while decodeUrl and parseExtras pull values out into strings or
 * Bundles. makeLoginUrl completes an outgoing login URL by calling getReferParam for the page to
 * return to. Both methods record state in the global preferences ("_kgologin_from_url",
 * "_kgologin_referer_url") and in the toolbar's loginLoader tag.
 */
package welbemex.kurogo.utils;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Set;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.Constants;
import welbemex.kurogo.fragment.OKGoFragment;
import welbemex.kurogo.fragment.OKLoginFragment;
import welbemex.kurogo.fragment.OptOutDialog;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.login.EncryptService;
import welbemex.kurogo.login.EncryptServiceV23;
import welbemex.kurogo.navigation.ui.KGONavigationManager;

public class LoginUtils {

    public static final String TAG = LoginUtils.class.getSimpleName();

    /**
     * Removes the plain entry and also the copy kept under the encryption service's tag prefix.
     * The prefix follows the API level (EncryptServiceV23 from Marshmallow on), so only the copy
     * written under this API level is removed. apply() writes asynchronously.
     */
    public static void deleteToken(SharedPreferences preferences, String url) {
        SharedPreferences.Editor editor = preferences.edit();
        String key = OptOutDialog.getPreferenceKey(url);
        editor.remove(key);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editor.remove(EncryptServiceV23.TAG + key);
        } else {
            editor.remove(EncryptService.TAG + key);
        }
        editor.apply();
    }

    /**
     * True only when the native-browser-context parameter equals "internal", ignoring case.
     */
    public static boolean isLoginFragment(KGOURL url) {
        return url != null && url.hasParam("_kgologin_native_browser_context")
                && url.getParam("_kgologin_native_browser_context").equalsIgnoreCase("internal");
    }

    /**
     * Any value of _kgologin_action counts; isLoginRequest narrows this to exactly "login".
     */
    public static boolean isAuthAPI(KGOURL url) {
        return url != null && url.hasParam("_kgologin_action");
    }

    public static boolean isAuthAPI(String url) {
        // If forString returns null, the KGOURL overload receives null and returns false.
        return isAuthAPI(KGOURL.forString(url));
    }

    public static boolean isLoginRequest(KGOURL url) {
        return url != null && url.hasParam("_kgologin_action")
                && "login".equals(url.getParam("_kgologin_action"));
    }

    /**
     * The Bundle form of isLoginRequest, for extras such as those built by parseExtras; the match
     * is case-sensitive.
     */
    public static boolean isLoginRequest(Bundle bundle) {
        return bundle != null && bundle.containsKey("_kgologin_action")
                && "login".equals(bundle.getString("_kgologin_action"));
    }

    /**
     * True only when _kgologin_status is present and parses to 1: "1" gives true, while "0" or a
     * missing key gives false. The bundle must not be null.
     */
    public static boolean checkStatusValue(Bundle bundle) {
        if (bundle.containsKey("_kgologin_status")) {
            String statusValue = bundle.getString("_kgologin_status");
            if (statusValue != null) {
                int result = Integer.valueOf(statusValue);
                return result == 1;
            }
        }
        return false;
    }

    public static String decodeUrl(Bundle bundle, String parameter) {
        if (!bundle.containsKey(parameter))
            return null;

        try {
            //might have referral URL url encoded
            String decoded = URLDecoder.decode(bundle.getString(parameter), "utf-8");
            return decoded;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "error decoding " + bundle.getString(parameter));
        }
        return null;
    }

    /**
     * Same decoding as the Bundle overload, reading the value from the URL's parameters instead.
     */
    public static String decodeUrl(KGOURL url, String parameter) {
        if (!url.hasParam(parameter))
            return null;

        try {
            //might have referral URL url encoded
            String decoded = URLDecoder.decode(url.getParam(parameter), "utf-8");
            return decoded;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Log.e(TAG, "error decoding " + url.getParam(parameter));
        }
        return null;
    }

    /**
     * Copies only parameters whose name contains "_kgologin_" anywhere, not just as a prefix,
     * reading the URL's mAllParams map directly; all other parameters are dropped.
     */
    public static Bundle parseExtras(KGOURL url) {
        Bundle extras = new Bundle();

        Set<String> keys = url.mAllParams.keySet();
        for (String key : keys) {
            if (key.contains("_kgologin_")) {
                extras.putString(key, url.getParam(key));
            }
        }

        return extras;
    }

    /**
     * Unlike the KGOURL overload, this copies every parameter whatever its name; a string that
     * fails to parse gives an empty Bundle rather than an exception.
     */
    public static Bundle parseExtras(String strUrl) {
        Bundle extras = new Bundle();
        try {
            KGOURL internalUrl = KGOURL.forString(strUrl);
            if (internalUrl != null) {
                Set<String> keys = internalUrl.mAllParams.keySet();
                for (String key : keys) {
                    extras.putString(key, internalUrl.getParam(key));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error parsing extras");
        }

        return extras;
    }

    /**
     * Works out the referer URL for a login request and stores it in the global preferences.
     * Returns an empty string when there is no back stack and the current fragment is not a login fragment.
     */
    public static String getReferParam(ModuleActivity activity, KGOURL url) {

        String referralUrl = "";
        SharedPreferences globalPref = AppConfig.getGlobalPreferences();
        SharedPreferences.Editor referralEditor = globalPref.edit();

        Fragment currentFragment = activity.getWebFragment();
        int backStackCount = activity.getSupportFragmentManager().getBackStackEntryCount();
        // With nothing on the back stack and no login page showing, there is no page to return to.
        // The stored referer is cleared, the toolbar's loginLoader tag is set, and "" is returned.
        if (backStackCount == 0 && !(currentFragment instanceof OKLoginFragment)) {
            referralEditor.remove("_kgologin_referer_url").apply();
            activity.getToolbar().setTag(R.id.loginLoader, true);
            return "";
        }

        // A pending login redirect invalidates any stored referer, though a new one may still be
        // stored below.
        if (KGONavigationManager.getIsLoginRedirect()) {
            referralEditor.remove("_kgologin_referer_url").apply();
        }

        if (currentFragment != null) {
            // Sources are tried in order: the login back URL of the navigation parent, then the
            // fragment's "url" argument, then its group's home page. The last path casts the
            // current fragment to OKGoFragment.
            if (url.hasParam("_kgourl_navigationparent")) {
                KGOURL kgoUrl = KGONavigationManager.getLoginBackUrl(url);
                if (kgoUrl != null) {
                    referralUrl = kgoUrl.getAbsoluteString();
                }
            }

            if (TextUtils.isEmpty(referralUrl)) {
                Bundle args = currentFragment.getArguments();
                if (args != null && args.containsKey("url")) {
                    // If the "url" argument holds null, referralUrl becomes null, nothing is
                    // stored, and null is returned.
                    referralUrl = args.getString("url");
                } else {
                    KGOURL kgoUrl = KGONavigationManager.groupHomePageUrl((OKGoFragment) currentFragment);
                    if (kgoUrl != null) {
                        referralUrl = kgoUrl.getAbsoluteString();
                    }
                }
            }

        }

        // Only a non-empty referer is stored; an empty result leaves any earlier value in place
        // unless it was cleared above.
        if (!TextUtils.isEmpty(referralUrl)) {
            referralEditor.putString("_kgologin_referer_url", referralUrl).apply();
        }

        return referralUrl;
    }

    /**
     * Adds the referer and native return parameters only when the URL lacks them, never
     * overwriting existing values, and returns the absolute string. getReferParam runs every time,
     * so its preference and toolbar side effects happen even when the URL already has a referer.
     */
    public static String makeLoginUrl(ModuleActivity activity, KGOURL url) {

        SharedPreferences globalPref = AppConfig.getGlobalPreferences();
        SharedPreferences.Editor referralEditor = globalPref.edit();

        String initialFragmentUrl = url.getParam("_kgologin_from_url");
        SharedPreferences pref = AppConfig.getGlobalPreferences();
        SharedPreferences.Editor initialFragmentEditor = pref.edit();
        // The originating page is saved in global preferences and the toolbar's loginLoader tag is
        // set to true. Without one, both are cleared so a value left from an earlier login is not
        // reused.
        if (!TextUtils.isEmpty(initialFragmentUrl)) {
            initialFragmentEditor.putString("_kgologin_from_url", initialFragmentUrl).apply();
            activity.getToolbar().setTag(R.id.loginLoader, true);
        } else {
            initialFragmentEditor.remove("_kgologin_from_url").apply();
            activity.getToolbar().setTag(R.id.loginLoader, null);
        }

        String referer = getReferParam(activity, url);
        if (!url.hasParam("_kgologin_referer_url")) {
            url.addParam("_kgologin_referer_url", referer);
        } else if (referer== null || referer.isEmpty()) {
            // The URL keeps its own referer, but an empty computed referer also drops the stored
            // value.
            referralEditor.remove("_kgologin_referer_url").apply();
            Log.w(TAG, "refer url empty");
        }

        if (!url.hasParam("_kgologin_native_return_url")) {
            if(isLoginFragment(url)) {
                url.addParam("_kgologin_native_return_url", Constants.PLAIN_URL_NO_TABS);
            }else{
                url.addParam("_kgologin_native_return_url", "intent://auth/#Intent;scheme=kurogo;package=" + AppConfig.getAppPackageName() + ";");
            }
        }

        return url.getAbsoluteString();
    }

}
