/*
 * Base type for web bridge calls. createFromUri reads a KGOURL's host as the category and its path
 * as the action, then returns the matching handler, falling back to WebBridgeUnknownHandler. The
 * constructor keeps the URL, its action, its parameters and the numeric callback id. It holds the
 * activity through a weak reference, so subclasses must check it for null before use. The activity
 * runs bridgeToApp, and a handler that launched another activity gets that activity's result
 * through returnFromActivity, which does nothing unless overridden.
 */
package welbemex.kurogo.webbridge;

import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.kgourl.KGOURL;

public abstract class WebBridgeHandler {
    protected final KGOURL mKGOURL;
    protected final String mAction;
    protected final HashMap<String, String> mOptions;
    protected final int mCallbackId;
    protected WeakReference<ModuleActivity> mActivity;
    
    public static WebBridgeHandler createFromUri(KGOURL url, ModuleActivity activity) {
        String category = url.getHost();
        
        if (category != null) {
            // dialog, people and calendar also need a matching path and otherwise break out to the
            // unknown handler; geolocation, plugin_exists and plugin are chosen by host alone.
            switch (category) {
                case "dialog":
                    String action = url.getPath();

                    if (action != null) {
                        if (action.equals("/share")) {
                            return new WebBridgeShareHandler(url, activity);
                        }
                        if (action.equals("/alert") ||
                            action.equals("/action")) {
                            return new WebBridgeDialogHandler(url, activity);
                        }
                    }
                    break;
                case "people":
                    action = url.getPath();
                    if (action != null) {
                        if (action.equals("/add")) {
                            return new WebBridgeContactHandler(url, activity);
                        }
                    }
                    break;
                case "calendar":
                    action = url.getPath();
                    if (action != null) {
                        if (action.equals("/add")) {
                            return new WebBridgeAddToCalendarHandler(url, activity);
                        }
                    }
                    break;
                case "geolocation":
                    return new WebBridgeGeolocationHandler(url, activity);
                case "plugin_exists":
                    return new WebBridgePluginExistsHandler(url, activity);
                case "plugin":
                    return new WebBridgePluginHandler(url, activity);
            }
        }

        return new WebBridgeUnknownHandler(url, activity);
    }

    protected WebBridgeHandler(KGOURL url, ModuleActivity activity) {
        mKGOURL = url;
        mAction = url.getPath();
        mOptions = url.mAllParams;
        // statusCallback must be present and a decimal integer; otherwise Integer.valueOf throws
        // NumberFormatException and no handler is built.
        mCallbackId = Integer.valueOf(url.getParam("statusCallback"));
        mActivity = new WeakReference<ModuleActivity>(activity);
    }
    
    protected final KGOURL getURL() {
        return mKGOURL;
    }

    public abstract void bridgeToApp();

    public void returnFromActivity(int resultCode, Intent data) {
        // leave it for derived class
    }
}
