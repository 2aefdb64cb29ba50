/*
 * Builds a menu model from a Jackson JSON node in the legacy navigation format and exposes it
 * through the KGOMenuInterface getters. fromJsonParser reads each optional key on its own and
 * skips missing or JSON-null values, so the matching field stays null. Nested objects are handed
 * to the KGOMenuSearchInput, KGOMenuSection and KGOMenuFooter parsers. mIdentifier is
 * package-private so that KGOLegacyNavigation can tag the menu after parsing.
 */
package welbemex.kurogo.navigation.data;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import welbemex.kurogo.kgourl.KGOURL;

public class KGOLegacyMenu implements KGOMenuInterface {
    public static final String TAG = "KGOLegacyMenu"; 
    
    /**
     * Not set by fromJsonParser; the caller assigns it afterwards, as KGOLegacyNavigation does
     * with "user" or "navigation".
     */
    String mIdentifier;
    private String mTitle;
    private String mOpenLabel;
    /**
     * Filled from "titleClose", but no getter exposes it.
     */
    private String mCloseLabel;
    private KGOURL mIconURL;
    private KGOMenuSearchInput mSearchInput;
    private KGOMenuFooter mFooter;
    private List<KGOMenuSection> mSections;
    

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

    public static KGOLegacyMenu fromJsonParser(JsonNode node) {

        KGOLegacyMenu instance = new KGOLegacyMenu();

        JsonNode jsonObj = node.get("title");
        if (jsonObj != null && !jsonObj.isNull()) {
            instance.mTitle = jsonObj.asText();
        }

        jsonObj = node.get("image");
        if (jsonObj != null && !jsonObj.isNull()) {
            // KGOURL.forString may return null, and in that case the icon stays null.
            KGOURL url = KGOURL.forString(jsonObj.asText());

            if (url != null) {
                instance.mIconURL = url;
            }

        }

        jsonObj = node.get("siteSearchForm");
        if (jsonObj != null && !jsonObj.isNull()) {
            instance.mSearchInput = KGOMenuSearchInput.fromJsonParser(jsonObj);
        }
        
        jsonObj = node.get("sections");
        // An empty "sections" array gives an empty list, while an absent key leaves mSections
        // null, so readers of getSections must handle both cases.
        if (jsonObj != null && !jsonObj.isNull()) {
            ArrayList<KGOMenuSection> sections = new ArrayList<KGOMenuSection>(); 
            
            
            if (jsonObj != null && !jsonObj.isNull()) {

                Iterator<JsonNode> iterator = jsonObj.elements();
                while (iterator.hasNext()) {
                    JsonNode subNode = iterator.next();
                    
                    // JSON-null array entries are skipped, so an array of three entries where one
                    // is null yields two sections in source order.
                    if (subNode != null && !subNode.isNull()) {
                        sections.add(KGOMenuSection.fromJsonParser(subNode));
                    }
                    
                }
            }
            
            instance.mSections = sections;
        }
        

        jsonObj = node.get("footer");
        if (jsonObj != null && !jsonObj.isNull()) {
            instance.mFooter = KGOMenuFooter.fromJsonParser(jsonObj);
        }
        
        jsonObj = node.get("titleOpen");
        if (jsonObj != null && !jsonObj.isNull()) {
            instance.mOpenLabel = jsonObj.asText();
        }
        
        jsonObj = node.get("titleClose");
        if (jsonObj != null && !jsonObj.isNull()) {
            instance.mCloseLabel = jsonObj.asText();
        }
        
        return instance;
    }


}
