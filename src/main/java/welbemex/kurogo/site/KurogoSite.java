/*
 * Holds the state of the one server site the app is currently using, all in static fields: the
 * base URL, an id derived from it, the home URL, several change hashes reported by the server, and
 * cached menus, theme and navigation group links. Switching sites goes through the constructor or
 * setBaseUrl, which sets the base URL and id and drops the cached data. The id picks the per-site
 * SharedPreferences store used by every later read and write, so a site must be set before any
 * preference access. Getters restore values lazily from that store; most cached blobs are stored
 * as a JSON object keyed by the hash they belong to, so data left over from an older hash can be
 * rejected. Hash setters compare the new value with the held one and, on a change, clear stale
 * stored entries and start network requests such as hello, register, menus, site config or sites.
 * Registered listeners receive menu updates and site errors.
 */
package welbemex.kurogo.site;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKGoConnection;
import welbemex.kurogo.api.OKHello;
import welbemex.kurogo.api.OKHelloTask;
import welbemex.kurogo.api.OKLocatesite;
import welbemex.kurogo.api.OKMenus;
import welbemex.kurogo.api.OKRegister;
import welbemex.kurogo.api.OKSiteconfig;
import welbemex.kurogo.api.OKSites;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.navigation.data.KGOLegacyNavigation;
import welbemex.kurogo.navigation.data.KGOMenuInterface;
import welbemex.kurogo.navigation.data.KGOMenus;
import welbemex.kurogo.navigation.data.KGONavigationLink;
import welbemex.kurogo.utils.StringUtils;
import welbemex.kurogo.utils.UrlUtils;

import org.json.JSONObject;

/**
 * All site state lives in static fields, so every instance sees the same values, including one
 * built with a null URL; constructing an instance is mainly a way to switch the current site.
 */
public final class KurogoSite
{
    public static final String TAG = KurogoSite.class.getSimpleName();

    /**
     * Derived from mBaseUrl by getIdForURL and passed to AppConfig.getSitePreferences by
     * getSitePreference, setSitePreference and removeSitePreference, so changing it redirects all
     * later persistence to another store.
     */
    private static volatile String mSiteId;
    private static volatile String mSiteName = "";
    /**
     * Kept without a trailing slash; setBaseUrl compares each new URL with it to decide whether
     * cached site data must be discarded.
     */
    private static volatile String mBaseUrl;
    private static volatile String mHomeURL;
    private static volatile String mAuthority;
    /**
     * Reset to an empty string, not null, by clearState and by the constructor when no stored info
     * exists, so getAuthFailURL can return "" after a switch.
     */
    private static volatile String mAuthFailURL = "";
    private static volatile String mDeviceString;
    /**
     * Holds the text of a JSON value and is persisted under a hash key; null means not yet known
     * and makes getSiteHomeHasNavigation try storage again.
     */
    private static volatile String mSiteHomeHasNavigation = null;
    private static volatile String mMessagingModuleId;

    /**
     * Each of these hashes is a change marker from the server; its setter acts only when the new
     * value differs from the held one, and a held null always counts as a change.
     */
    private static volatile String mDeployHash = null;
    private static volatile String mStateHash = null;
    private static volatile String mNavigationMenuAPIHash = null;
    private static volatile String mUserMenuAPIHash = null;
    private static volatile String mSiteConfigAPIHash = null;

    /**
     * Kept as the string last accepted by setUnreadMessageCount or read from storage;
     * getUnreadMessageCount parses it again on each call.
     */
    private static volatile String mUnreadMessageCount = null;

    /**
     * Menu data, theme and group links are caches filled lazily from per-site storage or by their
     * setters, and dropped by clearSiteData when the site changes.
     */
    private static volatile KGOMenuInterface mNavigationMenuData = null;
    private static volatile KGOMenuInterface mUserMenuData = null;
    private static volatile SiteTheme mSiteTheme = null;
    /**
     * Keyed by navigation group ID, as looked up by getHomeURLForNavigationGroup.
     */
    private static volatile Map<String, KGONavigationLink> mNavigationGroupLinks;

    /**
     * Called through sendSiteError; the registry is static, so a listener stays registered across
     * site switches until removed.
     */
    public static interface KurogoSiteListener {
        void onSiteChangeError(KurogoError e);
    }

    /**
     * Receives the current menu data as soon as it registers through setMenusListener, and again
     * whenever a non-null menu is set.
     */
    public static interface KurogoMenusListener {
        void navigationMenuUpdate(KGOMenuInterface menuData);
        void userMenuUpdate(KGOMenuInterface menuData);
    }

    /**
     * Plain lists with no locking; a listener that adds or removes a registration from inside a
     * notify loop makes the for-each iteration throw ConcurrentModificationException.
     */
    private static final ArrayList<KurogoSiteListener> mSiteListeners = new ArrayList<KurogoSiteListener>();
    private static final ArrayList<KurogoMenusListener> mNavListeners = new ArrayList<KurogoMenusListener>();

