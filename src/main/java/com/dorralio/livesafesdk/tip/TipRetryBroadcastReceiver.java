/*
 * Handles the retry action from a failed-upload notification and builds that notification. On
 * receipt it cancels the notification, loads the tip by the row id in the intent, and resubmits it
 * with retry. Success shows a toast, and failure posts the notification again. Cancel and notify
 * use the same notification id, so at most one such notification is visible.
 */
package com.dorralio.livesafesdk.tip;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.push.NotificationChannel;

public final class TipRetryBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(final Context context, Intent intent) {
		// Intents with any other action are ignored.
		if("com.dorralio.livesafesdk.tip.notification.RETRY".equals(intent.getAction())) {
			((NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(2147483644);
			// A missing extra yields -1, and the resubmission runs only if TipTable returns a tip
			// for that id.
			long tipRowId = intent.getLongExtra("tipRowIdExtra", -1);
			final Tip tip = TipTable
				.init(context)
				.get(tipRowId);
			if(tip != null) {
				tip
					.submitTipWithRetry(
						new Result<Tip>() {
							@Override
							public void call(Tip tip) {
								Toast.makeText(context, context.getString(R.string.tip_submitted), Toast.LENGTH_SHORT).show();
							}
						},
						new Result<Tip>() {
							@Override
							public void call(Tip failedTip) {
								// Uses the tip loaded above, so the new notification carries the
								// same row id.
								showTipFailedNotification(context, tip);
							}
						}
					);
			}
		}
	}

	static void showTipFailedNotification(Context context, Tip tip) {
		// retry intent
		Intent retryIntent = new Intent("com.dorralio.livesafesdk.tip.notification.RETRY");
		retryIntent.putExtra("tipRowIdExtra", tip.tipTableId);

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
		// extras. If rows 5 and then 7 fail, the retry action resubmits only row 7.
		PendingIntent pendingRetryIntent = PendingIntent.getBroadcast(
			context, 0, retryIntent,
			PendingIntent.FLAG_UPDATE_CURRENT
		);

		NotificationCompat.Action tipRetryAction = new NotificationCompat.Action(
			R.drawable.ls_ic_refresh_24dp,
			context.getString(R.string.activity_report_tip_upload_failed_notification_action_retry),
			pendingRetryIntent
		);

		NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(
			context,
			NotificationChannel.getPRIMARY_CHANNEL()
		);

		NotificationChannel.safeBuild(
			compatBuilder
				.setContentTitle(context.getString(R.string.activity_report_tip_upload_failed_notification_title))
				.addAction(tipRetryAction)
				.setAutoCancel(true),
			R.drawable.ls_ic_error_outline_black_24dp
		);

		// The channel is applied before the notification is posted with the same id that onReceive
		// cancels.
		NotificationChannel.setNotificationChannel(context, compatBuilder);

		((NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE))
			.notify(
				2147483644,
				compatBuilder.build()
			);
	}

}
