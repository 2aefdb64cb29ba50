package com.dorralio.locationtracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorralio.livesafesdk.base.ZensaRixSDK;

/**
 * Receives the broadcast from the notification's stop action.
 */
public class LocationTrackerStopReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Stops tracking through the SDK singleton and ignores the intent contents.
		ZensaRixSDK.getInstance().stopEmergencyTracking();
	}
}
