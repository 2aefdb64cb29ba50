/*
 * Calls the kurogo/outbound_link API. Both request overrides only defer to OKRequest, and
 * parseResponse accepts any content, so the response serves only for the site state that OKRequest
 * reads from it.
 */
package welbemex.kurogo.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class OKOutboundLinkRequest extends OKRequest {

    public static final String TAG = "OKOutboundLinkRequest";

    public OKOutboundLinkRequest() {
       super("kurogo", "outbound_link");
    }

    @Override
    public final void makeRequest() {
        super.makeRequest();
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
    }

    @Override
    public final boolean parseResponse(JsonNode node) {
        return true;
    }
}
