/*
 * Base class for Kurogo API calls. A subclass gives the module and command, which form the path
 * "module/command.json". getUrl joins that path with the base URL captured at construction and the
 * query parameters. makeRequest and makeBlockingRequest skip duplicates using a static set keyed
 * by that URL. onResponse parses the JSON through ApiResponseParser, using mContentParser or, when
 * it is null, this object. After a successful parse of a network response, it copies the state
 * hashes and unread count into KurogoSite.
 */
package welbemex.kurogo.api;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.utils.StringUtils;
import welbemex.kurogo.utils.UrlUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * A basic implementation of {@link Callback} that parses API responses.
 * Subclasses override {@link #parseResponse}, and may do additional work
 * and then call super to use this parsing code.
 */
public abstract class OKRequest implements ApiResponseParser.ContentParser, Callback {
    public static final String TAG = "OKRequest";

    /**
     * Only onFailure reads it, to report errors; while it is null, failures are just logged.
     */
    protected volatile WeakReference<Context> mContext;
    protected volatile ApiResponseParser mParser;
    /**
     * When set, it parses responses in place of this object's parseResponse.
     */
    protected volatile ApiResponseParser.ContentParser mContentParser;
    /**
     * Captured once per instance, so the URL keeps this value even if the site base URL changes
     * later.
     */
    private final String mBaseUrl = KurogoSite.getBaseUrl();
    private final String mRequestPath;

    /**
     * Package-visible so subclasses in this package can replace the whole map.
     */
    volatile HashMap<String, List<String>> mRequestParams;
    /**
     * Shared by all requests and keyed by full URL, so a second identical request is skipped while
     * one is in flight. Entries are removed in onFailure and onResponse. The set is concurrent, and
     * its add is the check, so two threads cannot both start the same request.
     */
    private volatile static Set<String> mRequestsInProgress;

    static {
        mRequestsInProgress = ConcurrentHashMap.newKeySet();
    }

    public OKRequest(String moduleId, String command) {
        mRequestPath = moduleId + "/" + command + ".json";
        mRequestParams = new HashMap<>();
    }

    public void makeRequest() {
        if (mRequestsInProgress.add(getUrl())) {
            OKGoConnection.makeAsyncRequest(getUrl(), this);
        } else {
            Log.i(TAG, "Skipping request to: " + getUrl() + " because request is already in progress");
        }
    }

    /**
     * blocking request
     */
    public Response makeBlockingRequest(Context context) {
        // The URL stays marked for the whole blocking call and is released once the call returns;
        // a duplicate gets null.
        if (mRequestsInProgress.add(getUrl())) {
            Response response = OKGoConnection.blockingForceNetwork(
                    context,
                    getUrl()
            );
            mRequestsInProgress.remove(getUrl());
            return response;
        } else {
            Log.i(TAG, "Skipping request to: " + getUrl() + " because request is already in progress");
            return null;
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Released before anything else, so the same request can be made again after an error.
        mRequestsInProgress.remove(getUrl());
        Log.e(TAG, "error calling the server: " + call.request().url());

        if (!KurogoApplication.appIsActive()) {
            // user has left the app, no way to return to the app
            Log.w(TAG, "user left app, no way to return");
            return;
        }

        if (mContext != null) {
            KurogoError.handleOnFailureCallback(mContext.get());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // Released first, even for cancelled responses. The key must match the one added, so the
        // parameters must not change while a request is in flight.
        mRequestsInProgress.remove(getUrl());

        if (OKGoInterceptor.cancelResponse(response)) {
            return;
        }

        // Created on first use and reused; the hash fields read below come from its most recent
        // parse.
        if (mParser == null) {
            mParser = new ApiResponseParser();
        }
        if (response.isSuccessful() && response.body() != null) {
            String responseBody = response.body().string();
            boolean didParse = false;
            if (mContentParser != null) {
                didParse = mParser.parseResponseJSON(responseBody, mContentParser);
            } else {
                didParse = mParser.parseResponseJSON(responseBody, this);
            }

            if (didParse && KurogoSite.getBaseUrl() != null) {
                // A null networkResponse means OkHttp answered from its cache alone, so the stored
                // hashes change only on fresh server data.
                if (response.networkResponse() != null) {
                    KurogoSite.setStateHash(mParser.mStateHash);
                    KurogoSite.setDeployHash(mParser.mDeployHash);
                    KurogoSite.setNavigationMenuAPIHash(mParser.mNavigationMenuAPIHash);
                    KurogoSite.setUserMenuAPIHash(mParser.mUserMenuAPIHash);
                    KurogoSite.setSiteConfigAPIHash(mParser.mSiteConfigAPIHash);
                    KurogoSite.setUnreadMessageCount(
                            mParser.mUnreadMessageCount
                    );
                }
            }
        } else {
            Log.e(TAG, "error parsing request " + call.request().url());
        }
        response.close();
    }

    public final String getUrl() {
        String urlString;
        // With a base URL, the trailing slash is trimmed and _kgourl_type=api joins the
        // parameters. Example: for module kurogo and command menus, a base ending in "/" becomes
        // base + "/kurogo/menus.json?" + the encoded parameters. Without a base URL, the kgo
        // scheme prefix is used and no type parameter is added.
        if (mBaseUrl != null) {
            urlString = StringUtils.stripTrailing(mBaseUrl, "/");
            ArrayList<String> param = new ArrayList<>();
            param.add("api");
            if (mRequestParams == null) {
                mRequestParams = new HashMap<>();
            }
            mRequestParams.put("_kgourl_type", param);
        } else {
            urlString = "kgo://api";
        }
        urlString += "/" + mRequestPath;

        if (mRequestParams != null && mRequestParams.size() > 0) {
            String paramPart = UrlUtils.stringFromQueryParameters(mRequestParams);
            urlString += "?" + paramPart;
        }

        return urlString;
    }

    public final void addParameter(String key, List<String> val) {
        mRequestParams.put(key, val);
    }
}
