/*
 * Holds the site's visual theme: colors as packed ARGB ints, integer sizes and a navbar icon
 * style, starting from app resource defaults and overwritten by parseThemeVars from a JSON
 * response. Colors are parsed from hex strings, sizes from CSS-like strings in px, pt, em or rem,
 * with em and rem scaled by the base font size. Listeners live in one static list of weak
 * references shared by every instance; addListener fires a new listener once at once, and
 * updateListeners posts a notification of all live listeners to the main thread.
 */
package welbemex.kurogo.site;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welbemex.kurogo.R;
import welbemex.kurogo.application.KurogoApplication;

public class SiteTheme {
    public static final String TAG = "SiteTheme";
    /**
     * Called on registration and whenever updateListeners runs, so implementers can read the theme
     * fields again.
     */
    public interface SiteThemeUpdatedListener {
        void onSiteThemeUpdated();
    }
    /**
     * Weak references do not keep listeners alive; entries whose referent is gone are skipped when
     * notifying.
     */
    private static final ArrayList<WeakReference<SiteThemeUpdatedListener>> mListeners = new ArrayList<>();
    /**
     * Bound to the main looper so posted notifications run on the main thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Fields not set in the constructor (navbar text color and size, footer text color, icon
     * style) stay 0 or null until parseThemeVars sets them.
     */
    public int mNavbarBackgroundColor;
    public int mNavbarTextColor;
    public int mNavbarTextSize;
    public int mNavmenuBackgroundColor;
    public int mNavmenuBorderColor;
    public int mNavmenuFooterTextColor;
    public int mNavmenuLinkColor;
    public int mNavmenuLinkSelectedColor;
    public int mNavmenuListBackgroundColor;
    public int mNavmenuTextColor;
    public int mNavmenuSecondaryTextColor;
    public int mFullscreenLoaderBackgroundColor;
    public int mFullscreenLoaderForegroundColor;
    public int mBodyBackgroundColor;
    public int mBaseFontSize;
    public int mStandardPadding;
    public String mNavbarIconStyle;

    /**
     * Colors come from app resources; the list background reuses the navmenu background default.
     */
    public SiteTheme() {
        Resources r = KurogoApplication.getApplication().getResources();

        mNavbarBackgroundColor = r.getColor(R.color.defaultNavbarBackgroundColor);
        mNavmenuBackgroundColor = r.getColor(R.color.defaultNavmenuBackgroundColor);
        mNavmenuBorderColor = r.getColor(R.color.defaultNavmenuBorderColor);
        mNavmenuLinkColor = r.getColor(R.color.defaultNavmenuLinkColor);
        mNavmenuLinkSelectedColor = r.getColor(R.color.defaultNavmenuLinkSelectedColor);
        mNavmenuListBackgroundColor = r.getColor(R.color.defaultNavmenuBackgroundColor);
        mNavmenuTextColor = r.getColor(R.color.defaultNavmenuTextColor);
        mNavmenuSecondaryTextColor = r.getColor(R.color.defaultNavmenuSecondaryTextColor);
        mFullscreenLoaderBackgroundColor = r.getColor(R.color.defaultFullScreenLoaderBackgroundColor);
        mFullscreenLoaderForegroundColor = r.getColor(R.color.boldBlack);
        mBodyBackgroundColor = r.getColor(R.color.bodyBackground);

        // 16 is the base that em and rem sizes scale in parseThemeVars.
        mBaseFontSize = 16;
        mStandardPadding = 12;
    }

    /**
     * Adds a listener not yet added, and immediately fires onSiteThemeUpdated
     */
    public static void addListener(SiteThemeUpdatedListener l) {
        // A listener already in the list (the same referent) is neither added nor fired again.
        for (WeakReference<SiteThemeUpdatedListener> wr : mListeners) {
            // Compares by identity, not equals.
            if (wr.get() == l) {
                return;
            }
        }
        mListeners.add(new WeakReference<>(l));
        // Fires on the caller's thread, unlike updateListeners, which posts to the main thread.
        l.onSiteThemeUpdated();
    }

