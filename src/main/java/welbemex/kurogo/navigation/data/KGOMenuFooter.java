/*
 * Holds a menu footer filled from JSON by fromJsonParser, which copies each of html, siteText,
 * siteTextURL and height only when the key is present and not JSON-null.
 */
package welbemex.kurogo.navigation.data;

import com.fasterxml.jackson.databind.JsonNode;

public class KGOMenuFooter {
    public String mHTML;
    public String mSiteText;
    public String mSiteUrl;
    /**
     * Stays 0 when "height" is missing. asInt also yields 0 for text that is not numeric, such as
     * "tall", but parses "12" to 12.
     */
    public int mHeight;

    public static KGOMenuFooter fromJsonParser(JsonNode jsonNode) {
        KGOMenuFooter menuFooter = new KGOMenuFooter();

        JsonNode jsonObj = jsonNode.get("html");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuFooter.mHTML = jsonObj.asText();
        }

        jsonObj = jsonNode.get("siteText");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuFooter.mSiteText = jsonObj.asText();
        }

        jsonObj = jsonNode.get("siteTextURL");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuFooter.mSiteUrl = jsonObj.asText();
        }

        jsonObj = jsonNode.get("height");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuFooter.mHeight = jsonObj.asInt();
        }

        return menuFooter;
    }
}
