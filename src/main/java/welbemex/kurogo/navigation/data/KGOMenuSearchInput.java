/*
 * Describes a menu search form, read from JSON by fromJsonParser: the submit URL, the text field
 * name and the field placeholder.
 */
package welbemex.kurogo.navigation.data;

import com.fasterxml.jackson.databind.JsonNode;

public class KGOMenuSearchInput {
    public String mActionURL;
    public String mName;
    public String mPlaceholder;

    public KGOMenuSearchInput() {
        // The placeholder defaults to an empty string, so it is non-null even when
        // "textInputPlaceholder" is absent.
        mPlaceholder = "";
    }
    
    public static KGOMenuSearchInput fromJsonParser(JsonNode jsonNode) {
        KGOMenuSearchInput menuSearchInput = new KGOMenuSearchInput();

        JsonNode jsonObj = jsonNode.get("actionURL");
        if (jsonObj != null && !jsonObj.isNull()) {
            // A missing or JSON-null key leaves mActionURL or mName null.
            menuSearchInput.mActionURL = jsonObj.asText();
        }

        jsonObj = jsonNode.get("textInputName");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuSearchInput.mName = jsonObj.asText();
        }

        jsonObj = jsonNode.get("textInputPlaceholder");
        if (jsonObj != null && !jsonObj.isNull()) {
            menuSearchInput.mPlaceholder = jsonObj.asText();
        }

        return menuSearchInput;
    }

}
