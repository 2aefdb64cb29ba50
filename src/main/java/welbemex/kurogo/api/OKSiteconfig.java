/*
 * Fetches kurogo/siteconfig and applies it to KurogoSite. The theme is applied whenever it is
 * present. The navigation group links and the home navigation bar flag are applied only when the
 * app supports the menus API. Each parsed section is set in memory and its raw JSON saved, and
 * parseResponse returns false only for a null node.
 */
package welbemex.kurogo.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.navigation.data.KGONavigationLink;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteLocationListener;
import welbemex.kurogo.site.SiteTheme;

public class OKSiteconfig
        extends OKRequest {

    public static final String TAG = "OKSiteconfig";

    public OKSiteconfig() {
        super("kurogo", "siteconfig");
        // When location parameters are available, they become the whole parameter map.
        if (SiteLocationListener.sharedInstance().getLocationParametersIfNeeded() != null) {
            mRequestParams = SiteLocationListener.sharedInstance().getLocationParametersIfNeeded();
        }
    }

    @Override
    public final boolean parseResponse(JsonNode node) {
        if (node == null) {
            return false;
        }
        // parse theme
        JsonNode themeObj = node.get("theme");
        if (themeObj != null && !themeObj.isNull()) {
            SiteTheme theme = new SiteTheme();
            theme.parseThemeVars(themeObj);
            KurogoSite.setThemeData(theme);
            KurogoSite.saveThemeData(themeObj);
            // Listeners are notified only after the theme has been set and saved.
            theme.updateListeners();
        }

        if (AppConfig.supportsMenusAPI()) {
            // parse navigation links
            JsonNode navigationGroupLinksNode = node.get("navigationGroupLinks");
            if (navigationGroupLinksNode != null && !navigationGroupLinksNode.isNull()) {
                KurogoSite.setNavigationGroupLinks(
                        navigationGroupLinksFromJsonParser(navigationGroupLinksNode)
                );
                KurogoSite.saveNavigationGroupLinks(navigationGroupLinksNode);
            }

            JsonNode siteHomeHasNavigationBarNode = node.get("siteHomeHasNavigationBar");
            if (siteHomeHasNavigationBarNode != null && !siteHomeHasNavigationBarNode.isNull()) {
                // Stored as text, so a JSON boolean true arrives as "true".
                KurogoSite.setSiteHomeHasNavigation(
                        siteHomeHasNavigationBarNode.asText()
                );
            }
        }
        return true;
    }

    /**
     * Each field of the object becomes a link keyed by the field name, which also overwrites the
     * link's identifier, and null values are skipped. Example: {"main": {...}, "x": null} gives a
     * map holding only "main". A node that is not an object has no fields and yields an empty map.
     */
    public static Map<String, KGONavigationLink> navigationGroupLinksFromJsonParser(JsonNode node) {
        Map<String, KGONavigationLink> map = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> iter = node.fields();
        while (iter.hasNext()) {
            Map.Entry<String, JsonNode> pair = iter.next();
            if (pair.getKey() == null
                    || pair.getValue() == null
                    || pair.getValue().isNull()) {
                continue;
            }
            KGONavigationLink link = KGONavigationLink.fromJsonParser(pair.getValue());
            link.mIdentifier = pair.getKey();
            map.put(link.mIdentifier, link);
        }
        return map;
    }
}
