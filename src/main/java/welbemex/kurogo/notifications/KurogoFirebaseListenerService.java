/*
 * Receives Firebase push messages and token updates. A new token is saved as a global preference
 * and, on Android O and above, a high-importance notification channel keyed by the site URL is
 * created if it is absent. Messages from the configured sender tagged with source
 * "modo-communicate" become a system notification: the message handler fills the builder, it is
 * posted under an id from getMessageUID, and a group summary may then be added. Any other message
 * is forwarded as a local broadcast whose action is the sender, and only while a current activity
 * is set.
 */
package welbemex.kurogo.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.zip.CRC32;

import welbemex.kurogo.R;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.notifications.handlers.AppNumberNotificationHandler;
import welbemex.kurogo.notifications.handlers.MessageNotificationHandler;
import welbemex.kurogo.notifications.handlers.PluginNotificationHandler;
import welbemex.kurogo.notifications.handlers.SummaryNotificationHandler;

public class KurogoFirebaseListenerService extends FirebaseMessagingService {
    public static final String TAG = "KurogoFirebaseListenerService";

    @Override
    public final void onNewToken(final String token) {
        // Stored before the channel work, so onMessageReceived can replay this token later if the
        // channel is missing.
        AppConfig.setGlobalPreference("notifications.gcm.token", token);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and above, all notifications need to be delivered to a notification channel.
            String id = KurogoApplication.kurogoURL();
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            if(notificationManager != null) {
                // Checked first so that a token refresh leaves an existing channel as it is.
                if(notificationManager.getNotificationChannel(id) == null) {
                    CharSequence name = getString(R.string.channel_name);
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel = new NotificationChannel(id, name, importance);
                    channel.enableLights(true);
                    channel.setLightColor(Color.WHITE);
                    channel.enableVibration(true);
                    channel.setShowBadge(true);
                    notificationManager.createNotificationChannel(channel);
                    Log.d(TAG, "Created notification channel with ID '" + id + "'");
                } else {
                    Log.d(TAG, "Notification channel with ID '" + id + "' already exists");
                }
            }
        }

        super.onNewToken(token);
    }

    @Override
    public final void onMessageReceived(RemoteMessage message) {

        String from = message.getFrom();
        Map<String, String> data = message.getData();
        // A null data map and a missing "source" key both give null, which sends the message to
        // the broadcast branch.
        String source = data != null && data.containsKey("source")
                ? data.get("source")
                : null;

        // Calling equals on the configured id means a null sender simply fails the test.
        if (KurogoApplication.gcmSenderId().equals(from) && source != null && source.equals("modo-communicate")) {
            int uid = getMessageUID(message);
            // The channel is made with a new token; a token kept from an earlier start (or fetched
            // for registration) never comes to onNewToken, so the kept one is handed on to it here.
            NotificationManager channels = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channels != null
                    && channels.getNotificationChannel(KurogoApplication.kurogoURL()) == null) {
                onNewToken(AppConfig.getGlobalPreference("notifications.gcm.token"));
            }
            // The channel id must match the one created in onNewToken; NotificationCompat ignores
            // it before Android O.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, KurogoApplication.kurogoURL());

            if (MessageNotificationHandler.canHandle(message)) {
                MessageNotificationHandler.handle(this, builder, message);
            }

            if (AppNumberNotificationHandler.canHandle()) {
                // At present this is not implemented
            }

            try {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if(notificationManager != null) {
                    // Posting under an id already in use replaces that notification rather than
                    // adding another.
                    notificationManager.notify(uid, builder.build());
                }
            } catch(Exception e) {
                Log.d(TAG, "Exception handling notification: " + e.toString());
            }

            // Runs after this message is posted, so the new notification is counted among the
            // active ones checked there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && SummaryNotificationHandler.canHandle(message)) {
                SummaryNotificationHandler.handle(this);
            }
        } else {
            // The sender string becomes the broadcast action, so receivers register for the sender
            // they expect.
            Intent localIntent = new Intent(from);

            if(PluginNotificationHandler.canHandle(message)) {
                PluginNotificationHandler.handle(localIntent, message);
            }

            // With no current activity the broadcast is dropped, and nothing queues it.
            if(KurogoApplication.getApplication().sCurrentActivity != null) {
                LocalBroadcastManager.getInstance(KurogoApplication.getApplication().sCurrentActivity).sendBroadcast(localIntent);
            }
        }
    }

    /**
     * Uses the sender's "id" value when present, and it must parse as an int because
     * Integer.valueOf throws NumberFormatException otherwise. Without an id, body, url and the
     * current time are hashed with CRC32, so two identical messages still get different ids.
     */
    public static int getMessageUID(final RemoteMessage message) {
        Map<String, String> data = message.getData();
        String pushId = data.get("id");

        if (pushId != null && !TextUtils.isEmpty(pushId)) {
            return Integer.valueOf(pushId);
        } else {
            String body = data.get("body");
            String url = data.get("url");
            String key = (TextUtils.isEmpty(body) ? "" : body) + (TextUtils.isEmpty(url) ? "" : url) + System.currentTimeMillis();
            CRC32 crc32 = new CRC32();
            crc32.update(key.getBytes());
            // The cast keeps the low 32 bits, so a CRC of 0xFFFFFFFF becomes -1.
            return (int)crc32.getValue();
        }
    }
}
