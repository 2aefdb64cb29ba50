/*
 * Requests the kurogo navigation endpoint, with location parameters when SiteLocationListener
 * supplies them, and hands the reply JSON to KGOLegacyNavigation.fromJsonParser. A static volatile
 * flag shared by all instances lets only one such request be outstanding; it is set before sending
 * and cleared in both the failure and the response callback.
 */
package welbemex.kurogo.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import welbemex.kurogo.navigation.data.KGOLegacyNavigation;
import welbemex.kurogo.site.SiteLocationListener;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class OKLegacyNavigation extends OKRequest implements ApiResponseParser.ContentParser, Callback {
    public static final String TAG = OKLegacyNavigation.class.getSimpleName();

    private volatile static boolean mMenuRequestInProgress = false;


    public OKLegacyNavigation() {
        // used the init OKRequest to create the url
        super("kurogo", "navigation");

        // add location parameters if needed
        this.mRequestParams = SiteLocationListener.sharedInstance().getLocationParametersIfNeeded();
    }

    @Override
    public final void makeRequest() {
        // A call made while a request is outstanding is dropped, not queued.
        if (!mMenuRequestInProgress) {
            // Set before the call, so a callback that completes at once clears it again.
            mMenuRequestInProgress = true;
            super.makeRequest();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        super.onFailure(call, e);
        mMenuRequestInProgress = false;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        mMenuRequestInProgress = false;
    }

    @Override
    public final boolean parseResponse(JsonNode json) {
        return KGOLegacyNavigation.fromJsonParser(json);
    }
}
