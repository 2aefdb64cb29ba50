package welbemex.kurogo.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoConnection;

/**
 * The app's stored configuration: the app store (config of the current app, from hello), the
 * global store (kept across apps) and one store per site.
 */
public class AppConfig {

    public static final String TAG = AppConfig.class.getSimpleName();

    public static SharedPreferences getAppPreferences() {
        return KurogoApplication.getApplication().getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalPreferences() {
        return KurogoApplication.getApplication().getSharedPreferences("global", Context.MODE_PRIVATE);
    }

    /**
     * Null without a site id.
     */
    public static SharedPreferences getSitePreferences(String siteId) {
        if (siteId == null) {
            return null;
        }
        // Each site gets its own file, e.g. id "abc" uses "site_abc".
        return KurogoApplication.getApplication().getSharedPreferences("site_" + siteId, Context.MODE_PRIVATE);
    }

    /**
     * Values are stored as strings; a boolean is read with Boolean.parseBoolean.
     */
    public static String getGlobalPreference(String key) {
        return getGlobalPreferences().getString(key, null);
    }

    public static void setGlobalPreference(String key, String value) {
        // apply() writes to disk in the background; a read right after already sees the new value.
        getGlobalPreferences().edit().putString(key, value).apply();
    }

    public static void setGlobalPreference(String key, boolean value) {
        setGlobalPreference(key, String.valueOf(value));
    }

    /**
     * The last site list that OKSites received; null before the first one.
     */
    public static JSONObject getSiteListAsJSON() {
        String siteList = getGlobalPreference("SiteList");
        if (siteList == null) {
            return null;
        }
        // A stored list that is not a JSON object also gives null.
        try {
            return new JSONObject(siteList);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Setting supports_menus_api: menus from the menus API, else from legacy navigation.
     */
    public static boolean supportsMenusAPI() {
        // Read from resources, so it is fixed at build time rather than stored.
        return KurogoApplication.getApplication().getResources().getBoolean(R.bool.supports_menus_api);
    }

    public static boolean supportsExternalLinkAnalytics() {
        String value = getAppPreferences().getString("SupportsExternalLinkAnalytics", null);
        // True for "1" or "true" in any case; any other value, and an unset one, is false.
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public static void setSupportsExternalLinkAnalytics(String value) {
        getAppPreferences().edit().putString("SupportsExternalLinkAnalytics", value).apply();
    }

    public static String getAppUrl() {
        return getAppPreferences().getString("AppURL", null);
    }

    public static void setAppUrl(String url) {
        getAppPreferences().edit().putString("AppURL", url).apply();
    }

    public static String getAppVersion() {
        return getAppPreferences().getString("AppVersion", null);
    }

    public static void setAppVersion(String version) {
        getAppPreferences().edit().putString("AppVersion", version).apply();
    }

    public static String getAppPackageName() {
        return KurogoApplication.getApplication().getPackageName();
    }

    public static String getApplicationName() {
        KurogoApplication application = KurogoApplication.getApplication();
        return application.getApplicationInfo().loadLabel(application.getPackageManager()).toString();
    }

    /**
     * The system's HTTP agent followed by the app's name and version.
     */
    public static String getApplicationUserAgent() {
        String version = "";
        try {
            KurogoApplication application = KurogoApplication.getApplication();
            version = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        // versionName stays "" when the package info cannot be read; the result is the agent, a
        // space, then e.g. "Name/3.0".
        return System.getProperty("http.agent") + " " + getApplicationName() + "/" + version;
    }

    public static void setLastUsedRootServerURL(String url) {
        setGlobalPreference("LastUsedRootServerURL", url);
    }

    public static void removeLastUsedRootServerURL() {
        // Only this key is removed; the rest of the global store stays.
        getGlobalPreferences().edit().remove("LastUsedRootServerURL").apply();
    }

    /**
     * Forgets the current app's configuration.
     */
    public static void clearAppConfig() {
        getAppPreferences().edit().clear().apply();
    }

    /**
     * Forgets the app's configuration, the global store and the web caches.
     */
    public static void clearApplicationData(ModuleActivity activity) {
        clearAppConfig();
        // The per-site stores are not part of this clear.
        getGlobalPreferences().edit().clear().apply();
        OKGoConnection.clearApplicationWebCaches(activity);
    }
}
