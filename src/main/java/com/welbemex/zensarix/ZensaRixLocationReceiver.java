/*
 * Forwards the newest fix from a fused-location broadcast to ZensaRixLocation.update as a LatLng.
 * The receiver does this only when the intent carries a LocationResult and ZensaRixService has set
 * its static sInitialized flag after a successful session start. Any other broadcast is dropped.
 */
package com.welbemex.zensarix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.dorralio.livesafesdk.auth.ZensaRixAuth;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.location.LatLng;
import com.dorralio.livesafesdk.location.ZensaRixLocation;

import welbemex.kurogo.application.KurogoApplication;

/**
 * Receives location updates and forwards them to ZensaRix once the ZensaRix session has started.
 */
public class ZensaRixLocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (LocationResult.hasResult(intent) && ZensaRixService.sInitialized) {
            LocationResult result = LocationResult.extractResult(intent);
            // Only the last location of a batch is sent, and the earlier fixes in the same result
            // are discarded.
            Location location = result.getLastLocation();

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());

            KurogoApplication app = (KurogoApplication) context.getApplicationContext();
            String accessKey = app.getValueFromMetadata("accessKey").trim();
            String secretKey = app.getValueFromMetadata("secretKey").trim();
            // The SDK is created again on every broadcast, from the same accessKey and secretKey
            // metadata that ZensaRixService uses, before the update call.
            ZensaRixSDK.create(context, new ZensaRixAuth(accessKey, secretKey));
            // Both the success and failure callbacks ignore their argument, so a failed update is
            // neither retried nor reported.
            ZensaRixLocation.update(latLng,
                    new Result() {
                        @Override
                        public void call(Object o) {
                            // no-op
                        }
                    },
                    new Result() {
                        @Override
                        public void call(Object o) {
                            // no-op
                        }
                    });
        }
    }
}
