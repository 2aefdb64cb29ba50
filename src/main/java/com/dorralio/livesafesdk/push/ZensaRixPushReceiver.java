package com.dorralio.livesafesdk.push;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Entry point for push messages meant for the SDK: the payload is the JSON text under "default".
 */
public final class ZensaRixPushReceiver {

    /**
     * A missing or malformed payload is handed on as null, which PushNotificationReceiver reports.
     * The payload's "targetPackage", if any, names the app it is meant for.
     */
    public static void handleMessage(Context context, Map<String, String> data) {
        JSONObject dataObject = null;
        // A message without "default", or one that is not a JSON object, leaves dataObject null.
        String message = data.get("default");
        if (message != null) {
            try {
                dataObject = new JSONObject(message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With a null fallback, an absent key gives null rather than "".
        String targetPackage = dataObject == null ? null : dataObject.optString("targetPackage", null);
        new PushNotificationReceiver().onReceive(context, targetPackage, dataObject);
    }
}
