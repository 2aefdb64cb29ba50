package welbemex.kurogo.kgourl;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.Constants;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.plugin.AndroidComponentPlugin;
import welbemex.kurogo.plugin.PluginURL;
import welbemex.kurogo.site.KurogoSite;

import okhttp3.HttpUrl;

/**
 * An object used to consistently handle URLs in the app that may contain data in the form
 * of query strings. The "Absolute URL" carries every parsed param. The "Internal URL" carries
 * only the internal params (those starting with _kgologin_ or _kgourl_, except _kgourl_lat).
 * The "External URL" carries only the non-internal params for external URL types, and every
 * param otherwise.
 */
public class KGOURL {
    public static final String TAG = KGOURL.class.getSimpleName();

    private Uri mInternalURL = null;
    public Uri mExternalURL = null;
    public Uri mAbsoluteURL = null;
    /**
     * The input string exactly as given, before normalization or resolution; isLoginUrl checks its
     * prefix.
     */
    private String mOriginalURL = null;
    private final HashMap<String, String> mInternalParams = new HashMap<String, String>();
    private final HashMap<String, String> mExternalParams = new HashMap<String, String>();
    public final HashMap<String, String> mAllParams = new HashMap<String, String>();
    /**
     * Keys that appeared without '=' in the query. They are kept out of the maps and written back
     * as bare keys at the front of each rebuilt query, so a flag such as "flag" never gains a
     * value.
     */
    private final ArrayList<String> mNullParams = new ArrayList<String>();
    /**
     * generateKGOURL only assigns this while it is null, so a later reparse through addParam or
     * setScheme keeps the first type.
     */
    public String mURLType = null;
    private String mNavigationParent = null;

    /**
     * Types whose external URL drops the internal _kgologin_/_kgourl_ params; every other type
     * keeps all params in mExternalURL.
     */
    private static final Set<String> EXTERNAL_TYPES = new HashSet<String>();
    /**
     * Navigation parent values exposed through getStaticNavigationParentTypes; nothing in this
     * class reads them.
     */
    private static final Set<String> STATIC_NAVIGATION_PARENT_TYPES = new HashSet<String>();
    static {
        EXTERNAL_TYPES.add("external");
        EXTERNAL_TYPES.add("native_app");
        EXTERNAL_TYPES.add("native_plugin");
        EXTERNAL_TYPES.add("share");
        EXTERNAL_TYPES.add("email");
        EXTERNAL_TYPES.add("phone");
        EXTERNAL_TYPES.add("sms");

        STATIC_NAVIGATION_PARENT_TYPES.add("none");
        STATIC_NAVIGATION_PARENT_TYPES.add("site");
        STATIC_NAVIGATION_PARENT_TYPES.add("current");
        STATIC_NAVIGATION_PARENT_TYPES.add("module");
    }

    /**
     * Any exception during parsing is logged and swallowed, leaving the URL fields null; forString
     * turns that into a null result.
     */
    protected KGOURL(String url) {
        try {
            generateKGOURL(url);
        } catch (Exception e) {
            Log.d(TAG, "Exception creating KGOURL: " + e.toString());
        }

    }

