package com.dorralio.locationtracker;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.utils.Prefs;

/**
 * Receives the broadcast from the notification's stop action.
 */
public class LocationTrackerStopReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stops tracking through the SDK singleton and ignores the intent contents.
		if (ZensaRixSDK.getInstance() != null) {
			ZensaRixSDK.getInstance().stopEmergencyTracking();
			return;
		}
		// The notification outlives the process. In a new one the SDK is not created yet, so the
		// same stop is made here, with the updates intent the SDK gives the tracker's states.
		Prefs.with(context);
		Prefs.write("preferencesTrackedEventIds", "");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, LocationUpdatesBroadcastReceiver.class).setAction("com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES"),
				PendingIntent.FLAG_UPDATE_CURRENT);
		LocationTracker locationTracker = LocationTracker.getInstance(context);
		locationTracker.activeState.setPendingIntent(pendingIntent);
		locationTracker.passiveState.setPendingIntent(pendingIntent);
		locationTracker.trackingState = locationTracker.passiveState;
		locationTracker.startTracking();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(600);
	}
}