    public static boolean homePathCheck(String url) {
        if (!TextUtils.isEmpty(mHomeURL) && !TextUtils.isEmpty(url)) {
            String cleanHome = UrlUtils.urlStringWithoutQuery(mHomeURL);
            String cleanUrl = UrlUtils.urlStringWithoutQuery(url);
            if (cleanUrl.equals(cleanHome)) {
                return true;
            } else {
                // A home URL without path segments matches no one-segment url.
                List<String> paths1 = Uri.parse(mHomeURL).getPathSegments();
                List<String> paths2 = Uri.parse(url).getPathSegments();
                if (paths2.size() == 1 && !paths1.isEmpty() && paths2.get(0).equals(paths1.get(0))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Duplicates are not checked, so a listener added twice receives every error twice.
     */
    public static void addSiteChangedListener(KurogoSiteListener listener) {
        mSiteListeners.add(listener);
    }

    /**
     * Each registered listener gets the same error object, in registration order; with none
     * registered the error is simply dropped.
     */
    public static void sendSiteError(KurogoError error) {
        if (!mSiteListeners.isEmpty()) {
            for (KurogoSiteListener listener : mSiteListeners) {
                listener.onSiteChangeError(error);
            }
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice stays
     * registered once.
     */
    public static void removeSiteChangedListener(KurogoSiteListener listener) {
        mSiteListeners.remove(listener);
    }

    public static String getCurrentSiteId() {
        return mSiteId;
    }
    
    /**
     * Builds the id from host, port and path: if getHostWithPort yields host.example:8080 and the
     * path is /kurogo/app/, the id is host.example-8080_-kurogo-app, once stripTrailing drops the
     * slash and the remaining slashes become dashes. With an empty path only the host part and no
     * underscore are used.
     */
    private static String getIdForURL(String baseUrl) {
        Uri uri = Uri.parse(baseUrl);
        StringBuilder id = new StringBuilder();
        // Colons are replaced so the port separator never ends up in the id handed to
        // AppConfig.getSitePreferences.
        id.append(UrlUtils.getHostWithPort(uri).replace(':','-'));
        String path = uri.getPath();
        if (path != null && !TextUtils.isEmpty(path)) {
            id.append("_");
            id.append(StringUtils.stripTrailing(path, "/").replace("/","-"));
        }
        return id.toString();
    }

    /**
     * Switches to the KGOURL's external URL, minus its query and trailing slash, or to the
     * configured application URL when the KGOURL has no external form, then stores the site info
     * under the new site's id.
     */
    public static boolean updateCurrentAppWithKGOURL(KGOURL kgourl) {
        String baseUrl;
        if (kgourl.getExternalString() != null) {
            baseUrl = StringUtils.stripTrailing(UrlUtils.urlStringWithoutQuery(kgourl.getExternalString()), "/");
        } else {
            baseUrl = KurogoApplication.kurogoURL();
        }
        try {
            new KurogoSite(baseUrl);
            saveSiteInfo();
            return true;
         } catch (Exception e) {
            new StringBuilder("Exception switching apps: ").append(e.toString());
            return false;
        }
    }

    /**
     * Returns true when the URL already belongs to the current site, or when the switch, or the
     * lack of a siteswitch parameter, ends without an exception; returns false only when an
     * exception is caught. mBaseUrl must already be set, since it is read first.
     */
    public static boolean updateCurrentSiteWithKGOURL(KGOURL kgourl) {
        // Handle site switches
        boolean resolvedFromSitesObject = false;
        boolean result = false;
        String baseUrl = StringUtils.stripTrailing(UrlUtils.urlStringWithoutQuery(kgourl.getExternalString()), "/");
        if (mBaseUrl.equals(baseUrl) || baseUrl.startsWith(mBaseUrl + "/")) {
            Log.w(TAG, "Root server URL matches current site. Skipping update");
            result = true;
        } else {
            try {
                // Without this parameter no switch happens at all, yet the method still sets the
                // user input flag and returns true.
                String siteId = kgourl.getParam("_kgourl_siteswitch");
                if (siteId != null) {
                    SharedPreferences preferences = AppConfig.getSitePreferences(siteId);
                    // A null preferences store for this id leads to a sites request before the
                    // stored site list is read below.
                    if (preferences == null) {
                        OKSites sitesRequest = new OKSites();
                        sitesRequest.makeRequest();
                    }
                    // Looks up sites.<siteId>.rootURL in the stored site list; each missing level
                    // skips the switch there and falls through to the fallback below.
                    JSONObject sites = AppConfig.getSiteListAsJSON();
                    if (null != sites) {
                        // org.json's getJSONObject throws JSONException instead of returning null
                        // when "sites" is absent, so that case lands in the catch block and the
                        // method returns false.
                        JSONObject sitesObject = sites.getJSONObject("sites");
                        if (null != sitesObject) {
                            // The org.json object is re-read as a Jackson tree by serialising it
                            // to text, so has, get and asText from Jackson can be used for the
                            // lookups.
                            JsonNode siteInfoObject = new ObjectMapper().readTree(sitesObject.toString());
                            if (null != siteInfoObject) {
                                if (!siteInfoObject.isNull() && siteInfoObject.has(siteId)) {
                                    siteInfoObject = siteInfoObject.get(siteId);
                                    if (null != siteInfoObject) {
                                        if (!siteInfoObject.isNull() && siteInfoObject.has("rootURL")) {
                                            JsonNode rootUrlNode = siteInfoObject.get("rootURL");
                                            if (null != rootUrlNode) {
                                                String rootUrl = rootUrlNode.asText();
                                                if (null != rootUrl) {
                                                    rootUrl = StringUtils.stripTrailing(UrlUtils.urlStringWithoutQuery(rootUrl), "/");
                                                    // The site list's rootURL wins over the URL in the
                                                    // KGOURL itself, after the same query and
                                                    // trailing-slash trimming.
                                                    new KurogoSite(rootUrl);
                                                    saveSiteInfo();
                                                    resolvedFromSitesObject = true;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A site id absent from the site list still switches the site, using the
                    // KGOURL's own base URL.
                    if (!resolvedFromSitesObject) {
                        new StringBuilder("Switching to unknown site '").append(siteId).append("', not present in sites object");
                        new KurogoSite(baseUrl);
                        saveSiteInfo();
                    }
                }
                // Set whenever no exception occurred, including when no switch took place; it
                // records whether this KGOURL has type "site".
                OKLocatesite.sUserInputFlag = kgourl.isType("site");
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "Cannot not update root server. Failed with error: " + e.toString());
            }
        }
        return result;
    }

    /**
     * Forgets the last-used server, then switches back to the configured application URL and saves
     * its site info.
     */
    public static void resetToConfiguredRootServer() {
        AppConfig.removeLastUsedRootServerURL();
        // An unparseable configured URL gives null here and leaves the current site as it is,
        // although the last-used record has already been removed.
        KGOURL kgourl = KGOURL.forString(KurogoApplication.kurogoURL());
        if (kgourl != null) {
            updateCurrentAppWithKGOURL(kgourl);
        }
    }

    /**
     * Unlike clearSiteData it also drops the base URL, site id, name, home URL, authority and
     * device string and unregisters all menu listeners; site error listeners and the messaging
     * module id are kept.
     */
    private static void clearState() {
        mSiteId = null;
        mBaseUrl = null;
        mHomeURL = null;
        mDeployHash = null;
        mStateHash = null;
        mSiteConfigAPIHash = null;
        mUserMenuAPIHash = null;
        mNavigationMenuAPIHash = null;
        mUnreadMessageCount = null;
        mSiteName = null;
        mNavigationMenuData = null;
        mSiteTheme = null;
        mSiteHomeHasNavigation = null;
        mNavigationGroupLinks = null;
        mUserMenuData = null;
        mAuthority = null;
        mAuthFailURL = "";
        mDeviceString = null;
        mNavListeners.clear();
    }

    /**
     * Writes a SiteInfo JSON record for the current site id; org.json's put removes a key whose
     * value is null, so with mHomeURL null no homeURL key is written and the constructor later
     * falls back to the configured application URL. Failures are only logged.
     */
    public static void saveSiteInfo() {
        try {
            JSONObject siteInfo = new JSONObject();
            siteInfo.put("baseURL", mBaseUrl);
            siteInfo.put("title", mSiteName);
            siteInfo.put("homeURL", mHomeURL);
            siteInfo.put("authority", mAuthority);
            siteInfo.put("authfailedURL", mAuthFailURL);
            if (mDeployHash != null) {
                siteInfo.put("deployHash", mDeployHash);
            }
            // Goes to the store named by the current mSiteId, so it must run after a switch for
            // the info to land with the new site.
            setSitePreference("SiteInfo", siteInfo.toString());
        } catch (Exception e) {
            Log.w(TAG, "Error saving site info: " + e.getMessage());
        }
    }

    /**
     * Switches the static site state to baseUrl and, when stored info exists for the new id,
     * restores the title and home URL; without it, the title, home URL, authority and auth-fail
     * URL start empty. A null baseUrl leaves all static state alone.
     */
    public KurogoSite(String baseUrl) throws MalformedURLException
    {
        if (baseUrl == null) {
            return; // dummy instance
        }
        // Runs first so mSiteId already names the new site's store when SiteInfo is read on the
        // next line.
        setBaseUrl(baseUrl);

        String siteInfoString = getSitePreference("SiteInfo");
        if (siteInfoString != null) {
            // cached from previous session
            try {
                JSONObject siteInfo = new JSONObject(siteInfoString);
                // getString throws when "title" is missing; the catch then leaves both the title
                // and the home URL with the values they had before this call.
                mSiteName = siteInfo.getString("title");
                if (siteInfo.has("homeURL")) {
                    mHomeURL = siteInfo.getString("homeURL");
                } else {
                    Log.w(TAG, "no home url in saved JSON");
                    // A stored record without homeURL makes the configured application URL the
                    // home URL.
                    mHomeURL = KurogoApplication.kurogoURL();
                }
            } catch (Exception e) {
                Log.w(TAG,"Error parsing saved site: " + e.toString());
            }
        } else {
            // Nothing stored for this site yet: the previous site's identity does not carry over.
            mSiteName = "";
            mHomeURL = null;
            mAuthority = null;
            mAuthFailURL = "";
        }
    }

    /**
     * Throws MalformedURLException for a malformed URL; with a valid URL that differs from the
     * current one after trailing-slash trimming, it records it as last used, derives the site id
     * and clears cached site data.
     */
    public static void setBaseUrl(String url) throws MalformedURLException
    {
        new StringBuilder("Set mBaseURL to: ").append(url == null ? "" : url);
        // An empty or null URL clears all state, including menu listeners, before the URL check
        // runs on that same value.
        if (TextUtils.isEmpty(url)) {
            clearState();
            Log.e(TAG, "Empty base URL cleared site state");
        }
        // Validation happens before any field changes, so a malformed non-empty URL leaves the
        // current site intact and the exception reaches the caller.
        new URL(url); // throws MalformedURLException for invalid URLs
        if (url != null) {
            url = StringUtils.stripTrailing(url, "/");

            // Setting the same URL again keeps all cached hashes, menus and theme data.
            if (!url.equals(mBaseUrl)) {
                // If this is the first app-open, mBaseUrl will be null
                // after that, we want to make sure we're not accidentally regenerating the same state
                AppConfig.setLastUsedRootServerURL(url);
                mBaseUrl = url;
                mSiteId = getIdForURL(url);
                // Runs after mSiteId is updated, so the lazy getters called afterwards restore
                // from the new site's store rather than the old one.
                clearSiteData();
            }
        }
    }

    /**
     * Stores the external form of the parsed KGOURL; an empty value clears the home URL, while a
     * string KGOURL cannot parse leaves the previous value in place.
     */
    public static void setHomeURL(String url)
    {
        if (!TextUtils.isEmpty(url)) {
            KGOURL kgourl = KGOURL.forString(url);
            if (kgourl != null) {
                mHomeURL = kgourl.getExternalString();
            }
        } else {
            mHomeURL = null;
        }
    }

    /**
     * Null and already-registered listeners are ignored; a new listener gets both menus at once,
     * and either may be null when nothing is loaded or stored.
     */
    public static void setMenusListener(KurogoMenusListener listener) {
        if (listener != null && !mNavListeners.contains(listener)) {
            mNavListeners.add(listener);
            // These getters can load the menus from per-site storage the first time, so
            // registering may cause disk-backed parsing.
            listener.navigationMenuUpdate(getNavigationMenuData());
            listener.userMenuUpdate(getUserMenuData());
        }
    }

    public static void removeMenusListener(KurogoMenusListener listener) {
        mNavListeners.remove(listener);
    }

    /**
     * A null menu is ignored and the previous menu data is kept; null listener entries are skipped
     * while the others are notified in order.
     */
    public static void setUserMenuData(KGOMenuInterface menuData) {
        if (menuData != null) {
            mUserMenuData = menuData;
            if (!mNavListeners.isEmpty()) {
                for (KurogoMenusListener l : mNavListeners) {
                    if (l != null) {
                        l.userMenuUpdate(mUserMenuData);
                    }
                }
            } else {
                Log.w(TAG, "User menu data updated - no listeners");
            }
        } else {
            Log.w(TAG, "null user menu data passed to site");
        }
    }

    /**
     * Same contract as setUserMenuData, for the navigation menu.
     */
    public static void setNavigationMenuData(KGOMenuInterface menuData) {
        if (menuData != null) {
            mNavigationMenuData = menuData;
            if (!mNavListeners.isEmpty()) {
                for (KurogoMenusListener l : mNavListeners) {
                    if (l != null) {
                        l.navigationMenuUpdate(mNavigationMenuData);
                    }
                }
            } else {
                Log.w(TAG, "Navigation menu data updated - no listeners");
            }
        } else {
            Log.w(TAG, "null navigation menu data passed to site");
        }
    }

    /**
     * On a change, stores the hash when the menus API is supported, clears the application web
     * caches, starts a hello task unless a hello request is already running, and with the menus
     * API also refreshes the site list.
     */
    public static void setDeployHash(final String deployHash) {
        // A held null always counts as a change, and so does passing null while a hash is held,
        // since equals(null) is false; e.g. held "a" and new null stores null and triggers
        // everything below.
        if (mDeployHash == null || (mDeployHash != null && !mDeployHash.equals(deployHash))) {
            new StringBuilder("Deploy hash has changed from ").append(mDeployHash).append(" to ").append(deployHash);
            mDeployHash = deployHash;
            if (AppConfig.supportsMenusAPI()) {
                setSitePreference("LastKnownDeployHash", mDeployHash);
            }
            // Web caches are cleared on every deploy change whether or not the menus API is
            // supported.
            OKGoConnection.clearApplicationWebCaches(KurogoApplication.getApplication());
            // Skipped while a hello request is in progress, so a burst of hash changes does not
            // queue several hello tasks.
            if (!OKHello.isHelloRequestInProgress()) {
                new OKHelloTask(KurogoApplication.getApplication().sCurrentActivity).execute();
            }
            if (AppConfig.supportsMenusAPI()) {
                // Call the sites API to refresh our server list
                OKSites sites = new OKSites();
                sites.makeRequest();
            }
        }
    }

    /**
     * With the menus API a change is persisted and triggers a register request; without it the
     * hash is kept only in memory and triggers a hello task. In both cases the request is skipped
     * while a hello request is in progress.
     */
    public static void setStateHash(final String stateHash) {
        if (mStateHash == null || (mStateHash != null && !mStateHash.equals(stateHash))) {
            if (AppConfig.supportsMenusAPI()) {
                new StringBuilder("State hash has changed from ").append(mStateHash).append(" to ").append(stateHash);
                mStateHash = stateHash;
                // Only this branch persists the hash, which is why getStateHash restores from
                // storage only when the menus API is supported.
                setSitePreference("LastKnownStateHash", mStateHash);
                if (!OKHello.isHelloRequestInProgress()) {
                    OKRegister reg = new OKRegister(KurogoApplication.getApplication(), "register");
                    reg.makeRequest();
                }
            } else {
                new StringBuilder("Legacy State hash has changed from ").append(mStateHash).append(" to ").append(stateHash);
                mStateHash = stateHash;
                if (!OKHello.isHelloRequestInProgress()) {
                    new OKHelloTask(KurogoApplication.getApplication().sCurrentActivity).execute();
                }
            }
        }
    }

    /**
     * Acts only when the menus API is supported and the hash changed; the in-memory navigation
     * menu stays in place until the new menus response sets fresh data.
     */
    public static void setNavigationMenuAPIHash(final String APIHash) {
        if (AppConfig.supportsMenusAPI() && (mNavigationMenuAPIHash == null || (mNavigationMenuAPIHash != null && !mNavigationMenuAPIHash.equals(APIHash)))) {
            new StringBuilder("Navigation Menu API Hash has changed from '").append(mNavigationMenuAPIHash).append("' to '").append(APIHash).append("'");
            mNavigationMenuAPIHash = APIHash;
            // Stored menu data is removed only when a menu is loaded in memory; a stored entry
            // under an older hash can otherwise remain.
            if (mNavigationMenuData != null) {
                // Delete existing cached navigation menu data from persistent storage
                removeSitePreference("NavigationMenu");
            }
            // Make API request
            OKMenus navMenuRequest = new OKMenus("navigation");
            navMenuRequest.makeRequest();
        }
    }

    /**
     * Same flow as setNavigationMenuAPIHash, for the user menu and its stored entry.
     */
    public static void setUserMenuAPIHash(final String APIHash) {
        if (AppConfig.supportsMenusAPI() && (mUserMenuAPIHash == null || (mUserMenuAPIHash != null && !mUserMenuAPIHash.equals(APIHash)))) {
            new StringBuilder("User Menu API Hash has changed from '").append(mUserMenuAPIHash).append("' to '").append(APIHash).append("'");
            mUserMenuAPIHash = APIHash;
            if (mUserMenuData != null) {
                // Delete existing cached user menu data from persistent storage
                removeSitePreference("UserMenu");
            }
            // Make API request
            OKMenus userMenuRequest = new OKMenus("user");
            userMenuRequest.makeRequest();
        }
    }

    /**
     * A null hash is ignored; the new hash is persisted before stale entries are removed, so later
     * restores in getThemeData, getNavigationGroupLinks and getSiteHomeHasNavigation compare
     * stored keys against it.
     */
    public static void setSiteConfigAPIHash(final String APIHash) {
        if (AppConfig.supportsMenusAPI() && APIHash != null && (mSiteConfigAPIHash == null || (mSiteConfigAPIHash != null &&!APIHash.equals(mSiteConfigAPIHash))) ) {
            new StringBuilder("Site Config API State Hash has changed from '").append(mSiteConfigAPIHash).append("' to '").append(APIHash).append("'");
            mSiteConfigAPIHash = APIHash;
            setSitePreference("LastKnownSiteConfigAPIHash", mSiteConfigAPIHash);
            // Stored navigation group links are not removed here; getNavigationGroupLinks discards
            // them later when their stored key differs from this hash.
            if (mSiteTheme != null) {
                // Delete existing cached theme data from persistent storage
                removeSitePreference("SiteTheme");
            }
            if (mSiteHomeHasNavigation != null) {
                // Delete existing cached data from persistent storage
                removeSitePreference("LastKnownSiteHomeHasNavigation");
            }
            // Make API request
            OKSiteconfig siteConfigRequest = new OKSiteconfig();
            siteConfigRequest.makeRequest();
        }
    }

    public static String getBaseUrl() {
        return mBaseUrl;
    }

    public static String getHomeUrl() {
        return mHomeURL;
    }

    public static String getDeviceString(){
        return mDeviceString;
    }

    public static void setDeviceString(String deviceString){
        mDeviceString = deviceString;
    }

    /**
     * Returns "" rather than null after clearState or a switch to a site with no stored info.
     */
    public static String getAuthFailURL() {
        return mAuthFailURL;
    }

    public static void setAuthFailURL(String url) {
        mAuthFailURL = url;
    }

    public static String getAuthorityID() {
        return mAuthority;
    }

    public static void setAuthorityID(String authority) {
        mAuthority = authority;
    }

    /**
     * Returns -1 when the menus API is unsupported, when no count is held or stored, or when the
     * held text is not an integer; e.g. "3" gives 3 and "abc" gives -1.
     */
    public static int getUnreadMessageCount() {
        int result = -1;
        if (AppConfig.supportsMenusAPI()) {
            if (mUnreadMessageCount == null) {
                String savedCount = getSitePreference("LastKnownUnreadMessageCount");
                if (savedCount != null) {
                    mUnreadMessageCount = savedCount;
                }
            }
            if (mUnreadMessageCount != null) {
                try {
                    result = Integer.parseInt(mUnreadMessageCount);
                } catch (Exception e) {
                    new StringBuilder("Exception in setUnreadMessageCount: ").append(e.toString());
                }
            }
        }
        return result;
    }

    /**
     * Accepts only text that parses to a non-negative integer and differs from the held string;
     * e.g. held "2" and new "5" starts a user menu request and stores "5", while "-1", "abc" or
     * "2" change nothing.
     */
    public static void setUnreadMessageCount(String count) {
        if (AppConfig.supportsMenusAPI()) {
            if(count != null && !count.isEmpty()) {
                int newInt = -1;
                try {
                    newInt = Integer.parseInt(count);
                } catch (Exception e) {
                    new StringBuilder("Exception in setUnreadMessageCount: ").append(e.toString());
                }
                if (newInt >= 0 && !count.equals(mUnreadMessageCount)) {
                    new StringBuilder("Unread message count change (").append(mUnreadMessageCount).append(" to ").append(count).append(") triggering User Menu update");
                    // The user menu is requested before the new count is stored, so the request
                    // goes out even if storing then fails silently for lack of a preferences
                    // store.
                    OKMenus userMenuRequest = new OKMenus("user");
                    userMenuRequest.makeRequest();
                    mUnreadMessageCount = count;
                    setSitePreference("LastKnownUnreadMessageCount", mUnreadMessageCount);
                }
            }
        }
    }

    /**
     * Restores from storage only when the menus API is supported; in legacy mode the hash exists
     * only in memory and is null after a restart or site switch.
     */
    public static String getStateHash() {
        if (AppConfig.supportsMenusAPI()) {
            if (mStateHash == null) {
                String savedHash = getSitePreference("LastKnownStateHash");
                if (savedHash != null) {
                    mStateHash = savedHash;
                }
            }
        }
        return mStateHash;
    }

    /**
     * Stays null when the menus API is unsupported, because getNavigationMenuData then loads
     * nothing.
     */
    public static String getNavigationMenuAPIHash() {
        if (mNavigationMenuAPIHash == null) {
            // Restores the hash from persistent storage
            getNavigationMenuData();
        }
        return mNavigationMenuAPIHash;
    }

    /**
     * The user menu hash is set only when getUserMenuData restores a stored menu, so it stays null
     * without the menus API or without a stored menu.
     */
    public static String getUserMenuAPIHash() {
        if (mUserMenuAPIHash == null) {
            getUserMenuData();
        }
        return mUserMenuAPIHash;
    }

    /**
     * Restores from storage regardless of whether the menus API is supported; saveThemeData and
     * saveNavigationGroupLinks call this before writing.
     */
    public static String getSiteConfigAPIHash() {
        if (mSiteConfigAPIHash == null) {
            String savedHash = getSitePreference("LastKnownSiteConfigAPIHash");
            if (savedHash != null) {
                mSiteConfigAPIHash = savedHash;
            }
        }
        return mSiteConfigAPIHash;
    }

    /**
     * Stored as a JSON object whose first key is the menu hash and whose value is the menu, e.g.
     * {"h1": {...}}; on success both the hash and the parsed menu are set. Any error is logged and
     * the current in-memory value, possibly null, is returned.
     */
    public static KGOMenuInterface getUserMenuData() {
        // Reloads whenever either the hash or the data is missing, so a partly restored state is
        // filled from storage again.
        if (AppConfig.supportsMenusAPI() && (mUserMenuAPIHash == null || mUserMenuData == null)) {
            String savedUserMenu = getSitePreference("UserMenu");
            if (savedUserMenu != null) {
                try {
                    JsonFactory factory = new JsonFactory();
                    ObjectMapper mapper = new ObjectMapper(factory);
                    // The parser needs a codec for readValueAsTree, so the factory and mapper are
                    // linked before the parser is created.
                    factory.setCodec(mapper);
                    JsonParser jsonParser = factory.createParser(savedUserMenu);
                    JsonNode userMenuNode = jsonParser.readValueAsTree();
                    if (null != userMenuNode && !userMenuNode.isNull()) {
                        Iterator<String> i = userMenuNode.fieldNames();
                        // Only the first key is used; an empty stored object makes next() throw
                        // NoSuchElementException, which the catch below logs.
                        String APIHash = i.next();
                        if (null != APIHash) {
                            JsonNode menuNode = userMenuNode.get(APIHash);
                            if (null != menuNode && !menuNode.isNull()) {
                                KGOMenus userMenu = KGOMenus.parseMenuNode(menuNode);
                                // The hash and the menu are assigned together, and only after the
                                // menu node parsed, so the two always describe the same response.
                                mUserMenuAPIHash = APIHash;
                                mUserMenuData = userMenu;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error loading user menu data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
        return mUserMenuData;
    }

    /**
     * Mirrors getUserMenuData for the navigation menu, stored under the NavigationMenu key in the
     * same hash-keyed format.
     */
    public static KGOMenuInterface getNavigationMenuData() {
        if (AppConfig.supportsMenusAPI() && (mNavigationMenuAPIHash == null || mNavigationMenuData == null)) {
            String savedNavigationMenu = getSitePreference("NavigationMenu");
            if (savedNavigationMenu != null) {
                try {
                    JsonFactory factory = new JsonFactory();
                    ObjectMapper mapper = new ObjectMapper(factory);
                    factory.setCodec(mapper);
                    JsonParser jsonParser = factory.createParser(savedNavigationMenu);
                    JsonNode navigationMenuNode = jsonParser.readValueAsTree();
                    if (null != navigationMenuNode && !navigationMenuNode.isNull()) {
                        Iterator<String> i = navigationMenuNode.fieldNames();
                        String APIHash = i.next();
                        if (null != APIHash) {
                            JsonNode menuNode = navigationMenuNode.get(APIHash);
                            if (null != menuNode && !menuNode.isNull()) {
                                KGOMenus navigationMenu = KGOMenus.parseMenuNode(menuNode);
                                mNavigationMenuAPIHash = APIHash;
                                mNavigationMenuData = navigationMenu;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error loading navigation menu data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
        return mNavigationMenuData;
    }

    /**
     * Stored theme data is a JSON object keyed by the hash it was saved under; it is accepted only
     * when that key matches the current hash or no current hash is held, otherwise the stored
     * entry is deleted. On success the theme is re-saved and its listeners are told.
     */
    public static SiteTheme getThemeData() {
        // Do we already have theme data loaded?
        if (mSiteTheme == null) {
            // If not, does this site support the site config API?
            if (AppConfig.supportsMenusAPI()) {
                // If so, grab theme data from site config API response
                String savedTheme = getSitePreference("SiteTheme");
                if (savedTheme != null) {
                    try {
                        SiteTheme result = new SiteTheme();
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        factory.setCodec(mapper);
                        JsonParser jsonParser = factory.createParser(savedTheme);
                        JsonNode saveTheme = jsonParser.readValueAsTree();
                        if (null != saveTheme && !saveTheme.isNull()) {
                            Iterator<String> i = saveTheme.fieldNames();
                            String APIHash = i.next();
                            // E.g. stored {"h1": {...}} with mSiteConfigAPIHash "h2" is rejected
                            // and deleted, while with mSiteConfigAPIHash null it is accepted.
                            if (null != APIHash && (mSiteConfigAPIHash == null || (mSiteConfigAPIHash != null && mSiteConfigAPIHash.equals(APIHash)))) {
                                JsonNode siteTheme = saveTheme.get(APIHash);
                                if (null != siteTheme && !siteTheme.isNull()) {
                                    result.parseThemeVars(siteTheme);
                                    mSiteTheme = result;
                                    // Re-saving wraps the data under the hash that
                                    // getSiteConfigAPIHash returns now, which may itself be
                                    // restored from storage during this call.
                                    saveThemeData(siteTheme);
                                    // Listeners are told only after mSiteTheme is set, so any
                                    // getThemeData call they make returns the new theme without
                                    // reparsing.
                                    result.updateListeners();
                                }
                            } else {
                                // Data hash doesn't match previous saved hash
                                removeSitePreference("SiteTheme");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading theme data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            } else {
                // If not, grab theme data from legacy hello response
                String savedTheme = getSitePreference("LegacySiteTheme");
                if(savedTheme != null) {
                    try {
                        SiteTheme result = new SiteTheme();
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        factory.setCodec(mapper);
                        JsonParser jsonParser = factory.createParser(savedTheme);
                        JsonNode saveTheme = jsonParser.readValueAsTree();
                        if (null != saveTheme && !saveTheme.isNull()) {
                            Iterator<String> i = saveTheme.fieldNames();
                            String hash = i.next();
                            // The legacy key is the state hash, which is never restored from
                            // storage in legacy mode, so after a restart a stored legacy theme
                            // under any key is accepted.
                            if (null != hash && (mStateHash == null || (mStateHash != null && mStateHash.equals(hash)))) {
                                JsonNode siteTheme = saveTheme.get(hash);
                                if (null != siteTheme && !siteTheme.isNull()) {
                                    result.parseThemeVars(siteTheme);
                                    mSiteTheme = result;
                                    saveThemeData(siteTheme);
                                    result.updateListeners();
                                }
                            } else {
                                // Data hash doesn't match previous saved hash
                                removeSitePreference("LegacySiteTheme");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading theme data from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        }
        return mSiteTheme;
    }

    /**
     * Wraps the data as {hash: data} under the site config hash with the menus API, or under the
     * state hash without it; when that hash is null nothing is saved. Errors are only logged.
     */
    public static void saveThemeData(JsonNode themeData) {
        if (themeData != null && !themeData.isNull()) {
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                ObjectNode saveThemeWrapper = mapper.createObjectNode();
                if (AppConfig.supportsMenusAPI()) {
                    if (getSiteConfigAPIHash() != null) {
                        saveThemeWrapper.set(getSiteConfigAPIHash(), themeData);
                        setSitePreference("SiteTheme", saveThemeWrapper.toString());
                    }
                } else {
                    if (getStateHash() != null) {
                        saveThemeWrapper.set(getStateHash(), themeData);
                        setSitePreference("LegacySiteTheme", saveThemeWrapper.toString());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error saving theme data: " + e.toString());
            }
        }
    }

    /**
     * Replaces the in-memory theme only; nothing is written to storage and no theme listeners are
     * notified here.
     */
    public static void setThemeData(SiteTheme siteTheme) {
        if (AppConfig.supportsMenusAPI()) {

        }
        mSiteTheme = siteTheme;
    }

    /**
     * Restores the group links with the same hash-key rules as getThemeData: the site config hash
     * and NavigationGroupLinks key with the menus API, the state hash and
     * LegacyNavigationGroupLinks key without it.
     */
    public static Map<String, KGONavigationLink> getNavigationGroupLinks() {
        // Do we already have group link data loaded?
        if (mNavigationGroupLinks == null) {
            // If not, does this site support the site config API?
            if (AppConfig.supportsMenusAPI()) {
                // If so, grab group link data from site config API response
                String savedLinks = getSitePreference("NavigationGroupLinks");
                if (savedLinks != null) {
                    try {
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        factory.setCodec(mapper);
                        JsonParser jsonParser = factory.createParser(savedLinks);
                        JsonNode savedLinksRoot = jsonParser.readValueAsTree();
                        if (null != savedLinksRoot && !savedLinksRoot.isNull()) {
                            Iterator<String> i = savedLinksRoot.fieldNames();
                            String hash = i.next();
                            if (null != hash && (mSiteConfigAPIHash == null || (mSiteConfigAPIHash != null && mSiteConfigAPIHash.equals(hash)))) {
                                JsonNode navigationNode = savedLinksRoot.get(hash);
                                if (null != navigationNode && !navigationNode.isNull()) {
                                  // The two stored formats are parsed by different readers,
                                  // OKSiteconfig here and KGOLegacyNavigation in the legacy
                                  // branch, which is why they use separate storage keys.
                                  mNavigationGroupLinks = OKSiteconfig.navigationGroupLinksFromJsonParser(navigationNode);
                                  new StringBuilder("Successfully restored navigation group links with ").append(mNavigationGroupLinks.size()).append(" items in KurogoSite");
                                }
                            } else {
                                // Data hash doesn't match previous saved hash
                                removeSitePreference("NavigationGroupLinks");
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Error loading navigation group links from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            } else {
                // If not, grab group link data from legacy hello response
                String savedLinks = getSitePreference("LegacyNavigationGroupLinks");
                  if(savedLinks != null) {
                    try {
                        JsonFactory factory = new JsonFactory();
                        ObjectMapper mapper = new ObjectMapper(factory);
                        factory.setCodec(mapper);
                        JsonParser jsonParser = factory.createParser(savedLinks);
                        JsonNode savedLinksRoot = jsonParser.readValueAsTree();
                        if (null != savedLinksRoot && !savedLinksRoot.isNull()) {
                            Iterator<String> i = savedLinksRoot.fieldNames();
                            String hash = i.next();
                            if (null != hash && (mStateHash == null || (mStateHash != null && mStateHash.equals(hash)))) {
                                JsonNode navigationNode = savedLinksRoot.get(hash);
                                if (null != navigationNode && !navigationNode.isNull()) {
                                  mNavigationGroupLinks = KGOLegacyNavigation.navigationGroupLinksFromJsonParser(navigationNode);
                                  new StringBuilder("Successfully restored legacy navigation group links with ").append(mNavigationGroupLinks.size()).append(" items in KurogoSite");
                                }
                            } else {
                                // Data hash doesn't match previous saved hash
                                removeSitePreference("LegacyNavigationGroupLinks");
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error loading legacy navigation group links from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        }
        return mNavigationGroupLinks;
    }

    /**
     * Same wrapping and hash choice as saveThemeData; nothing is saved while the relevant hash is
     * null.
     */
    public static void saveNavigationGroupLinks(JsonNode groupLinksData) {
        if (groupLinksData != null && !groupLinksData.isNull()) {
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                ObjectNode saveWrapper = mapper.createObjectNode();
                if (AppConfig.supportsMenusAPI()) {
                    if (getSiteConfigAPIHash() != null) {
                        saveWrapper.set(getSiteConfigAPIHash(), groupLinksData);
                        setSitePreference("NavigationGroupLinks", saveWrapper.toString());
                    }
                } else {
                    if (getStateHash() != null) {
                        saveWrapper.set(getStateHash(), groupLinksData);
                        setSitePreference("LegacyNavigationGroupLinks", saveWrapper.toString());
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error saving navigation group links: " + e.toString());
            }
        }
    }

    /**
     * groupLinks must be non-null, since size() is read before assignment; only the in-memory map
     * changes, storage is left as it is.
     */
    public static void setNavigationGroupLinks(Map<String, KGONavigationLink> groupLinks) {
        if (AppConfig.supportsMenusAPI()) {
            new StringBuilder("Set navigation group links with ").append(groupLinks.size()).append(" items in KurogoSite");
        } else {
            new StringBuilder("Set legacy navigation group links with ").append(groupLinks.size()).append(" items in KurogoSite");
        }
        mNavigationGroupLinks = groupLinks;
    }

    /**
     * Returns null when no links are loaded or stored, or when groupID has no entry; the links may
     * be restored from storage on this call.
     */
    public static KGOURL getHomeURLForNavigationGroup(String groupID) {
        KGOURL result = null;
        Map<String, KGONavigationLink> groupList = getNavigationGroupLinks();
        if (null != groupList) {
            KGONavigationLink navigationLink = getNavigationGroupLinks().get(groupID);
            if (null != navigationLink) {
                result = navigationLink.mURL;
            }
        }
        return result;
    }

    /**
     * Returns null when AppConfig yields no store for the current id, for instance while mSiteId
     * is still unset, or when the key is absent.
     */
    private static String getSitePreference(String key) {
        String result = null;
        SharedPreferences preferences = AppConfig.getSitePreferences(mSiteId);
        if (preferences != null) {
            result = preferences.getString(key, null);
        }
        return result;
    }

    /**
     * apply() makes the value visible to later reads at once and writes it to disk asynchronously;
     * with no store for the current id the value is silently discarded.
     */
    public static void setSitePreference(String key, String value) {
        SharedPreferences preferences = AppConfig.getSitePreferences(mSiteId);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
            new StringBuilder("Saved to persistent storage for site ID: ").append(mSiteId).append(" | Key: ").append(key).append(" | Value: ").append(value);
        }
    }

    /**
     * Removes the key only from the current site's store; in-memory values mirroring it are left
     * untouched.
     */
    private static void removeSitePreference(String key) {
        SharedPreferences preferences = AppConfig.getSitePreferences(mSiteId);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.remove(key);
            editor.apply();
            new StringBuilder("Removed preference '").append(key).append("' from persistent storage for site ID: ").append(mSiteId);
        }
    }

    /**
     * Shows the shared static base URL, so all instances print the same URL and differ only in the
     * identity part from Object.toString.
     */
    @Override
    public final String toString()
    {
        return (mBaseUrl != null ? mBaseUrl : "NO BASE URL") + " (" + super.toString() + ")";
    }

    /**
     * Reads from LastKnownSiteHomeHasNavigation with the menus API or
     * LastKnownLegacySiteHomeHasNavigation without it, applying the same hash-key match as the
     * theme. A restored value makes the current ModuleActivity refresh its action bar.
     */
    public static String getSiteHomeHasNavigation() {
        if (mSiteHomeHasNavigation == null) {
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                factory.setCodec(mapper);
                String savedNavigationData;
                if (AppConfig.supportsMenusAPI()) {
                    savedNavigationData = getSitePreference("LastKnownSiteHomeHasNavigation");
                } else {
                    savedNavigationData = getSitePreference("LastKnownLegacySiteHomeHasNavigation");
                }
                if (savedNavigationData != null) {
                    JsonParser jsonParser = factory.createParser(savedNavigationData);
                    JsonNode savedNavigationNode = jsonParser.readValueAsTree();
                    if (null != savedNavigationNode && !savedNavigationNode.isNull()) {
                        Iterator<String> i = savedNavigationNode.fieldNames();
                        String hash = i.next();
                        if (null != hash) {
                            JsonNode navigationJsonNode = savedNavigationNode.get(hash);
                            if (null != navigationJsonNode && !navigationJsonNode.isNull()) {
                                if (AppConfig.supportsMenusAPI()) {
                                    // Unlike the theme, a stored entry whose key mismatches is
                                    // left in storage; it is just not used.
                                    if (mSiteConfigAPIHash == null || (mSiteConfigAPIHash != null && mSiteConfigAPIHash.equals(hash))) {
                                        mSiteHomeHasNavigation = navigationJsonNode.asText();
                                        new StringBuilder("Successfully restored SiteHomeHasNavigation from persistent storage, value: ").append(mSiteHomeHasNavigation);
                                        // The action bar depends on this flag, so the visible
                                        // module screen is refreshed right after the value is
                                        // restored.
                                        if (KurogoApplication.getApplication().sCurrentActivity instanceof ModuleActivity) {
                                            ((ModuleActivity) KurogoApplication.getApplication().sCurrentActivity).hideShowActionBar();
                                        }
                                    }
                                } else {
                                    if (mStateHash == null || (mStateHash != null && mStateHash.equals(hash))) {
                                        mSiteHomeHasNavigation = navigationJsonNode.asText();
                                        new StringBuilder("Successfully restored SiteHomeHasNavigation from persistent storage, value: ").append(mSiteHomeHasNavigation);
                                        if (KurogoApplication.getApplication().sCurrentActivity instanceof ModuleActivity) {
                                            ((ModuleActivity) KurogoApplication.getApplication().sCurrentActivity).hideShowActionBar();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error loading SiteHomeHasNavigation from persistent storage: " + e.toString() + " | " + Arrays.toString(e.getStackTrace()));
            }
        }
        return mSiteHomeHasNavigation;
    }

    /**
     * A null value or one equal to the held value is ignored; otherwise the value is kept in
     * memory and stored under the hash known at this moment, and the current ModuleActivity
     * refreshes its action bar.
     */
    public static void setSiteHomeHasNavigation(String homeNavVal) {
        if(homeNavVal != null && (mSiteHomeHasNavigation == null || (mSiteHomeHasNavigation != null && !mSiteHomeHasNavigation.equals(homeNavVal))) ) {
            new StringBuilder("SiteHasHomeNavigation has changed from '").append(mSiteHomeHasNavigation).append("' to '").append(homeNavVal).append("'");
            mSiteHomeHasNavigation = homeNavVal;
            try {
                JsonFactory factory = new JsonFactory();
                ObjectMapper mapper = new ObjectMapper(factory);
                ObjectNode saveNavigationWrapper = mapper.createObjectNode();
                if (AppConfig.supportsMenusAPI()) {
                    // The stored entry is keyed by the current site config hash, so after a later
                    // hash change getSiteHomeHasNavigation will no longer accept it.
                    saveNavigationWrapper.put(getSiteConfigAPIHash(), mSiteHomeHasNavigation);
                    setSitePreference("LastKnownSiteHomeHasNavigation", saveNavigationWrapper.toString());
                } else {
                    saveNavigationWrapper.put(getStateHash(), mSiteHomeHasNavigation);
                    setSitePreference("LastKnownLegacySiteHomeHasNavigation", saveNavigationWrapper.toString());
                }
            } catch (Exception e) {
                Log.e(TAG, "Error saving SiteHomeHasNavigation: " + e.toString());
            }
            // Trigger action bar update
            if(KurogoApplication.getApplication().sCurrentActivity instanceof ModuleActivity) {
                ((ModuleActivity)KurogoApplication.getApplication().sCurrentActivity).hideShowActionBar();
            }
        }
    }

    /**
     * Restored lazily from storage; stays null until a module id is set or stored for this site.
     */
    public static String getMessagingModuleId() {
        if (mMessagingModuleId == null) {
            String savedModuleId = getSitePreference("MessagingModuleId");
            if (savedModuleId != null) {
                mMessagingModuleId = savedModuleId;
            }
        }
        return mMessagingModuleId;
    }

    /**
     * A null id is ignored and an unchanged id causes no write.
     */
    public static void setMessagingModuleId(String moduleId) {
        if (moduleId != null && (mMessagingModuleId == null || (mMessagingModuleId != null && !moduleId.equals(mMessagingModuleId)))) {
            new StringBuilder("Messaging Module ID has changed from '").append(mMessagingModuleId).append("' to '").append(moduleId).append("'");
            mMessagingModuleId = moduleId;
            setSitePreference("MessagingModuleId", mMessagingModuleId);
        }
    }

    /**
     * Only the stored copy is removed; the in-memory id stays until clearSiteData runs on a site
     * switch.
     */
    public static void removeMessagingModuleId() {
        removeSitePreference("MessagingModuleId");
    }

    /**
     * With the menus API it restores the hashes before the data that checks them: deploy and state
     * hash first, then the config hash before theme, home navigation flag and group links, then
     * menus, unread count and messaging module id. Without it only theme, home navigation flag and
     * group links are restored.
     */
    public static void restoreSiteDataFromPersistentStorage() {
        if (AppConfig.supportsMenusAPI()) {
            if (mDeployHash == null) {
                if (AppConfig.supportsMenusAPI() && mDeployHash == null) {
                    String savedDeploy = getSitePreference("LastKnownDeployHash");
                    if (savedDeploy != null) {
                        mDeployHash = savedDeploy;
                    }
                }
                if (mDeployHash != null) {
                    new StringBuilder("Restored Deploy Hash to: ").append(mDeployHash);
                }
            }
            if (mStateHash == null) {
                getStateHash();
                if (mStateHash != null) {
                    new StringBuilder("Restored State Hash to: ").append(mStateHash);
                }
            }
            // These three loads run only when the config hash was missing, and after it is
            // restored, so their stored keys are checked against the restored hash.
            if (mSiteConfigAPIHash == null) {
                getSiteConfigAPIHash();
                getThemeData();
                getSiteHomeHasNavigation();
                getNavigationGroupLinks();
                if (mSiteConfigAPIHash != null) {
                    new StringBuilder("Restored Site Config API Hash to: ").append(mSiteConfigAPIHash);
                }
            }
            if (mNavigationMenuData == null) {
                getNavigationMenuData();
                if (mNavigationMenuAPIHash != null && mNavigationMenuData != null) {
                    new StringBuilder("Restored Navigation Menu API Hash to: ").append(mNavigationMenuAPIHash);
                }
            }
            if (mUserMenuData == null) {
                getUserMenuData();
                if (mUserMenuAPIHash != null && mUserMenuData != null) {
                    new StringBuilder("Restored User Menu API Hash to: ").append(mUserMenuAPIHash);
                }
            }
            if (mUnreadMessageCount == null) {
                getUnreadMessageCount();
                if (mUnreadMessageCount != null) {
                    new StringBuilder("Restored Unread Message Count to: ").append(mUnreadMessageCount);
                }
            }
            if (mMessagingModuleId == null) {
                getMessagingModuleId();
                if (mMessagingModuleId != null) {
                    new StringBuilder("Restored Messaging Module Id to: ").append(mMessagingModuleId);
                }
            }
        } else {
            // The legacy state hash is not restored from storage, so these loads accept stored
            // entries under any hash key.
            if (mSiteTheme == null) {
                getThemeData();
            }
            if (mSiteHomeHasNavigation == null) {
                getSiteHomeHasNavigation();
            }
            if (mNavigationGroupLinks == null) {
                getNavigationGroupLinks();
            }
        }
    }

    /**
     * Drops per-site hashes and cached data but keeps the base URL, id, name, home URL, authority
     * and all listeners; it also clears the messaging module id, which clearState keeps.
     */
    private static void clearSiteData() {
        mMessagingModuleId = null;
        mStateHash = null;
        mDeployHash = null;
        mSiteConfigAPIHash = null;
        mUserMenuAPIHash = null;
        mNavigationMenuAPIHash = null;
        mUnreadMessageCount = null;
        mSiteHomeHasNavigation = null;
        mSiteTheme = null;
        mUserMenuData = null;
        mNavigationMenuData = null;
        mNavigationGroupLinks = null;
    }

}
