/*
 * Applies a legacy navigation payload to the KurogoSite globals. fromJsonParser stores the parsed
 * group links along with their raw JSON, the home navigation-bar flag, and the "user" and
 * "navigation" menus found in the "menus" array, each parsed by KGOLegacyMenu. It returns false
 * only for a null node. Any key that is absent leaves the matching site state untouched.
 */
package welbemex.kurogo.navigation.data;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import welbemex.kurogo.site.KurogoSite;

public class KGOLegacyNavigation {

    public static final String TAG = "KGOLegacyNavigation";

    public static boolean fromJsonParser(JsonNode jsonNode) {

        if (jsonNode == null) {
            return false;
        }

        JsonFactory jfactory = new JsonFactory();
        jfactory.setCodec(new ObjectMapper(jfactory));

        JsonNode jsonObj = jsonNode.get("navigationGroupLinks");
        if (jsonObj != null && !jsonObj.isNull()) {
            Map<String, KGONavigationLink> linkMaps = navigationGroupLinksFromJsonParser(jsonObj);
            KurogoSite.setNavigationGroupLinks(linkMaps);
            // The parsed map and the raw node are both handed to KurogoSite, and the raw node is
            // the one passed to the save call.
            KurogoSite.saveNavigationGroupLinks(jsonObj);
        }
        
        jsonObj = jsonNode.get("siteHomeHasNavigationBar");
        if (jsonObj != null && !jsonObj.isNull()) {
            KurogoSite.setSiteHomeHasNavigation(jsonObj.asText());
        }

        jsonObj = jsonNode.get("menus");
        if (jsonObj != null && !jsonObj.isNull()) {

            Iterator<JsonNode> iterator = jsonObj.elements();
            while (iterator.hasNext()) {
                JsonNode subNode = iterator.next();

                if (subNode != null && !subNode.isNull()) {

                    // Menus with no "id", or with an id other than "user" or "navigation", are
                    // ignored. If two entries share an id, the later one replaces the earlier in
                    // KurogoSite.
                    if (subNode.has("id")) {
                        String id = subNode.get("id").asText();

                        if (id.equals("user")) {
                            KGOLegacyMenu menuInterface = KGOLegacyMenu.fromJsonParser(subNode);
                            menuInterface.mIdentifier = "user";
                            KurogoSite.setUserMenuData(menuInterface);

                        } else if (id.equals("navigation")) {
                            KGOLegacyMenu menuInterface = KGOLegacyMenu.fromJsonParser(subNode);
                            menuInterface.mIdentifier = "navigation";
                            KurogoSite.setNavigationMenuData(menuInterface);
                        }
                    }

                }
            }

        }

        return true;
    }

    /**
     * Turns a JSON object keyed by link id into a map, so {"home": {...}, "news": {...}} gives two
     * entries keyed "home" and "news". JSON-null values are skipped.
     */
    public static Map<String, KGONavigationLink> navigationGroupLinksFromJsonParser(JsonNode jsonNode) {

        Map<String, KGONavigationLink> linkMap = new HashMap<String, KGONavigationLink>();
        Iterator<Map.Entry<String, JsonNode>> iterator = jsonNode.fields();

        while (iterator.hasNext()) {

            Map.Entry<String, JsonNode> field = iterator.next();

            if (field.getKey() != null && field.getValue() != null && !field.getValue().isNull()) {
                JsonNode subNode = field.getValue();
                KGONavigationLink navigationLink = KGONavigationLink.fromJsonParser(subNode);

                // The object key replaces any "id" read from the link body, so each map key
                // matches its link's mIdentifier.
                navigationLink.mIdentifier = field.getKey();
                linkMap.put(navigationLink.mIdentifier, navigationLink);
            }
        }

        return linkMap;
    }

}
