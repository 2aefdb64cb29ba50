package com.dorralio.livesafesdk.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zensarix.utils.RfiLiteHelper;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.broadcast.BroadcastCheckInActivity;
import com.dorralio.livesafesdk.broadcast.BroadcastDetailsActivity;
import com.dorralio.livesafesdk.chat.ChatActivity;
import com.dorralio.livesafesdk.tip.Tip;

import org.json.JSONObject;

/**
 * This class assists the system in handling, creating, and displaying notifications of various types.
 * Namely broadcast, check-in, chat and published report notifications.
 */
public final class PushNotificationFactory extends ZensaRixBroadcastReceiver {

    private static final String TAG = "PushNotificationFactory";

    private Context context;

    public PushNotificationFactory(Context context) {
        this.context = context;
    }

    /**
     * Show the broadcast to the user.
     * @param jsonObject The data payload for the broadcast.
     */
    final void showBroadcastNotification(JSONObject jsonObject) {
        final int eventId = getEventId(jsonObject);

        /* determine the intent to fire */
        Intent newIntent = BroadcastDetailsActivity.createIntent(context, eventId);

        // The event id doubles as the request code, so one PendingIntent per broadcast is kept and
        // a repeat push for the same event reuses it.
        PendingIntent windowIntent = PendingIntent.getActivity(context, eventId, newIntent, 0);

        // optString returns an empty string for a missing key, so the helper always runs; the big
        // text below still shows the raw message.
        String cleanedMessage = jsonObject.optString(BROADCAST_MESSAGE);
        if (cleanedMessage != null) {
            RfiLiteHelper helper = new RfiLiteHelper(cleanedMessage);
            cleanedMessage = helper.cleanedMessage;
        }

        /* setup the builder for the notification */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context,
                NotificationChannel.getPRIMARY_CHANNEL()
        );
        builder.setContentTitle(String.format(this.context.getString(R.string.push_broadcast_title_format),
                jsonObject.optString(BROADCAST_SENDER)))
                .setContentText(cleanedMessage)
                .setContentIntent(windowIntent)
                .setStyle(
                        new NotificationCompat.BigTextStyle().bigText(jsonObject.optString(BROADCAST_MESSAGE)))
                .setAutoCancel(true);
        // Icon and channel are set before build() so the notification carries them on every
        // platform level.
        NotificationChannel.safeBuild(builder, R.drawable.ls_ic_broadcast_24dp);
        NotificationChannel.setNotificationChannel(context, builder);
        // Gets an instance of the NotificationManager service
        NotificationManager notifyMgr =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notifying with the event id replaces an earlier notification for the same broadcast
        // rather than stacking a second one.
        notifyMgr.notify(eventId, builder.build());
    }

    /**
     * Same flow as the broadcast notification, but opens the check-in screen; drill pushes also
     * end up here.
     */
    final void showBroadcastCheckInNotification(JSONObject jsonObject) {
        /* determine the intent to fire */
        Intent newIntent = BroadcastCheckInActivity.createIntent(context, getEventId(jsonObject));
        PendingIntent windowIntent = PendingIntent.getActivity(context, getEventId(jsonObject), newIntent, 0);

        String cleanedMessage = jsonObject.optString(BROADCAST_MESSAGE);
        if (cleanedMessage != null) {
            RfiLiteHelper helper = new RfiLiteHelper(cleanedMessage);
            cleanedMessage = helper.cleanedMessage;
        }

        /* setup the builder for the notification */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context,
                NotificationChannel.getPRIMARY_CHANNEL()
        );
        builder.setContentTitle(String.format(this.context.getString(R.string.push_broadcast_title_format),
                jsonObject.optString(BROADCAST_SENDER)))
                .setContentText(cleanedMessage)
                .setContentIntent(windowIntent)
                .setStyle(
                        new NotificationCompat.BigTextStyle().bigText(jsonObject.optString(BROADCAST_MESSAGE)))
                .setAutoCancel(true);
        NotificationChannel.safeBuild(builder, R.drawable.ls_ic_broadcast_24dp);
        NotificationChannel.setNotificationChannel(context, builder);
        // Gets an instance of the NotificationManager service
        NotificationManager notifyMgr =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Keyed by event id, so a check-in and a broadcast with the same event id replace each
        // other's notification.
        notifyMgr.notify(getEventId(jsonObject), builder.build());
    }

    /**
     * Show the chat message to the user.
     * @param jsonObject The data payload for the chat
     */
    final void showChatNotification(JSONObject jsonObject) {
        // The tip id comes from the event id key; a missing key gives -1 and a non-numeric value
        // throws.
        Tip tip =
                new Tip.Builder().setId(Integer.parseInt(jsonObject.optString(TIP_ID, "-1")))
                        .tip;

        Intent newIntent = ChatActivity.createIntent(context, tip);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A fresh request code for every chat push, together with FLAG_CANCEL_CURRENT, gives each
        // chat notification its own PendingIntent so an older one cannot open with newer extras.
        // The counter is a shared static field and is not reset.
        ++PENDING_INTENT_REQUEST_CODE;
        PendingIntent windowIntent =
                PendingIntent.getActivity(context, PENDING_INTENT_REQUEST_CODE, newIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        /* setup the builder for the notification */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context,
                NotificationChannel.getPRIMARY_CHANNEL()
        );
        builder.setContentTitle(String.format(this.context.getString(R.string.push_chat_title_format),
                jsonObject.optString("senderusername")))
                .setContentText(jsonObject.optString("message"))
                .setContentIntent(windowIntent)
                .setAutoCancel(true);
        NotificationChannel.safeBuild(
                builder,
                R.drawable.ls_ic_chat
        );
        NotificationChannel.setNotificationChannel(context, builder);

        // Gets an instance of the NotificationManager service
        NotificationManager notifyMgr =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Keyed by chat id, so new messages in one chat replace that chat's notification, while
        // different chats show separately.
        notifyMgr.notify(getChatId(jsonObject), builder.build());
    }

    /**
     * Show the report published response.
     * @param jsonObject The data payload for the report published.
     */
    final void showPublishedNotification(JSONObject jsonObject) {

        // The report id is what opens the chat screen for the published report.
        Tip tip = new Tip.Builder().setId(Integer.parseInt(jsonObject.optString(REPORT_ID, "-1"))).tip;
        Intent newIntent = ChatActivity.createIntent(context, tip);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The chat id is used as request code and notification id; a published payload with no
        // chat id gives -1 for both, so such notifications share one slot, and the newest report's
        // extras replace those of the PendingIntent kept there.
        PendingIntent windowIntent =
                PendingIntent.getActivity(context, getChatId(jsonObject), newIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        /* setup the builder for the notification */
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context,
                NotificationChannel.getPRIMARY_CHANNEL()
        );
        builder.setContentTitle(context.getString(R.string.notification_tip_published))
                .setContentText(jsonObject.optString("message"))
                .setContentIntent(windowIntent)
                .setAutoCancel(true);
        NotificationChannel.safeBuild(
                builder,
                R.drawable.ls_ic_chat
        );
        NotificationChannel.setNotificationChannel(context, builder);

        // Gets an instance of the NotificationManager service
        NotificationManager notifyMgr =
                (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        notifyMgr.notify(getChatId(jsonObject), builder.build());
    }
}