    /**
     * Each key is optional; a missing key or JSON null keeps the current value, and so does a
     * malformed color or size, because the current value is passed as the default. Listeners are
     * not notified here; updateListeners does that.
     */
    public final void parseThemeVars(JsonNode response) {
        JsonNode styleNode = response.get("styles");
        if (styleNode != null && !styleNode.isNull()) {
            readStyles(styleNode);
        }

        JsonNode navbarBackgroundNode = response.get("navbar_background_color");
        if (navbarBackgroundNode != null && !navbarBackgroundNode.isNull()) {
            mNavbarBackgroundColor = getColorFromNode(navbarBackgroundNode.asText(), mNavbarBackgroundColor);
        }

        JsonNode navbarTextColorNode = response.get("navbar_text_color");
        if (navbarTextColorNode != null && !navbarTextColorNode.isNull()) {
            mNavbarTextColor = getColorFromNode(navbarTextColorNode.asText(), mNavbarTextColor);
        }

        JsonNode navbarIconStyleNode = response.get("navbar_icon_style");
        if (navbarIconStyleNode != null && !navbarIconStyleNode.isNull()) {
            String defaultIconStyle = "light";
            mNavbarIconStyle = navbarIconStyleNode.asText(defaultIconStyle);
        }

        JsonNode navmenuBackgroundNode = response.get("navmenu_background_color");
        if (navmenuBackgroundNode != null && !navmenuBackgroundNode.isNull()) {
            mNavmenuBackgroundColor = getColorFromNode(navmenuBackgroundNode.asText(), mNavmenuBackgroundColor);
        }

        JsonNode navmenuBorderNode = response.get("navmenu_border_color");
        if (navmenuBorderNode != null && !navmenuBorderNode.isNull()) {
            mNavmenuBorderColor = getColorFromNode(navmenuBorderNode.asText(), mNavmenuBorderColor);
        }

        JsonNode navmenuFooterTextNode = response.get("navmenu_footer_text_color");
        if (navmenuFooterTextNode != null && !navmenuFooterTextNode.isNull()) {
            mNavmenuFooterTextColor = getColorFromNode(navmenuFooterTextNode.asText(), mNavmenuFooterTextColor);
        }

        JsonNode navmenuLinkNode = response.get("navmenu_link_color");
        if (navmenuLinkNode != null && !navmenuLinkNode.isNull()) {
            mNavmenuLinkColor = getColorFromNode(navmenuLinkNode.asText(), mNavmenuLinkColor);
        }

        JsonNode navmenuLinkSelectedNode = response.get("navmenu_link_selected_color");
        if (navmenuLinkSelectedNode != null && !navmenuLinkSelectedNode.isNull()) {
            mNavmenuLinkSelectedColor = getColorFromNode(navmenuLinkSelectedNode.asText(), mNavmenuLinkSelectedColor);
        }

        JsonNode navmenuListBackgroundNode = response.get("navmenu_list_background_color");
        if (navmenuListBackgroundNode != null && !navmenuListBackgroundNode.isNull()) {
            mNavmenuListBackgroundColor = getColorFromNode(navmenuListBackgroundNode.asText(), mNavmenuListBackgroundColor);
        }

        JsonNode navmenuTextNode = response.get("navmenu_text_color");
        if (navmenuTextNode != null && !navmenuTextNode.isNull()) {
            mNavmenuTextColor = getColorFromNode(navmenuTextNode.asText(), mNavmenuTextColor);
        }

        JsonNode navmenuSecondaryTextNode = response.get("navmenu_secondary_text_color");
        if (navmenuSecondaryTextNode != null && !navmenuSecondaryTextNode.isNull()) {
            mNavmenuSecondaryTextColor = getColorFromNode(navmenuSecondaryTextNode.asText(), mNavmenuSecondaryTextColor);
        }

       JsonNode loaderBackgroundNode = response.get("fullscreen_loader_background_color");
        if (loaderBackgroundNode != null && !loaderBackgroundNode.isNull()) {
            mFullscreenLoaderBackgroundColor = getColorFromNode(loaderBackgroundNode.asText(), mFullscreenLoaderBackgroundColor);
        }

        JsonNode loaderForegroundNode = response.get("fullscreen_loader_foreground_color");
        if (loaderForegroundNode != null && !loaderForegroundNode.isNull()) {
            mFullscreenLoaderForegroundColor = getColorFromNode(loaderForegroundNode.asText(), mFullscreenLoaderForegroundColor);
        }

        // Parsed before padding and navbar text size so their em values use the new base: "20px"
        // followed by padding "1.5em" gives 30. The base itself scales its old value, so "1.25em"
        // from 16 gives 20.
        JsonNode baseFontSizeNode = response.get("base_font_size");
        if (baseFontSizeNode != null && !baseFontSizeNode.isNull()) {
            String sizeText = baseFontSizeNode.asText();
            mBaseFontSize = getSizeFromNode(sizeText, mBaseFontSize, mBaseFontSize);
        }

        JsonNode standardPaddingNode = response.get("standard_padding");
        if (standardPaddingNode != null && !standardPaddingNode.isNull()) {
            String sizeText = standardPaddingNode.asText();
            mStandardPadding = getSizeFromNode(sizeText, mStandardPadding, mBaseFontSize);
        }

        JsonNode navbarTextSizeNode = response.get("navbar_text_size");
        if (navbarTextSizeNode != null && !navbarTextSizeNode.isNull()) {
            String sizeText = navbarTextSizeNode.asText();
            mNavbarTextSize = getSizeFromNode(sizeText, mNavbarTextSize, mBaseFontSize);
        }
    }

