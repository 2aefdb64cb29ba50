/*
 * Registers or unregisters this device with the site's messaging module. The constructor builds
 * the query parameters and decides whether the instance may send at all. For a register with no
 * stored FCM token, it asks Firebase for one instead; once the token arrives it is stored and a
 * new OKRegister is started. makeRequest re-checks the stored values each command needs before
 * handing off to OKRequest. parseResponse saves the device id and pass key that a register
 * returns, which a later unregister requires.
 */
package welbemex.kurogo.api;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.site.KurogoSite;

import okhttp3.Response;

public class OKRegister
        extends OKRequest
        implements ApiResponseParser.ContentParser {

    public static final String TAG = "OKRegister";
    /**
     * The command decides parameters, checks and parsing. A command other than register or
     * unregister sends only the platform and any stored ids, and never parses as a success.
     */
    private String command;
    /**
     * Cleared when no messaging module exists or, for a register, no token is stored yet, turning
     * both request methods into no-ops for this instance.
     */
    private boolean shouldCompleteRequest = true;

    public OKRegister(final Context context, String command) {
        super(KurogoSite.getMessagingModuleId(), command);
        this.command = command;

        // The platform is always sent. The device token and app id are sent only for a register,
        // and the device id and pass key only once they are stored.
        HashMap<String, List<String>> params = new HashMap<>();
        ArrayList<String> platform = new ArrayList<>();
        platform.add("android");
        params.put("platform", platform);
        if (this.command.equals("register")) {
            ArrayList<String> token = new ArrayList<>();
            token.add(AppConfig.getGlobalPreference("notifications.gcm.token"));
            params.put("device_token", token);
            ArrayList<String> appId = new ArrayList<>();
            appId.add(context.getPackageName());
            params.put("app_id", appId);
        }
        String deviceId = AppConfig.getGlobalPreference("notifications.device_id");
        if (!TextUtils.isEmpty(deviceId)) {
            ArrayList<String> deviceIdParam = new ArrayList<>();
            deviceIdParam.add(deviceId);
            params.put("device_id", deviceIdParam);
        }
        String passKey = AppConfig.getGlobalPreference("notifications.pass_key");
        if (!TextUtils.isEmpty(passKey)) {
            ArrayList<String> passKeyParam = new ArrayList<>();
            passKeyParam.add(passKey);
            params.put("pass_key", passKeyParam);
        }
        // Replaces the empty map made by the OKRequest constructor.
        this.mRequestParams = params;

        if (KurogoSite.getMessagingModuleId() == null) {
            shouldCompleteRequest = false;
        } else if (this.command.equals("register") && AppConfig.getGlobalPreference("notifications.gcm.token") == null) {
            // With no token yet, this instance stays disabled, and a fresh one is started from the
            // token callback instead.
            shouldCompleteRequest = false;

            // fetch a token first, then register once it arrives
            final KurogoApplication application = KurogoApplication.getApplication();
            // Any missing prerequisite ends the constructor quietly: no token is fetched and
            // nothing is registered.
            if (application == null) {
                return;
            }
            FirebaseApp firebaseApp = application.sFirebaseApp;
            if (firebaseApp == null) {
                return;
            }
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance(firebaseApp);
            if (instanceId == null) {
                return;
            }
            AppCompatActivity currentActivity = application.sCurrentActivity;
            if (currentActivity == null) {
                return;
            }
            // The listener is tied to the current activity, so it is removed if that activity
            // stops before the token arrives.
            instanceId.getInstanceId()
                    .addOnSuccessListener(currentActivity, new OnSuccessListener() {
                        @Override
                        public final void onSuccess(Object o) {
                            InstanceIdResult result = (InstanceIdResult) o;
                            String newToken = result.getToken();
                            AppConfig.setGlobalPreference(
                                    "notifications.gcm.token",
                                    newToken
                            );
                            // The new instance finds the stored token, keeps shouldCompleteRequest
                            // true and sends; the application context supplies the package name.
                            new OKRegister(application, "register").makeRequest();
                        }
                    });
        }
    }

    @Override
    public final void makeRequest() {
        if (!shouldCompleteRequest) {
            return;
        }
        switch (command) {
            case "register":
                // Re-checked at send time, since the token or module id may have changed after
                // construction.
                if (AppConfig.getGlobalPreference("notifications.gcm.token") == null
                        || KurogoSite.getMessagingModuleId() == null) {
                    Log.w(TAG, "FCM token or messaging module key is null in persistent storage, dropping " + command + " request");
                    return;
                }
                break;
            case "unregister":
                // Unregister needs the device id and pass key saved from an earlier register
                // response.
                if (KurogoSite.getMessagingModuleId() == null
                        || AppConfig.getGlobalPreference("notifications.device_id") == null
                        || AppConfig.getGlobalPreference("notifications.pass_key") == null) {
                    Log.w(TAG, "dropping unregister request");
                    return;
                }
                break;
        }
        Log.d(TAG, "Starting " + command + " request");
        super.makeRequest();
    }

    @Override
    public final Response makeBlockingRequest(Context context) {
        // Only the flag is checked here, not the per-command preferences that makeRequest checks.
        if (!shouldCompleteRequest) {
            return null;
        }
        return super.makeBlockingRequest(context);
    }

    @Override
    public final boolean parseResponse(JsonNode node) {
        switch (command) {
            case "register":
                JsonNode deviceIdNode = node.get("device_id");
                String deviceId = null;
                // A missing or JSON-null field stays null; any other value is taken as text.
                if (deviceIdNode != null && !deviceIdNode.isNull()) {
                    deviceId = deviceIdNode.asText();
                }

                JsonNode passKeyNode = node.get("pass_key");
                String passKey = null;
                if (passKeyNode != null && !passKeyNode.isNull()) {
                    passKey = passKeyNode.asText();
                }
                // Both values must be present to be saved. If either is missing, nothing is stored
                // and the parse fails.
                if (deviceId != null && passKey != null) {
                    AppConfig.setGlobalPreference(
                            "notifications.device_id",
                            deviceId
                    );
                    AppConfig.setGlobalPreference(
                            "notifications.pass_key",
                            passKey
                    );
                    return true;
                }
                Log.e(TAG, "Error with Firebase device ID (" + (deviceId == null) + ") or pass key (" + (passKey == null) + ")");
                return false;

            case "unregister":
                // Unregister succeeds only with an absent or empty node. Example: an empty object
                // has size 0, so the module id is removed and true is returned.
                boolean success = (node == null || node.size() == 0);
                if (success) {
                    KurogoSite.removeMessagingModuleId();
                }
                return success;
        }
        return false;
    }
}