    private void generateKGOURL( String url ) {
        // A null or empty string leaves every field unset, so forString returns null for it.
        if (url == null || url.isEmpty()) return;

        // Only mNullParams is reset; the three param maps keep entries from an earlier parse, so a
        // rebuild through addParam adds to them rather than replacing them.
        mOriginalURL = url;
        // The valueless params are read again from this URL below.
        mNullParams.clear();

        Uri normalizedUrl = Uri.parse(url).normalizeScheme();

        // A relative input such as "/news?id=3" is resolved against the app URL with OkHttp. If
        // either parse fails the URI stays relative and has no scheme, so generation stops below.
        if (normalizedUrl.isRelative()) {
            HttpUrl baseUrl = HttpUrl.parse(AppConfig.getAppUrl());
            if (baseUrl != null) {
                HttpUrl newUrl = baseUrl.resolve(url);
                if (newUrl != null) {
                    normalizedUrl = Uri.parse(newUrl.toString());
                }
            }
        }

        String scheme = normalizedUrl.getScheme();

        if (scheme == null) {
            Log.d(TAG, "Unable to determine scheme for URI: " + normalizedUrl.toString());
            return;
        }

        if (scheme.equals("kgo")) {
            if (mURLType == null) {
                mURLType = normalizedUrl.getHost();
            }

            if (mURLType != null && (mURLType.equals("web") || mURLType.equals("api"))) {
                normalizedUrl = convertKGOURLToHttps(normalizedUrl);
            }

        }

        // Only hierarchical URIs with a non-empty query are split into params; opaque ones such as
        // "mailto:a@b" contribute none.
        if ( normalizedUrl.isHierarchical() && normalizedUrl.getQuery() != null && !normalizedUrl.getQuery().isEmpty()  ) {

            KGOURLQuerySanitizer kgoUrlQuerySanitizer = new KGOURLQuerySanitizer();
            kgoUrlQuerySanitizer.setAllowUnregisteredParamaters(true); // Allow Unregisted Params
            kgoUrlQuerySanitizer.setUnregisteredParameterValueSanitizer(KGOURLQuerySanitizer.getAllButNulLegal()); // Don't touch the params
            kgoUrlQuerySanitizer.parseQuery(normalizedUrl.getEncodedQuery()); // Parse the Query Params
            Set<String> queryKeys = kgoUrlQuerySanitizer.getParameterSet(); // What Parameters ?


            if (queryKeys != null && queryKeys.size() > 0) {

                for (String key : queryKeys) {
                    String value = kgoUrlQuerySanitizer.getValue(key);
                    if (value == null) {
                        mNullParams.add(key);
                    } else {
                        // Internal keys start with _kgologin_ or _kgourl_. Any key starting with
                        // _kgourl_lat, such as _kgourl_lat or _kgourl_latitude, is counted as
                        // external.
                        boolean isInternal = key.startsWith("_kgologin_") || (key.startsWith("_kgourl_") && !key.startsWith("_kgourl_lat"));
                        if (isInternal) {
                            mInternalParams.put(key, value);
                            if (mURLType == null && key.equals("_kgourl_type")) {
                                mURLType = value;
                            } else if (key.equals("_kgourl_navigationparent")) {
                                mNavigationParent = value;
                            }
                        } else {
                            mExternalParams.put(key, value);
                        }

                        // Every valued param also lands in mAllParams, so the absolute URL carries
                        // both kinds.
                        mAllParams.put(key, value);
                    }
                }
            }

        }

        // Fallback that derives the type from the scheme, e.g. tel:555 gives "phone" and mailto:
        // gives "email".
        if (mURLType == null) {
            switch (scheme) {
                case "phone":
                case "tel":
                    mURLType = "phone";
                    break;
                case "email":
                case "mailto":
                    mURLType = "email";
                    break;
                case "sms":
                    mURLType = "sms";
                    break;
                case "webcal":
                    mURLType = "webcal";
                    break;
            }
        }


        // A remaining hierarchical URL is "web" when its host equals the site base host and its
        // path agrees with the base path, and "external" otherwise. Opaque URLs with an unlisted
        // scheme fall through to "unknown".
        if (mURLType == null && normalizedUrl.isHierarchical() && KurogoSite.getBaseUrl() != null) {
            Uri siteUri = Uri.parse(KurogoSite.getBaseUrl());

            if (hostMatch(siteUri, normalizedUrl) && matchesPathBeginsWith(siteUri, normalizedUrl)) {
                mURLType = "web";
            } else {
                mURLType = "external";
            }
        }


        if (mURLType == null) {
            mURLType = "unknown";
        }

        // The type is recorded in the internal params but not in mAllParams. mInternalURL
        // therefore always names it, while hasParam("_kgourl_type") stays false unless the query
        // held it.
        if (!mInternalParams.containsKey("_kgourl_type")) {
            mInternalParams.put("_kgourl_type", mURLType);
        }


        // All three Uris come from the same normalized URI and differ only in their query.
        mAbsoluteURL = createUriWithQueryFromUri(normalizedUrl, mAllParams);
        mInternalURL = createUriWithQueryFromUri(normalizedUrl, mInternalParams);

        if (EXTERNAL_TYPES.contains(mURLType)) {
            mExternalURL = createUriWithQueryFromUri(normalizedUrl, mExternalParams);
        } else {
            mExternalURL = createUriWithQueryFromUri(normalizedUrl, mAllParams);
        }

    }

