/*
 * Creates the notification channel used on Android O and later, and builds a notification action
 * whose tap broadcasts a stop request to LocationTrackerStopReceiver.
 */
package com.dorralio.locationtracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public class LocationResultHelper {

    public Context mContext;

    private NotificationManager mNotificationManager;
	private List<Location> mLocations;

    public LocationResultHelper(Context context) {
        mContext = context;
        mLocations = null;
		// Notification channel for Android O and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					"default",
					mContext.getString(R.string.default_channel),
					NotificationManager.IMPORTANCE_DEFAULT);
			channel.setLightColor(Color.BLUE);
			channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			// The getter is used instead of the field because mNotificationManager is still null
			// at this point; the getter fills it in.
			getNotificationManager().createNotificationChannel(channel);
		}
    }

	/**
	 * Looks up the system service on the first call and caches it, so later calls return the same
	 * manager.
	 */
	public final NotificationManager getNotificationManager() {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return mNotificationManager;
	}

    public static final boolean assertionsOff = false;

	public static NotificationCompat.Action getStopAction(Context context) {
		Intent stopIntent = new Intent(context, LocationTrackerStopReceiver.class);
		stopIntent.setAction("com.dorralio.locationtracker.STOP");
		// Request code 0 with FLAG_UPDATE_CURRENT makes each call return the same PendingIntent
		// for this receiver and action, with its extras updated instead of a new one being
		// created.
		PendingIntent stopPendingIntent = PendingIntent.getBroadcast(context, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		return new NotificationCompat.Action.Builder(R.drawable.android_emergency_notification_icon, "stop", stopPendingIntent)
				.build();
	}

}
