package welbemex.kurogo.webbridge;

import android.util.Log;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.error.KurogoPluginError;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers a web page's query for whether a plugin matches the bridge path, replying with the
 * plugin's capabilities as JSON or with a 404 error.
 */
public class WebBridgePluginExistsHandler extends WebBridgeHandler {

    public static final String TAG = WebBridgePluginExistsHandler.class.getSimpleName();

    /**
     * Creates a handler that checks whether a plugin exists in the app for this URL, based on the path.
     *
     * @param kgoUrl   the url, extracted from the WebBridge caller and parsed into a KGOURL.
     * @param activity the current module activity.
     */
    protected WebBridgePluginExistsHandler(KGOURL kgoUrl, ModuleActivity activity) {
        super(kgoUrl, activity);
    }

    /** {@inheritDoc} */
    @Override
    public final void bridgeToApp() {

        // The activity is held weakly, so it may be gone once the page calls back; nothing is
        // reported to the page then.
        ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // Default the path version to 1.
        String pathVersion = "1";
        // An explicit "_kgourl_version" option overrides the default, so the same path can resolve
        // to a different plugin per version.
        if (mOptions.containsKey("_kgourl_version")) {
            pathVersion = mOptions.get("_kgourl_version");
        }

        // Check to see if a plugin exists by finding its activity.
        ActivityPlugin info = (ActivityPlugin) PluginManager.getActivityPlugin(StringUtils.stripChars(mAction, "/"),
                pathVersion);
        if (info != null) {

            // Get the supported capabilities of the app plugin.
            Map<String, Object> capabilities = null;
            try {
                // supportedCapabilities is looked up as a public static, no-argument method; a
                // plugin without it ends up in the catch below with an empty map.
                Class<?> pluginClass = info.mComponentClass;
                Method execMethod = pluginClass.getMethod("supportedCapabilities");
                Object results = execMethod.invoke(null);

                // A non-Map result, including null, is ignored and treated as no capabilities.
                if (results instanceof Map) {
                    capabilities = (Map) results;
                }

            } catch (Exception e) {
                // Eat the exception. The activity plugin doesn't have custom capabilities.
                capabilities = new HashMap<>();
            }

            // Ensures the loop always runs over a map, so the page always gets an object (possibly
            // empty) on success.
            if (capabilities == null) {
                capabilities = new HashMap<>();
            }

            // Convert the capabilities map into a json object.
            JSONObject capabilitiesJson = new JSONObject();
            for (Map.Entry<String, Object> entry : capabilities.entrySet()) {
                try {
                    capabilitiesJson.put(entry.getKey(), entry.getValue());
                } catch (JSONException JSONe) {
                    // A value JSON rejects is kept as an explicit null, so the page still sees the
                    // key listed.
                    try {
                        capabilitiesJson.put(entry.getKey(), JSONObject.NULL);
                    } catch (JSONException NULLe) {
                        NULLe.printStackTrace();
                    }
                    Log.e(TAG, "Capability structure is not valid for key: " + entry.getKey());
                }
            }

            // Capabilities go in the result slot with no error, even when the map is empty.
            activity.callJavascriptCallback(mCallbackId, capabilitiesJson, null);

        } else {
            // The path doesn't represent a known plugin.
            activity.callJavascriptCallback(mCallbackId, null,
                    new KurogoPluginError(HttpURLConnection.HTTP_NOT_FOUND, "Plugin not found", ""));
        }
    }
}
