/*
 * Posts a group summary notification once this app has four or more active notifications. The
 * summary opens NotificationActivity with the message center URL, chosen with the same fallbacks
 * as single messages. It uses group "1" like each message notification and is posted under fixed
 * id 1, so each new summary replaces the last.
 */
package welbemex.kurogo.notifications.handlers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;
import welbemex.kurogo.site.KurogoSite;

public class SummaryNotificationHandler {
    public static final String TAG = "SummaryNotificationHandler";

    public static boolean canHandle(final RemoteMessage message) {
        // Repeats the caller's API check and requires a message that the message handler would
        // accept.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && MessageNotificationHandler.canHandle(message));
    }

    @RequiresApi(Build.VERSION_CODES.M)
    public static void handle(final KurogoFirebaseListenerService service) {
        NotificationManager manager = (NotificationManager)KurogoApplication.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // getActiveNotifications lists only this app's notifications, so the count includes any
        // earlier summary still showing.
        StatusBarNotification[] statusBarNotifications = (manager != null) ? manager.getActiveNotifications() : null;

        // Three message notifications alone give a length of 3 and post nothing; a fourth makes 4
        // and adds the summary.
        if(statusBarNotifications != null && statusBarNotifications.length >= 4) {
            Intent activityIntent = new Intent(service, NotificationActivity.class);
            KGOURL kurl = KGOURL.forString("kgo://web/kurogo_message_center");

            if(kurl != null) {
                activityIntent.putExtra("url", kurl.getExternalString());
            } else if (KurogoSite.getBaseUrl() != null){
                activityIntent.putExtra("url", KurogoSite.getBaseUrl());
            } else {
                activityIntent.putExtra("url", KurogoApplication.kurogoURL());
            }

            Log.d(TAG, "Summary notification intent URL: " + activityIntent.getStringExtra("url"));

            // Fixed request code 1 with FLAG_UPDATE_CURRENT makes every summary reuse one
            // PendingIntent and refreshes its extras.
            PendingIntent contentIntent = PendingIntent.getActivity(service, 1, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(KurogoApplication.getApplication(), KurogoApplication.kurogoURL());
            builder.setContentTitle(AppConfig.getApplicationName())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setContentIntent(contentIntent)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setAutoCancel(true)
                    .setGroup("1")
                    .setGroupSummary(true);

            try {
                // The manager is non-null here, because a null manager leaves the array null and
                // the branch is skipped.
                manager.notify(1, builder.build());
            } catch(Exception e) {
                Log.d(TAG, "Exception handling summary notification: " + e.toString());
            }
        }
    }
}
