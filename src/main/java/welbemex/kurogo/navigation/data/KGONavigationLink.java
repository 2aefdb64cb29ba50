/*
 * Represents one navigation link: target URL, title, subtitle, icon, icon alt text and identifier.
 * fromJsonParser builds it from a JSON node and copies each key only when present and not
 * JSON-null. It is used both for section links and for the legacy group links keyed by id.
 */
package welbemex.kurogo.navigation.data;

import com.fasterxml.jackson.databind.JsonNode;

import welbemex.kurogo.kgourl.KGOURL;

public class KGONavigationLink {

    public KGOURL mURL;
    public String  mTitle;
    public String  mSubtitle;
    public KGOURL mIconURL;
    public String  mImageAlt;
    public String  mIdentifier;
    
    public static KGONavigationLink fromJsonParser(JsonNode jsonNode) {
        KGONavigationLink navigationLink = new KGONavigationLink();
        JsonNode jsonObj = jsonNode.get("id");
        if (jsonObj != null && !jsonObj.isNull()) {
            // Callers may replace this value afterwards; KGOLegacyNavigation overwrites it with
            // the key of the enclosing JSON object.
            navigationLink.mIdentifier = jsonObj.asText();
        }
        
        jsonObj = jsonNode.get("title");
        if (jsonObj != null && !jsonObj.isNull()) {
            navigationLink.mTitle = jsonObj.asText();
        }
        
        jsonObj = jsonNode.get("subtitle");
        if (jsonObj != null && !jsonObj.isNull()) {
            navigationLink.mSubtitle = jsonObj.asText();
        }
        
        jsonObj = jsonNode.get("url");
        if (jsonObj != null && !jsonObj.isNull()) {
            // If KGOURL.forString returns null for the text, mURL stays null and the parse carries
            // on.
            KGOURL tempUrl = KGOURL.forString(jsonObj.asText());
            if (tempUrl != null) {
                navigationLink.mURL = tempUrl;
            }
        }

        jsonObj = jsonNode.get("image");
        if (jsonObj != null && !jsonObj.isNull()) {
            // Same rule for the icon: an "image" value that KGOURL.forString rejects leaves
            // mIconURL null.
            KGOURL tempUrl = KGOURL.forString(jsonObj.asText());
            if (tempUrl != null) {
                navigationLink.mIconURL = tempUrl;
            }
        }
        
        jsonObj = jsonNode.get("imageAlt");
        if (jsonObj != null && !jsonObj.isNull()) {
            navigationLink.mImageAlt = jsonObj.asText();
        }
        
        return navigationLink;
    } 
    
    
}
