/*
 * Builds and clears Android notifications for single media uploads. While a file uploads, it shows
 * an indeterminate progress notification. On failure, it shows a notification whose Cancel and
 * Retry actions broadcast the parcelled Media back to MediaActionIntentReceiver. It is a
 * process-wide singleton holding one Context; getInstance returns null until init has run.
 */
package com.dorralio.livesafesdk.tip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.push.NotificationChannel;

/**
 * Posts upload progress and failure notifications, using the media's row id as the notification
 * id so one media item has at most one notification.
 */
final class MediaNotificationController {

    /**
     * Distinct request codes keep the retry and cancel PendingIntents from replacing each other;
     * offset by the media's row id, each failure notification has its own pair, and
     * FLAG_UPDATE_CURRENT swaps in the latest extra of that media only.
     */
    private final int REQUEST_CODE_RETRY = 12345;
    private final int REQUEST_CODE_CANCEL = 12346;

    private static MediaNotificationController INSTANCE = null;

    private Context context;

    private MediaNotificationController(Context context) {
        this.context = context;
    }

    public static MediaNotificationController getInstance () {
        return INSTANCE;
    }

    static void init(Context context) {
        // Each call discards the previous instance, so later callers of getInstance get the newest
        // context.
        INSTANCE = new MediaNotificationController(context);
    }

    final void removeMediaNotification(Media media) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The long row id is narrowed to int here as in both show methods, so all three address
        // the same notification.
        notificationManager.cancel((int) media.rowId);
    }

    final void showUploadProgressNotification(Media media) {

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationChannel.getPRIMARY_CHANNEL());

        notificationBuilder.setContentTitle(String.format(context.getString(R.string.media_uploading), media.getMediaTypeDesc())).setAutoCancel(false);

        // Ongoing with setProgress(0, 0, true) gives an indeterminate bar the user cannot swipe
        // away. It stays until removeMediaNotification, or the failure notification under the same
        // id, replaces it.
        notificationBuilder.setOngoing(true);
        NotificationChannel.safeBuild(notificationBuilder.setProgress(0, 0, true),android.R.drawable.stat_sys_upload);
        NotificationChannel.setNotificationChannel(context, notificationBuilder);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int) media.rowId, notificationBuilder.build());
    }

    final void showUploadFailNotification(Media media) {
        Intent retryPending = new Intent(context, MediaActionIntentReceiver.class);
        retryPending.putExtra(MediaActionIntentReceiver.EXTRA_MEDIA, media);
        retryPending.setAction(MediaActionIntentReceiver.ACTION_EVENT_RETRY);
        // Example: row id 7 gives request code 12352 for retry and 12353 for cancel. Row 8's retry
        // code is also 12353, but its different action keeps the two PendingIntents distinct.
        PendingIntent retryPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_RETRY + (int) media.rowId, retryPending, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent cancelPending = new Intent(context, MediaActionIntentReceiver.class);
        cancelPending.putExtra(MediaActionIntentReceiver.EXTRA_MEDIA, media);
        cancelPending.setAction(MediaActionIntentReceiver.ACTION_EVENT_CANCEL);
        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_CANCEL + (int) media.rowId, cancelPending, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationChannel.getPRIMARY_CHANNEL());
        notificationBuilder.setContentTitle(String.format(context.getString(R.string.media_failed), media.getMediaTypeDesc()))
                .setAutoCancel(true)
                .addAction(R.drawable.ls_ic_close_24dp, context.getString(R.string.cancel), cancelPendingIntent)
                .addAction(R.drawable.ls_ic_refresh_24dp, context.getString(R.string.retry), retryPendingIntent);

        NotificationChannel.safeBuild(notificationBuilder, R.drawable.ls_ic_file_upload_black_24dp);
        NotificationChannel.setNotificationChannel(context, notificationBuilder);

        Notification notification = notificationBuilder.build();
        // Assigning flags replaces every flag the builder set, including auto-cancel, with
        // FLAG_ONGOING_EVENT alone. The notification therefore stays until the receiver cancels it
        // by row id.
        notification.flags = Notification.FLAG_ONGOING_EVENT;

        int notificationId = (int) media.rowId;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }
}
