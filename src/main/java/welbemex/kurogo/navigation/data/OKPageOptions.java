/*
 * Turns a page response's X-Kurogo headers into an OKPageOptions snapshot that can be passed
 * between Android components as a Parcelable. fromHeaders builds the snapshot. parseHeaders pushes
 * the site-wide values (state and API hashes, unread count, app version, device string) into
 * KurogoSite and AppConfig. setOptionsInCache and getOptionsForPage keep per-page snapshots in a
 * static map keyed by the KGOURL external string, so a lookup hits only when its URL gives the
 * same key as the stored one. writeToParcel and the Parcel constructor must keep the same field
 * order.
 */
package welbemex.kurogo.navigation.data;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.site.KurogoSite;

import okhttp3.Response;

/**
 * Parser for Kurogo page response headers
 */

public class OKPageOptions implements Parcelable {
    public static final String TAG = OKPageOptions.class.getSimpleName();

    /**
     * Percent-decoded with Uri.decode when the header is present; null when the header is absent.
     */
    public volatile String mTitle;
    private volatile String mDevice;
    private volatile String mVersion; // Kurogo app version
    public volatile String mPageModule;
    public volatile String mPageCommand;
    public volatile String mNavigationGroup;
    private volatile String mStateHash;
    private volatile String mNavigationMenuAPIHash;
    private volatile String mUserMenuAPIHash;
    private volatile String mSiteConfigAPIHash;
    /**
     * Kept as the raw header string; parseHeaders parses it as an int only when it pushes the
     * value to KurogoSite.
     */
    private volatile String mUnreadMessageCount;
    // The pull-to-refresh header is treated as a boolean ("1" or "true").
    public volatile boolean mPullToRefresh;
    /**
     * True only when the header's first value is exactly "1" or "true", so "TRUE" or "yes" give
     * false; false when the header is absent.
     */
    public volatile boolean mRefreshOnReturn;

    /**
     * Per-page options keyed by KGOURL external string; nothing in this class removes entries, and
     * a new response for the same key replaces the old one.
     */
    private static final HashMap<String, OKPageOptions> sOptionsCache = new HashMap<>();

    /**
     * Returns null only for a null map; otherwise every field is set, to null for each missing
     * header and false for the two flags. Each header is read with headers.get, so whether a name
     * matches depends on the map's key comparison. For a repeated header, only its first value is
     * used.
     */
    public static OKPageOptions fromHeaders(Map<String, List<String>> headers) {
        if (headers != null) {
            final OKPageOptions options = new OKPageOptions();
            options.mTitle = headers.containsKey("X-Kurogo-Page-Title") ? Uri.decode(stringForHeader(headers, "X-Kurogo-Page-Title")) : null;
            options.mDevice = stringForHeader(headers, "X-Kurogo-Device");
            options.mVersion = stringForHeader(headers, "X-Kurogo-Version");
            options.mPageModule = stringForHeader(headers, "X-Kurogo-Page-Module");
            options.mPageCommand = stringForHeader(headers, "X-Kurogo-Page-Command");
            options.mNavigationGroup = stringForHeader(headers, "X-Kurogo-Page-NavigationGroup");
            options.mStateHash = stringForHeader(headers, "X-Kurogo-Page-StateHash");
            options.mNavigationMenuAPIHash = stringForHeader(headers, "X-Kurogo-Page-NavigationMenuAPIHash");
            options.mUserMenuAPIHash = stringForHeader(headers, "X-Kurogo-Page-UserMenuAPIHash");
            options.mSiteConfigAPIHash = stringForHeader(headers, "X-Kurogo-Page-SiteConfigAPIHash");
            options.mUnreadMessageCount = stringForHeader(headers, "X-Kurogo-Page-UnreadMessageCount");
            options.mPullToRefresh = headers.containsKey("X-Kurogo-Page-PullToRefresh") && boolForHeader(headers, "X-Kurogo-Page-PullToRefresh");
            options.mRefreshOnReturn = headers.containsKey("X-Kurogo-Page-RefreshOnReturn") && boolForHeader(headers, "X-Kurogo-Page-RefreshOnReturn");

            return options;
        } else
            return null;
    }