    /**
     * Returns null whenever generation did not reach its end, because mExternalURL is the last
     * field set.
     */
    public static KGOURL forString(String urlString) {
        KGOURL url = new KGOURL(urlString);

        if (url.getExternalString() == null) {
            return null;
        }


        return url;

    }

    public static KGOURL getAppLink( Intent intent ) {

        // Only intents that carry both an action and a data URI are treated as links.
        if (intent.getAction() == null || intent.getData() == null) {
            return null;
        }

        KGOURL deepLink = forString(intent.getData().toString());

        if (deepLink == null) {
            return null;
        }

        // addParam reparses the absolute URL with the param appended. Because the type is already
        // set, the added _kgourl_type enters the params but does not change getURLTypeRaw.
        if (!deepLink.hasParam("_kgourl_type")) {
            deepLink.addParam("_kgourl_type", "internal");
        }


        String navigationParent = deepLink.getParam("_kgourl_navigationparent");

        // A missing, empty or "current" navigation parent is replaced by "internal".
        if (navigationParent == null || navigationParent.isEmpty() || navigationParent.equals("current") ) {
            deepLink.addParam("_kgourl_navigationparent", "internal");
        }

        Log.d(TAG, "Opening App Link: " + deepLink.getAbsoluteString());
        return deepLink;

    }

    /**
     * Rebuilds the query of uri from params, whose HashMap order is not fixed, then puts the
     * shared mNullParams keys in front. Example: mNullParams [flag] and params {a=1} give
     * "?flag&a=1".
     */
    private Uri createUriWithQueryFromUri(Uri uri, HashMap<String, String> params) {


        // Build the new URI
        Uri.Builder uriBuilder = uri.normalizeScheme().buildUpon();


        // Opaque URIs keep their original text; only hierarchical ones get their query replaced.
        if (!uri.isOpaque()) {
            uriBuilder.clearQuery();

            // Place the params into the new URI
            for (String name : params.keySet()) {
                uriBuilder.appendQueryParameter(name, params.get(name));
            }
        }


        // If statement to save some time from creating an unnecessary string builder
        if (mNullParams.isEmpty()) {
            return uriBuilder.build().normalizeScheme();
        }

        // Get our newly built query ( free of null params )
        String encodedQuery = uriBuilder.build().getEncodedQuery();

        StringBuilder queryBuilder = new StringBuilder();

        // Re-add the valueless params in the order they were parsed
        for (Iterator<String> iter = mNullParams.iterator(); iter.hasNext(); ) {
            String key = iter.next();
            KGOURLQuerySanitizer reEncodingSanitizer = new KGOURLQuerySanitizer();

            // Keys are unescaped and then re-encoded with Uri.encode, so a key holding a space is
            // written as %20.
            String encodedKey = Uri.encode(reEncodingSanitizer.unescape(key));

            queryBuilder.append(encodedKey);

            // A separator follows every bare key except the last, which gets one only if a valued
            // query follows it.
            if (iter.hasNext()) {
                queryBuilder.append("&");
            } else if (encodedQuery != null && !encodedQuery.isEmpty()) {
                queryBuilder.append("&");
            }
        }

        // The valueless params go in front of the rest of the query
        if (encodedQuery != null) {
            queryBuilder.append(encodedQuery);
        }

        uriBuilder.encodedQuery(queryBuilder.toString());

        // And return the result

        return uriBuilder.build().normalizeScheme();
    }

