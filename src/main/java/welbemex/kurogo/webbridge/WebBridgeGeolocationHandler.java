/*
 * Handles the geolocation bridge calls: /watch reports one latitude and longitude to the page, and
 * /unwatch cancels a pending request. bridgeToApp first checks that location services are on and
 * that fine-location permission is granted, and reenters itself once permission arrives. /watch
 * then either answers at once from a recent cached fix or asks the LocationManager for updates
 * with a timeout. The first update goes to onLocationChanged, which stops updates and calls back;
 * if none arrives in time, the delayed task stops updates, shows an alert and sends a timeout
 * error. The static sWatching field shares the last watching handler with later /unwatch calls.
 */
package welbemex.kurogo.webbridge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.List;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.error.KurogoConnectionError;
import welbemex.kurogo.error.KurogoError;
import welbemex.kurogo.error.KurogoLocationError;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.utils.DialogUtils;
import welbemex.kurogo.utils.PermissionRequest;
import welbemex.kurogo.utils.PermissionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebBridgeGeolocationHandler extends WebBridgeHandler implements LocationListener {
    public static final String TAG = "WebBridgeGeolocationHandler";

    
    /**
     * True from the moment updates are requested until a fix arrives, the timeout fires or
     * /unwatch clears it. The timeout task checks this flag so it stays silent after a fix.
     */
    private boolean mIsUpdatingLocation = false;
    // Each bridge call gets its own handler, so /unwatch stops the one that is watching.
    private static WebBridgeGeolocationHandler sWatching;

    protected WebBridgeGeolocationHandler(KGOURL url, ModuleActivity activity) {
        super(url, activity);
    }

    @SuppressLint("MissingPermission")
    @Override
    public final void bridgeToApp() {
        final ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }
        
        // With location services off, this code sends no JavaScript callback; dismissing the alert
        // shows the generic failure error instead.
        if (!PermissionUtils.isLocationServiceEnabled(activity)) {
            DialogUtils.locationServicesAlert(activity, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if (!activity.isFinishing()) {
                        KurogoError.genericFailError(activity);
                    }
                }

            });
            
            return;
        }
        // After the user grants permission, bridgeToApp runs again from the top, so the service
        // check is repeated; a refusal shows the generic failure error.
        if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e("LocationUtils", "need location permission");
            PermissionUtils.askForPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, new PermissionRequest.PermissionCallback() {

                @Override
                public final void permissionGranted() {
                    if (!activity.isFinishing()) {
                        bridgeToApp();
                    }
                }

                @Override
                public final void permissionRefused() {
                    if (!activity.isFinishing()) {
                        KurogoError.genericFailError(activity);
                    }
                }
            });
            return;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        if (mAction.equals("/watch")) {
            
            String paramHighAccuracy = getURL().getParam("enableHighAccuracy");
            // Only the exact string "true" turns on high accuracy.
            boolean highAccuracy = paramHighAccuracy != null && paramHighAccuracy.equals("true");
            
            // pick the most accurate last known location from the past minute
            Location knownLocation = null;
            List<String> providers = locationManager.getAllProviders();
            for (String provider : providers) { 
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    // A fix counts as recent when it is at most 60000 ms old; among recent fixes,
                    // the one with the smaller getAccuracy radius wins.
                    boolean recentLocation = System.currentTimeMillis() - location.getTime() <= (1000 * 60);
                    if (recentLocation) {
                        if (knownLocation == null) {
                            knownLocation = location;
                        } else if (location.getAccuracy() < knownLocation.getAccuracy()) {
                            knownLocation = location;
                        }
                    }
                }
            }

            if (knownLocation != null) {
                float accuracy = knownLocation.getAccuracy();
                // For example, a cached fix of 250 m is used when high accuracy is off, but with
                // it on, anything from 100 m up falls through to a live request. At 1000 m or
                // worse, the cache is never used.
                if (accuracy < 100 || (accuracy < 1000 && !highAccuracy)) { 
                    onLocationChanged(knownLocation);
                    return;
                }
            }

            Criteria criteria = new Criteria();
            criteria.setCostAllowed(true);
            criteria.setBearingRequired(false);
            criteria.setSpeedRequired(false);
            if (highAccuracy) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
            } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            }
            
            // Requests a minimum time of 0 ms and a minimum distance of 1000 m, with a null looper
            // so callbacks arrive on the calling thread's looper.
            locationManager.requestLocationUpdates(0, 1000.0f, criteria, this, null);
            mIsUpdatingLocation = true;
            // Overwrites any earlier watcher, so /unwatch reaches only the most recent one.
            sWatching = this;
            // Handler() binds to the current thread's looper; the delay is the timeout parameter
            // in milliseconds, or 1500 ms when it is absent.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (mIsUpdatingLocation) {
                        KurogoLocationError locationError = KurogoLocationError.timeout();
                        ModuleActivity activity = mActivity.get();
                        if (activity == null) {
                            Log.w(TAG, "chrome client activity reference is null");
                            return;
                        }
                        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                        locationManager.removeUpdates(WebBridgeGeolocationHandler.this);
                        mIsUpdatingLocation = false;
                        DialogUtils.showAlertWithNoOptions(activity, locationError.mTitle, locationError.getDescription());
                        activity.callJavascriptCallback(mCallbackId, null, locationError);
                    }
                }
            }, (getURL().getParam("timeout") == null ? 1500 : Integer.valueOf(getURL().getParam("timeout"))));
            
        } else if (mAction.equals("/unwatch")) {
            if (locationManager != null && sWatching != null) {
                // Stops the last watcher, which may be a different handler from this one; the call
                // back below still goes out with no result and no error.
                locationManager.removeUpdates(sWatching);
                // Its timeout then reports nothing.
                sWatching.mIsUpdatingLocation = false;
            }
            activity.callJavascriptCallback(mCallbackId, null, null);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        ModuleActivity activity = mActivity.get();
        if (activity == null) {
            Log.w(TAG, "chrome client activity reference is null");
            return;
        }
        // Clearing the flag before removing updates keeps the pending timeout task from also
        // reporting an error. A cached fix from bridgeToApp arrives here the same way.
        mIsUpdatingLocation = false;
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        
        JSONObject result = new JSONObject();
        try {
            result.put("latitude", location.getLatitude());
            result.put("longitude", location.getLongitude());
            activity.callJavascriptCallback(mCallbackId, result, null);
        } catch (JSONException e) {
            // should never happen
            KurogoConnectionError connError = KurogoConnectionError.fromJSONException(e);
            activity.callJavascriptCallback(mCallbackId, null, connError);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
        // A disabled provider is only logged; the pending request keeps waiting for the timeout.
        Log.w(TAG, provider);
    }

}