    /**
     * Each value is written only when it is non-empty and differs from the stored one, so
     * repeating the same headers causes no setter calls and an absent header never clears a stored
     * value.
     */
    public static void parseHeaders(Map<String, List<String>> headers) {
        OKPageOptions options = OKPageOptions.fromHeaders(headers);
        if (options != null) {
            if (!TextUtils.isEmpty(options.mStateHash)) {
                if (!options.mStateHash.equals(KurogoSite.getStateHash())) {
                    KurogoSite.setStateHash(options.mStateHash);
                }
            }

            if (!TextUtils.isEmpty(options.mNavigationMenuAPIHash)) {
                if (!options.mNavigationMenuAPIHash.equals(KurogoSite.getNavigationMenuAPIHash())) {
                    KurogoSite.setNavigationMenuAPIHash(options.mNavigationMenuAPIHash);
                }
            }

            if (!TextUtils.isEmpty(options.mUserMenuAPIHash)) {
                if (!options.mUserMenuAPIHash.equals(KurogoSite.getUserMenuAPIHash())) {
                    KurogoSite.setUserMenuAPIHash(options.mUserMenuAPIHash);
                }
            }

            if (!TextUtils.isEmpty(options.mSiteConfigAPIHash)) {
                if (!options.mSiteConfigAPIHash.equals(KurogoSite.getSiteConfigAPIHash())) {
                    KurogoSite.setSiteConfigAPIHash(options.mSiteConfigAPIHash);
                }
            }

            // Example: header "7" with stored count 3 calls the setter with the string "7"; "-1"
            // is skipped by the range test; "abc" throws NumberFormatException, which is caught
            // here so the version and device updates below still run.
            try {
                if (!TextUtils.isEmpty(options.mUnreadMessageCount)) {
                    if (Integer.parseInt(options.mUnreadMessageCount) >= 0 &&
                            Integer.parseInt(options.mUnreadMessageCount) != KurogoSite.getUnreadMessageCount()) {
                        KurogoSite.setUnreadMessageCount(options.mUnreadMessageCount);
                    }
                }
            } catch (Exception e) {
                // malformed unread message count header, ignore it
            }

            if (!TextUtils.isEmpty(options.mVersion)) {
                if (!options.mVersion.equals(AppConfig.getAppVersion())) {
                    AppConfig.setAppVersion(options.mVersion);
                }
            }

            if (!TextUtils.isEmpty(options.mDevice)) {
                if (!options.mDevice.equals(KurogoSite.getDeviceString())) {
                    KurogoSite.setDeviceString(options.mDevice);
                }
            }
        }
    }

    /**
     * Returns null when KGOURL.forString gives null or nothing is cached under the URL's external
     * string; the caller gets the cached instance itself, not a copy.
     */
    public static OKPageOptions getOptionsForPage(String urlStr) {
        final KGOURL url = KGOURL.forString(urlStr);
        if (url != null && sOptionsCache.containsKey(url.getExternalString())) {
            return sOptionsCache.get(url.getExternalString());
        }

        return null;
    }

    /**
     * Only the response headers are read; the body is not touched, so closing the response stays
     * with the caller. Returns without caching when urlKey does not parse to a KGOURL.
     */
    public static void setOptionsInCache(Response response, String urlKey) {
        final OKPageOptions options = OKPageOptions.fromHeaders(response.headers().toMultimap());
        if (options != null) {
            final KGOURL url = KGOURL.forString(urlKey);
            if (url != null) {
                sOptionsCache.put(url.getExternalString(), options);
            }
        }
    }

    /**
     * An absent header and an empty value list both give null; only the first of repeated values
     * is returned.
     */
    private static String stringForHeader(Map<String, List<String>> headers, String key) {
        List<String> values = headers.get(key);
        if (values != null && values.size() > 0) {
            return values.get(0);
        }
        return null;
    }

    private static boolean boolForHeader(Map<String, List<String>> headers, String key) {
        List<String> values = headers.get(key);
        if (values != null && values.size() > 0) {
            String valueStr = values.get(0);
            return (valueStr.equals("1") || valueStr.equals("true"));
        }
        return false;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the wire format; a new field must go at the same position in both
     * this method and the Parcel constructor. Each boolean takes one byte: 1 for true, 0 for
     * false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mTitle);
        dest.writeString(this.mDevice);
        dest.writeString(this.mVersion);
        dest.writeString(this.mPageModule);
        dest.writeString(this.mPageCommand);
        dest.writeString(this.mNavigationGroup);
        dest.writeString(this.mStateHash);
        dest.writeString(this.mNavigationMenuAPIHash);
        dest.writeString(this.mUserMenuAPIHash);
        dest.writeString(this.mSiteConfigAPIHash);
        dest.writeString(this.mUnreadMessageCount);
        dest.writeByte(this.mPullToRefresh ? (byte) 1 : (byte) 0);
        dest.writeByte(this.mRefreshOnReturn ? (byte) 1 : (byte) 0);
    }

    /**
     * Private, so instances come only from fromHeaders or from CREATOR.
     */
    private OKPageOptions() {
    }

    private OKPageOptions(Parcel in) {
        this.mTitle = in.readString();
        this.mDevice = in.readString();
        this.mVersion = in.readString();
        this.mPageModule = in.readString();
        this.mPageCommand = in.readString();
        this.mNavigationGroup = in.readString();
        this.mStateHash = in.readString();
        this.mNavigationMenuAPIHash = in.readString();
        this.mUserMenuAPIHash = in.readString();
        this.mSiteConfigAPIHash = in.readString();
        this.mUnreadMessageCount = in.readString();
        this.mPullToRefresh = in.readByte() != 0;
        this.mRefreshOnReturn = in.readByte() != 0;
    }

    public static final Creator<OKPageOptions> CREATOR = new Creator<OKPageOptions>() {
        @Override
        public OKPageOptions createFromParcel(Parcel source) {
            return new OKPageOptions(source);
        }

        @Override
        public OKPageOptions[] newArray(int size) {
            return new OKPageOptions[size];
        }
    };
}