    private static Uri convertKGOURLToHttps( Uri url ) {


        List<String> pathSegments = url.getPathSegments();
        // getQueryParameterNames returns names in query order; the values are then read from the
        // sanitizer so they stay unmodified.
        Set<String> parameterKeys = url.getQueryParameterNames();



        Uri.Builder httpUrlBuilder = Uri.parse(KurogoSite.getBaseUrl()).buildUpon();


        for (String pathSegment : pathSegments) {
            httpUrlBuilder.appendPath(pathSegment);
        }


        KGOURLQuerySanitizer kgoUrlQuerySanitizer = new KGOURLQuerySanitizer();
        kgoUrlQuerySanitizer.setAllowUnregisteredParamaters(true); // Allow Unregisted Params
        kgoUrlQuerySanitizer.setUnregisteredParameterValueSanitizer(KGOURLQuerySanitizer.getAllButNulLegal()); // Don't touch the params
        if (url.getEncodedQuery() != null) {
            kgoUrlQuerySanitizer.parseQuery(url.getEncodedQuery()); // Parse the Query Params
        }




        ArrayList<String> nullParamArray = new ArrayList<>();

        // Keys with no value are collected and later prefixed as bare keys, the same way
        // createUriWithQueryFromUri does it.
        for ( String parameterKey : parameterKeys ) {

            String value = kgoUrlQuerySanitizer.getValue(parameterKey);

            if (value == null) {
                nullParamArray.add(parameterKey);
            } else {
                httpUrlBuilder.appendQueryParameter(parameterKey, value);
            }
        }

        // When there are no valueless keys, the built URI is returned as is.
        if (nullParamArray.isEmpty()) {
            return httpUrlBuilder.build();
        }


        String encodedQuery = httpUrlBuilder.build().getEncodedQuery();

        StringBuilder queryBuilder = new StringBuilder();
        // Re-add the valueless params in the order they were parsed
        for (Iterator<String> iter = nullParamArray.iterator(); iter.hasNext(); ) {
            String key = iter.next();
            KGOURLQuerySanitizer reEncodingSanitizer = new KGOURLQuerySanitizer();

            String encodedKey = Uri.encode(reEncodingSanitizer.unescape(key));

            queryBuilder.append(encodedKey);

            if (iter.hasNext()) {
                queryBuilder.append("&");
            } else if (encodedQuery != null && !encodedQuery.isEmpty()) {
                queryBuilder.append("&");
            }
        }
        // The valueless params go in front of the rest of the query
        if (encodedQuery != null) {
            queryBuilder.append(encodedQuery);
        }

        httpUrlBuilder.encodedQuery(queryBuilder.toString());

        return httpUrlBuilder.build();
    }

    /**
     * True only when _kgourl_siteswitch is non-empty and the type is "app" or "site".
     */
    public final boolean isSiteSwitchURL() {
        String siteSwitch = mInternalParams.get("_kgourl_siteswitch");

        if ((siteSwitch != null && !siteSwitch.isEmpty())
                && (isType("app") || isType("site"))) {
            return true;
        }

        return false;

    }

    public final boolean isContactUrl() {
        return mURLType.equals("phone") || mURLType.equals("email") || mURLType.equals("sms");
    }

    /**
     * True when the original string starts with Constants.PLAIN_URL_NO_TABS or the params carry
     * _kgologin_action.
     */
    public final boolean isLoginUrl() {
        return getOriginalString().startsWith(Constants.PLAIN_URL_NO_TABS) || hasParam("_kgologin_action");
    }

    public final boolean isNativeUrl() {
        return mURLType.equals("native_app");
    }

    public final boolean isExternalTypeUrl() {
        return mURLType.equals("external");
    }

    /**
     * True only when getPlugin resolves to an ActivityPlugin; a plugin of another kind is logged
     * and yields false.
     */
    public final boolean isPluginUrl() {
        AndroidComponentPlugin componentPlugin = getPlugin();

        if (componentPlugin != null && !(componentPlugin instanceof ActivityPlugin)) {
            Log.w(TAG, "Plugin is not an activity " + componentPlugin.mName);
        }

        return componentPlugin instanceof ActivityPlugin;
    }



    /**
     * Pages match when their external strings are equal. For non-external types these strings
     * include the internal params, so differing _kgourl_ values make two pages differ.
     */
    public static boolean isSamePage(KGOURL urlA, KGOURL urlB) {
        if (urlA == null || urlB == null) return false;

        return urlA.getExternalString().equals(urlB.getExternalString());
    }

    /**
     * A null host on uriA gives false, and a null host on uriB also gives false through equals.
     */
    public static boolean hostMatch(Uri uriA, Uri uriB) {
        if (uriA == null || uriA.getHost() == null) return false;

        return uriA.getHost().equals(uriB.getHost());
    }

