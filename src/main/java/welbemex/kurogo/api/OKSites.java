/*
 * An OKRequest built with "kurogo" and "sites" whose parsed response becomes the stored site list.
 */
package welbemex.kurogo.api;

import com.fasterxml.jackson.databind.JsonNode;

import welbemex.kurogo.application.AppConfig;

import okhttp3.Callback;

/**
 * Site list request; the list is kept for AppConfig.getSiteListAsJSON.
 */
public class OKSites
        extends OKRequest
        implements ApiResponseParser.ContentParser, Callback {

    public static final String TAG = "OKSites";

    public OKSites() {
        super("kurogo", "sites");
    }

    @Override
    public final boolean parseResponse(JsonNode node) {
        // The node is stored as JSON text under "SiteList" in the global store, replacing the
        // previous list.
        AppConfig.setGlobalPreference("SiteList", node.toString());
        return true;
    }
}
