package welbemex.kurogo.notifications.handlers;

import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

/**
 * Hands a push meant for a plug-in to the local broadcast: the message's data, as a JSON object
 * under "default", where the plug-in (e.g. ZensaRixService) reads it and picks by its "source".
 */
public class PluginNotificationHandler {
    public static final String TAG = PluginNotificationHandler.class.getSimpleName();

    public static boolean canHandle(final RemoteMessage message) {
        // Only data with a "source" key is taken, since the plug-in picks by it.
        return message.getData() != null && message.getData().containsKey("source");
    }

    public static void handle(final Intent intent, final RemoteMessage message) {
        // Every data key and value goes into the object, e.g. {"source":"x","k":"v"}.
        intent.putExtra("default", new JSONObject(message.getData()).toString());
    }
}
