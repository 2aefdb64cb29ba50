/*
 * Broadcast receiver that, after this app is updated or the device boots, resets the location
 * tracker to its dead state and starts passive tracking again through the SDK. It acts only when
 * the SDK has a user with a positive id and emergency tracking is not running; any error from the
 * restart is printed and otherwise ignored.
 */
package com.dorralio.livesafesdk.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.locationtracker.LocationRequestHelper;
import com.dorralio.locationtracker.LocationTracker;
import com.dorralio.locationtracker.RequestingType;

/**
 * This class restarts passive tracking when the app gets updated or the device boots.
 */
public class RestartTrackingReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with no action are ignored, as are all actions other than the two checked below.
        if(intent != null && intent.getAction() != null) {
            if(intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED) || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                // A user id of zero or less counts as no user, and during emergency tracking
                // nothing is touched, so that mode keeps running.
                if (ZensaRixSDK.getInstance() != null && ZensaRixSDK.getInstance().user != null && ZensaRixSDK.getInstance().user.id > 0 && !ZensaRixSDK.getInstance().isEmergencyTracking()) {
                    // Stop any current tracking before passive tracking is started again
                    LocationTracker tracker = LocationTracker.getInstance(context);
                    // The pending intent removed two lines below is read from the dead state set
                    // here, so this assignment must come first.
                    tracker.trackingState = tracker.deadState;
                    LocationRequestHelper.setRequestingType(tracker.context, RequestingType.DEAD);
                    tracker.fusedLocationProviderClient.removeLocationUpdates(tracker.trackingState.getPendingIntent());
                    // Success needs no action; failures are only printed.
                    ZensaRixSDK.getInstance().startPassiveTracking(new Result<Void>() {
                                                                       @Override
                                                                       public void call(Void data) {
                                                                       }
                                                                   },
                            new Result<Throwable>() {
                                @Override
                                public void call(Throwable data) {
                                    data.printStackTrace();
                                }
                            });
                }
            }
        }
    }
}
