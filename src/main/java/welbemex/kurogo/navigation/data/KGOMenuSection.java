/*
 * Parses one menu section from a JSON node: its id, type, optional heading and list of navigation
 * links, with each link built by KGONavigationLink.fromJsonParser. Only the links and the heading
 * are public; the id and type are private and have no accessor.
 */
package welbemex.kurogo.navigation.data;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KGOMenuSection {
    
    public static final String TAG = "KGOMenuSection";
    
    private String mIdentifier;
    private String mType;
    public List<KGONavigationLink> mLinks;
    public String mHeading;

    public static KGOMenuSection fromJsonParser(JsonNode jsonNode) {
        KGOMenuSection menuSection = new KGOMenuSection();

        JsonNode jsonObj = jsonNode.get("id");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuSection.mIdentifier = jsonObj.asText();
        }

        jsonObj = jsonNode.get("type");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuSection.mType = jsonObj.asText();
        }
        
        jsonObj = jsonNode.get("heading");
        // An empty heading string counts as absent, so mHeading is either null or non-empty text.
        if (jsonObj != null && !jsonObj.isNull() && !jsonObj.asText().isEmpty()) {
            menuSection.mHeading = jsonObj.asText();
        }
        

        jsonObj = jsonNode.get("links");
        // An absent "links" key leaves mLinks null, while an empty array gives an empty list.
        if (jsonObj != null && !jsonObj.isNull()) {

            ArrayList<KGONavigationLink> links = new ArrayList<KGONavigationLink>();

            if (jsonObj != null && !jsonObj.isNull()) {

                Iterator<JsonNode> iterator = jsonObj.elements();
                while (iterator.hasNext()) {
                    JsonNode subNode = iterator.next();

                    // JSON-null entries are dropped, so the list keeps array order, but positions
                    // after a skipped null shift down by one.
                    if (subNode != null && !subNode.isNull()) {
                        KGONavigationLink item = KGONavigationLink.fromJsonParser(subNode);
                        links.add(item);
                    }

                }
            }

            menuSection.mLinks = links;
        }

        return menuSection;
    }
}
