/*
 * Read-only menu view implemented by both KGOMenus and KGOLegacyMenu, so consumers can use either
 * parsed form; both leave a value null when its key is missing.
 */
package welbemex.kurogo.navigation.data;

import java.util.List;

import welbemex.kurogo.kgourl.KGOURL;

public interface KGOMenuInterface {
    public String getTitle();
    public KGOURL getIconURL();
    public KGOMenuSearchInput getSearchInput();
    public KGOMenuFooter  getFooter();
    public List<KGOMenuSection> getSections();
    public String getOpenLabel();
}
