package welbemex.kurogo.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.net.HttpURLConnection;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.error.KurogoPluginError;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the plugin matching the bridge path as an activity for result and relays that result to
 * the page's JavaScript callback.
 */
public class WebBridgePluginHandler extends WebBridgeHandler {

    public static final String TAG = WebBridgePluginHandler.class.getSimpleName();

    /**
     * Creates a handler that finds a plugin and starts it as a new activity for result with the provided url.
     *
     * @param kgoUrl   the url, extracted from the WebBridge caller and parsed into a KGOURL.
     * @param activity the current module activity.
     */
    protected WebBridgePluginHandler(KGOURL kgoUrl, ModuleActivity activity) {
        super(kgoUrl, activity);
    }

    /** {@inheritDoc} */
    @Override
    public final void bridgeToApp() {

        ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }

        // Default the path version to 1.
        String pathVersion = "1";
        // Same version rule as the exists check: default "1" unless the URL supplies
        // "_kgourl_version".
        if (mOptions.containsKey("_kgourl_version")) {
            pathVersion = mOptions.get("_kgourl_version");
        }

        // Attempt to find the plugin best matching the path.
        ActivityPlugin info = (ActivityPlugin) PluginManager.getActivityPlugin(StringUtils.stripChars(mAction, "/"),
                pathVersion);
        if (info != null) {
            // Found a calling activity, start it.
            Intent intent = new Intent(activity, info.mComponentClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The extra tells the started plugin it was opened from the web bridge.
            intent.putExtra("webbridge.plugin.did_invoke", true);
            // Registers this handler with the activity so that returnFromActivity is called with
            // the plugin's result; 999 is the request code.
            activity.startActivityForHandler(intent, this, 999);

        } else {
            // Didn't find a suitable calling activity, bail.
            returnFromActivity(HttpURLConnection.HTTP_NOT_FOUND, null);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void returnFromActivity(int resultCode, Intent intent) {

        ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "plugin return not processed");
            return;
        }

        // Check the returned activity result code and call the javascript callback.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getExtras() != null) {
            try {
                // Take the response string from the intent and set it as a json object.
                String responseString = intent.getStringExtra("webbridge.plugin.result_data");
                // A malformed result string throws here, and the page gets the bridge error.
                JSONObject responseJSON = new JSONObject(responseString);
                activity.callJavascriptCallback(mCallbackId, responseJSON, null);
            } catch (JSONException e) {
                e.printStackTrace();
                activity.callJavascriptCallback(mCallbackId, null, new KurogoPluginError(resultCode, activity.getString(R.string.error_webbridge), null));
            }

        } else if (resultCode != Activity.RESULT_CANCELED) {
            Log.w(TAG, "Result is not ok, return code: " + String.valueOf(resultCode));
            String error = activity.getString(R.string.error_webbridge);
            activity.callJavascriptCallback(mCallbackId, null, new KurogoPluginError(resultCode, error, null));

        } else {
            // A cancel is reported as a callback with neither result nor error.
            activity.callJavascriptCallback(mCallbackId, null, null);
        }
    }
}
