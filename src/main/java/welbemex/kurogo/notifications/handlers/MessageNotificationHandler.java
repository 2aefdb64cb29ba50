/*
 * Fills a notification builder from a Firebase message's data map. canHandle accepts only messages
 * from the configured sender that have a non-empty title. handle sets the title, body and icon,
 * and a tap action that opens NotificationActivity with a "url" extra. It also groups the
 * notification under "1" and picks a big-picture style when an image URL is given, or a big-text
 * style otherwise.
 */
package welbemex.kurogo.notifications.handlers;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Map;

import welbemex.kurogo.R;
import welbemex.kurogo.activity.NotificationActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteTheme;

public class MessageNotificationHandler {
    public static final String TAG = "MessageNotificationHandler";

    public static boolean canHandle(final RemoteMessage message) {
        if(message != null) {
            String from = message.getFrom();
            Map<String, String> data = message.getData();

            if(KurogoApplication.gcmSenderId().equals(from)) {
                return !TextUtils.isEmpty(data.get("title"));
            }
        }

        return false;
    }

    public static void handle(final KurogoFirebaseListenerService service, NotificationCompat.Builder builder, final RemoteMessage message) {
        Map<String, String> data = message.getData();
        String title = data.get("title");
        String body = data.get("body");
        String url = data.get("url");
        Intent activityIntent = new Intent(service, NotificationActivity.class);

        // With no url in the message, the fallback order is the message center link, then the site
        // base URL, then the app's site URL.
        if(TextUtils.isEmpty(url)) {
            KGOURL kurl = KGOURL.forString("kgo://web/kurogo_message_center");

            if(kurl != null) {
                activityIntent.putExtra("url", kurl.getExternalString());
            } else if (KurogoSite.getBaseUrl() != null){
                activityIntent.putExtra("url", KurogoSite.getBaseUrl());
            } else {
                activityIntent.putExtra("url", KurogoApplication.kurogoURL());
            }
        }

        // When the message has no "id", this second call hashes a later time, so the request code
        // can differ from the notification id the service posts.
        int id = KurogoFirebaseListenerService.getMessageUID(message);
        // Only a non-empty url is copied here, so an empty one keeps the fallback set above.
        if(!TextUtils.isEmpty(url)) {
            activityIntent.putExtra("url", url);
        }
        // A distinct request code per message keeps the PendingIntents apart, and
        // FLAG_UPDATE_CURRENT replaces the extras when the same code comes again.
        PendingIntent contentIntent = PendingIntent.getActivity(service, id, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(title);

        // Group "1" is the same key the summary handler uses, so these notifications collapse
        // under its summary.
        builder.setContentIntent(contentIntent) // What to do when user taps this notification
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)
                .setGroup("1");

        // The image path is taken whenever the key exists, even if its value is empty.
        if(data.containsKey("image_url")) {
            RemoteViews rv = new RemoteViews(service.getPackageName(), R.layout.notification_big_picture);
            SiteTheme themeData = KurogoSite.getThemeData();

            if (themeData != null) {
                boolean darkTheme = !TextUtils.isEmpty(themeData.mNavbarIconStyle) && themeData.mNavbarIconStyle.toLowerCase().contains("dark");
                if (darkTheme) {
                    rv.setInt(R.id.status_bar_latest_event_content, "setBackgroundResource", R.drawable.bg_browser_btn_dk);
                } else {
                    rv.setInt(R.id.status_bar_latest_event_content, "setBackgroundResource", R.drawable.bg_browser_btn);
                }
            }

            rv.setTextViewText(R.id.title, title);
            rv.setTextViewText(R.id.text, body);

            try {
                // Picasso's get() loads synchronously and must run off the main thread;
                // onMessageReceived is called on a worker thread.
                Bitmap bitmap = Picasso.get().load(data.get("image_url")).get();
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                rv.setImageViewBitmap(R.id.icon, bitmap);

                if(data.containsKey("image_alt_text")) {
                    rv.setContentDescription(R.id.icon, data.get("image_alt_text"));
                }
            } catch (IOException e) {
                Log.d(TAG, "Exception retrieving notification image: " + e.toString());
                e.printStackTrace();
            }
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }
    }
}