    /**
     * Compares path segments position by position, ignoring positions beyond the end of uriB.
     * Example: base /campus/app matches /campus/app/news and also /campus, but not /campus/other.
     */
    private static boolean matchesPathBeginsWith(Uri uriA, Uri uriB) {
        List<String> pathSegmentsA = uriA.getPathSegments();

        if ( pathSegmentsA == null) {
            return false;
        }

        List<String> pathSegmentsB = uriB.getPathSegments();

        if ( pathSegmentsB == null ) {
            return false;
        }


        for ( String segmentA : pathSegmentsA ) {
            int indexOf = pathSegmentsA.indexOf(segmentA);

            if ( pathSegmentsB.size() > indexOf && pathSegmentsB.get(indexOf) != null && ! pathSegmentsB.get(indexOf).equals(segmentA) ) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when the scheme of the absolute URL is "intent".
     */
    public final boolean isIntentUrl() {
        Uri parsedUrl = Uri.parse(getAbsoluteString());
        if (parsedUrl != null) {
            String scheme = parsedUrl.getScheme();
            return scheme != null && scheme.equals("intent");
        }

        return false;
    }

    public final String getAbsoluteString() {
        if (mAbsoluteURL != null) {
            return mAbsoluteURL.toString();
        } else {
            return null;
        }
    }
    public final String getExternalString() {
        if (mExternalURL != null) {
            return mExternalURL.toString();
        } else {
            return null;
        }
    }
    public final String getOriginalString() {
        if (mOriginalURL != null) {
            return mOriginalURL;
        } else {
            return null;
        }
    }

    public final String getParam(String param) {
        return mAllParams.get(param);
    }

    public final boolean hasParam(String param) { return mAllParams.containsKey(param); }

    /**
     * Appends the param to the absolute URL and reparses it. The type stays as first parsed, and
     * map entries from earlier parses remain.
     */
    public final void addParam(String name, String value) {
        if (mAbsoluteURL != null) {
            generateKGOURL(mAbsoluteURL.buildUpon().appendQueryParameter(name, value).build().toString());
        } else {
            Log.d(TAG, "Absolute URL was null, which indicates that the KGOURL object was not initialized with a valid URI. Could not add parameter '" + name + "' to KGOURL.");
        }
    }
    public final String getHost() {
        if (mAbsoluteURL != null) {
            return mAbsoluteURL.getHost();
        } else {
            return null;
        }
    }

    public final String getPath() {
        if (mAbsoluteURL != null) {
            return mAbsoluteURL.getPath();
        } else {
            return null;
        }
    }

    public final String getScheme() {
        if (mAbsoluteURL != null) {
            return mAbsoluteURL.getScheme();
        } else {
            return null;
        }
    }

    /**
     * Reparses the URL with its scheme replaced; as with addParam, the earlier type is kept.
     */
    public final void setScheme( String scheme ) {
        generateKGOURL(mAbsoluteURL.buildUpon().scheme(scheme).build().toString());
    }

    public final String getNavigationParent() {
        return mInternalParams.get("_kgourl_navigationparent");
    }

    public static Set<String> getStaticNavigationParentTypes() {
        return STATIC_NAVIGATION_PARENT_TYPES;
    }

    /**
     * Only web and external URLs can name a plugin. It is given by the _kgourl_nativeplugin
     * internal param, which is URL-decoded and looked up through PluginManager.
     */
    public final AndroidComponentPlugin getPlugin() {
        if (mURLType.equals("web") || mURLType.equals("external")) {
            String pluginString = mInternalParams.get("_kgourl_nativeplugin");
            if (pluginString != null) {
                return PluginManager.getActivityPlugin(new PluginURL(Uri.decode(pluginString)));
            }
        }

        return null;
    }

    /**
     * The type as parsed, e.g. "web", "api", "external"; null only on a failed parse.
     */
    public final String getURLTypeRaw() {
        return mURLType;
    }

    /**
     * Compares against the type set at parse time; urlType must not be null.
     */
    public final boolean isType (String urlType) {
        return urlType.equals(mURLType);
    }



    @Override
    public String toString() {
        return "KGOURL: " + getAbsoluteString();
    }

}