    /**
     * findValue searches the whole styles subtree and uses the first field with that name.
     */
    private void readStyles(JsonNode node) {
        JsonNode bodyBackgroundNode = node.findValue("body_background_color");
        if (bodyBackgroundNode != null && !bodyBackgroundNode.isNull()) {
            mBodyBackgroundColor = getColorFromNode(bodyBackgroundNode.asText(), mBodyBackgroundColor);
        }
    }

    /**
     * Does nothing with no listeners; otherwise one posted task notifies each listener still
     * reachable, in registration order.
     */
    public final void updateListeners() {
        if (mListeners.size() > 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (WeakReference<SiteThemeUpdatedListener> wr : mListeners) {
                        final SiteThemeUpdatedListener l = wr.get();
                        if (l != null) {
                            l.onSiteThemeUpdated();
                        }
                    }
                }
            });
        }
    }

    /**
     * find takes the first run of number characters followed by word characters, so "12px solid"
     * gives 12, "14.7pt" truncates to 14 and "1.5rem" with base 16 gives 24. Values of zero or
     * below, unknown units such as "vh", and text with no unit keep defaultVal; for "12" the regex
     * splits into value 1 and unit "2", which no case matches.
     */
    private static int getSizeFromNode(String sizeText, int defaultVal, int baseSize) {
        int size = defaultVal;
        if (sizeText.length() > 0) {
            Pattern pattern = Pattern.compile("([\\d\\.\\-]+)(\\w+)");
            Matcher matcher = pattern.matcher(sizeText);
            if (matcher.find()) {
                float value = Float.valueOf(matcher.group(1));
                if (value > 0) {
                    String unit = matcher.group(2);
                    switch (unit) {
                        case "pt":
                        case "px":
                            size = (int) value;
                            break;
                        case "em":
                        case "rem":
                            size = (int) (baseSize * value);
                            break;
                        case "%":
                            size = (int) (baseSize * value / 100);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        return size;
    }

    /**
     * Empty text keeps defaultVal without parsing.
     */
    private static int getColorFromNode(String colorText, int defaultVal) {
        int color = defaultVal;
        if (colorText.length() > 0) {
            color = parseHexColor(colorText, defaultVal);
        }
        return color;
    }

    /**
     * Accepts an optional '#' and 3 to 8 hex digits of either case, alpha first when present:
     * "#F80" gives 0xFFFF8800, "8F80" gives 0x88FF8800 and "80FF0000" gives 0x80FF0000. Text not
     * matching returns defaultVal.
     */
    private static int parseHexColor(String colorString, int defaultVal) {
        if (!colorString.matches("#?[[A-F][a-f][0-9]]{3,8}")) {
            return defaultVal;
        }

        if (colorString.charAt(0) == '#') {
            colorString = colorString.substring(1);
        }
        int len = colorString.length();
        int alpha = 0xff;
        // Six or more digits mean two hex digits per channel, fewer mean one.
        int digits = len >= 6 ? 2 : 1;
        int red, green, blue;
        try {
            // Four and eight digits start with an alpha channel, removed before the color channels
            // are read.
            if (len == 4 || len == 8) {
                alpha = Integer.parseInt(colorString.substring(0, digits), 16);
                colorString = colorString.substring(digits);
            }
            red = Integer.parseInt(colorString.substring(0, digits), 16);
            green = Integer.parseInt(colorString.substring(digits, digits + digits), 16);
            blue = Integer.parseInt(colorString.substring(digits + digits, digits + digits + digits), 16);
        } catch (Exception e) {
            // A substring or number parse failure falls back to defaultVal.
            Log.e(TAG, "Exception in parseHexColor: " + e.toString());
            return defaultVal;
        }
        // Each single digit is doubled, 0x8 becoming 0x88. Alpha starts at 0xff and becomes 0xfff
        // here, but the extra bits shift past bit 31 below, so it still packs as 0xff.
        if (digits == 1) {
            alpha |= (alpha << 4);
            red |= (red << 4);
            green |= (green << 4);
            blue |= (blue << 4);
        }
        // Packs alpha, red, green and blue into one int from the highest byte down, the layout of
        // Android color ints.
        return blue | (green << 8) | (red << 16) | (alpha << 24);
    }
}
