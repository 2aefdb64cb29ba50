package welbemex.kurogo.webview;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * The chrome client of the shell's web fragments.
 */
public class KgouiWebChromeClient extends DefaultWebChromeClient {

    public KgouiWebChromeClient(ModuleActivity activity) {
        // Adds nothing to DefaultWebChromeClient beyond the activity type.
        super(activity);
    }
}
