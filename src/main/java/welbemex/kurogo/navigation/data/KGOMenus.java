/*
 * Parses the current menu format and stores it for the site. parseMenuNode builds one KGOMenus
 * from a menu object using the same keys as KGOLegacyMenu. fromJsonParser handles a payload
 * holding "user" and "navigation" objects: each is parsed, tagged with its identifier and handed
 * to KurogoSite as menu data. Its raw JSON is also saved as a site preference, wrapped under
 * whichever API hash KurogoSite holds at that moment. The fields are volatile, which makes each
 * write visible to other threads.
 */
package welbemex.kurogo.navigation.data;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.site.KurogoSite;

public class KGOMenus implements KGOMenuInterface {

    public static final String TAG = "KGOMenus";
    
    /**
     * Set only by fromJsonParser, after parseMenuNode has returned.
     */
    private volatile String mIdentifier;
    private volatile String mTitle;
    private volatile String mOpenLabel;
    /**
     * Filled from "titleClose", but no getter exposes it.
     */
    private volatile String mCloseLabel;
    private volatile KGOURL mIconURL;
    private volatile KGOMenuSearchInput mSearchInput;
    private volatile KGOMenuFooter mFooter;
    private volatile List<KGOMenuSection> mSections;   

    @Override
    public final String getTitle() {
        return mTitle;
    }

    @Override
    public final KGOURL getIconURL() {
        return mIconURL;
    }

    @Override
    public final KGOMenuSearchInput getSearchInput() {
        return mSearchInput;
    }

    @Override
    public final KGOMenuFooter getFooter() {
        return mFooter;
    }

    @Override
    public final List<KGOMenuSection> getSections() {
        return mSections;
    }

    @Override
    public final String getOpenLabel() {
        return mOpenLabel;
    }

    /**
     * A missing or JSON-null key leaves the matching field null, and a null from KGOURL.forString
     * also leaves the icon null.
     */
    public static KGOMenus parseMenuNode(JsonNode jsonNode) {
     
        KGOMenus menuInterface = new KGOMenus();
        JsonNode jsonObj = jsonNode.get("title");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuInterface.mTitle = jsonObj.asText();
        }

        jsonObj = jsonNode.get("image");
        if (jsonObj != null && !jsonObj.isNull()) {
            KGOURL url = KGOURL.forString(jsonObj.asText());

            if (url != null) {
                menuInterface.mIconURL = url;
            }
        }

        jsonObj = jsonNode.get("siteSearchForm");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuInterface.mSearchInput = KGOMenuSearchInput.fromJsonParser(jsonObj);
        }

        jsonObj = jsonNode.get("sections");
        // An absent "sections" key leaves the list null, while an empty array gives an empty list.
        if (jsonObj != null && !jsonObj.isNull()) {

            ArrayList<KGOMenuSection> sections = new ArrayList<KGOMenuSection>();

            if (jsonObj != null && !jsonObj.isNull()) {

                Iterator<JsonNode> iterator = jsonObj.elements();
                while (iterator.hasNext()) {
                    JsonNode subNode = iterator.next();

                    if (subNode != null && !subNode.isNull()) {
                        sections.add(KGOMenuSection.fromJsonParser(subNode));
                    }

                }
            }

            menuInterface.mSections = sections;
        }

        jsonObj = jsonNode.get("footer");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuInterface.mFooter = KGOMenuFooter.fromJsonParser(jsonObj);
        }

        jsonObj = jsonNode.get("titleOpen");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuInterface.mOpenLabel = jsonObj.asText();
        }

        jsonObj = jsonNode.get("titleClose");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuInterface.mCloseLabel = jsonObj.asText();
        }


        return menuInterface;

    }

    public static boolean fromJsonParser(JsonNode jsonNode) {

        // Returns false only for a null payload. Otherwise it returns true even when neither menu
        // key is present, in which case nothing is changed.
        if (jsonNode == null) {
            return false;
        }

        JsonFactory jfactory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(jfactory);
        jfactory.setCodec(mapper);

        JsonNode jsonObj = jsonNode.get("user");
        if (jsonObj != null && !jsonObj.isNull()) {

            KGOMenus menu = KGOMenus.parseMenuNode(jsonObj);
            menu.mIdentifier = "user";

            ObjectNode optionsNode = mapper.createObjectNode();
            // With a user menu hash h, the saved preference text is {"h": {...user menu JSON...}},
            // so the stored menu is paired with the hash that was current when it was saved.
            optionsNode.set(KurogoSite.getUserMenuAPIHash(), jsonObj);

            KurogoSite.setSitePreference("UserMenu", optionsNode.toString());
            KurogoSite.setUserMenuData(menu);
        }

        jsonObj = jsonNode.get("navigation");
        if (jsonObj != null && !jsonObj.isNull()) {

            KGOMenus menu = KGOMenus.parseMenuNode(jsonObj);
            menu.mIdentifier = "navigation";

            ObjectNode optionsNode = mapper.createObjectNode();
            // Same wrapping as for the user menu, but keyed by the navigation menu hash and saved
            // under "NavigationMenu".
            optionsNode.set(KurogoSite.getNavigationMenuAPIHash(), jsonObj);

            KurogoSite.setSitePreference("NavigationMenu", optionsNode.toString());
            KurogoSite.setNavigationMenuData(menu);
        }

        return true;
    }

}
