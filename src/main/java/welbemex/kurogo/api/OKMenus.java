/*
 * Requests the kurogo/menus API, limited to the user or the navigation menu when the constructor
 * is given that name. Any other name, like the no-argument form, sends no menu parameter. Parsing
 * is handed to KGOMenus.fromJsonParser, whose result tells OKRequest whether the parse succeeded.
 */
package welbemex.kurogo.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;

import welbemex.kurogo.navigation.data.KGOMenus;

import okhttp3.Callback;

public class OKMenus
        extends OKRequest
        implements ApiResponseParser.ContentParser, Callback {

    public static final String TAG = "OKMenus";

    public OKMenus(String which) {
        super("kurogo", "menus");
        if (which.equals("user")) {
            addParameter("menu", Collections.singletonList("user"));
        } else if (which.equals("navigation")) {
            addParameter("menu", Collections.singletonList("navigation"));
        }
    }

    public OKMenus() {
        super("kurogo", "menus");
    }

    @Override
    public final boolean parseResponse(JsonNode node) {
        return KGOMenus.fromJsonParser(node);
    }
}
