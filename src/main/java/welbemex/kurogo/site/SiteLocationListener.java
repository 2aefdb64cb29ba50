/*
 * Tracks the device location for site lookup through one shared instance and a Google Play
 * services API client. The constructor restores a saved fix and builds and connects the client
 * when the geolocation preference is set; onConnected then either serves a pending one-shot
 * (splash) listener from a last fix under five minutes old, requests updates for it, or starts
 * continuous updates. onLocationChanged hands the first fix to a pending splash listener and
 * clears it; any other fix is saved to preferences and starts an OKLocateSiteTask with latitude
 * and longitude parameters. The client, the resolving flag, the instance and the splash listener
 * are static, so every path shares them.
 */
package welbemex.kurogo.site;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import welbemex.kurogo.api.OKLocateSiteTask;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.utils.DialogUtils;
import welbemex.kurogo.utils.PermissionUtils;

public class SiteLocationListener implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    
    public static final String TAG = SiteLocationListener.class.getSimpleName();
    /**
     * Built and connected lazily by getGoogleApiClient; set back to null only when
     * setRequiresGeolocation(false) disconnects it.
     */
    private static volatile GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution activity or error dialog is in progress; onConnectionFailed does
     * nothing while it is set, and the dialog listeners below clear it.
     */
    private static volatile boolean mResolvingError;

    // sharedinstance variables
    private static volatile SiteLocationListener sInstance;
    /**
     * Comes from preferences in the constructor, from the platform LocationManager in
     * requestLocation, or from fused updates; its time drives the five-minute freshness checks.
     */
    private volatile Location mLatestLocation;
    /**
     * Set only by startContinuousListener and cleared by stopContinuousListener; updates requested
     * for a splash listener leave it false.
     */
    private volatile boolean mRequestActive = false;

    // location request/splash
    private static volatile LocationListener sSplashListener;

    /**
     * Delivers updates about once a minute, never faster than every 10 seconds, and only after a
     * move of 500 metres; the same request serves splash and continuous updates.
     */
    private LocationRequest locationRequest = new LocationRequest()
            .setInterval(60000)
            .setFastestInterval(10000)
            .setSmallestDisplacement(500);
    

    /**
     * Clearing the flag lets a later connection failure show a dialog or resolution again.
     */
    private static final DialogInterface.OnCancelListener sCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
            dialog.cancel();
            mResolvingError = false;
        }
    };

    private static final DialogInterface.OnDismissListener sDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public final void onDismiss(DialogInterface dialog) {
            dialog.dismiss();
            mResolvingError = false;
        }
    };

    /**
     * Created on first call; construction may already start connecting the API client.
     */
    public static SiteLocationListener sharedInstance() {
        if (sInstance == null) { sInstance = new SiteLocationListener(); }
        return sInstance;
    }

    public final boolean isAppListening() {
        // True while a continuous location request is active.
        return mRequestActive;
    }

    /**
     * Only when the geolocation preference is set does construction restore a fix and build the
     * client; otherwise the client is built by the first method that asks for it.
     */
    private SiteLocationListener() {
        if (AppConfig.getAppPreferences() != null
                && AppConfig.getAppPreferences().getBoolean("AppRequiresGeolocation", false)) {
            final SharedPreferences preferences = AppConfig.getAppPreferences();
            if (preferences != null) {
                // try to restore the last location if it was saved
                final float latitude = preferences.getFloat("LastSavedLocationLatitude", -1);
                final float longitude = preferences.getFloat("LastSavedLocationLongitude", -1);
                final long timestamp = preferences.getLong("LastSavedLocationTime", -1);

                // -1 is the getter default, so any of the three values left at it means nothing
                // was saved. The restored fix keeps its saved time, so one saved ten minutes ago
                // still fails the five-minute check in requestLocation.
                if (latitude != -1 && longitude != -1 && timestamp != -1) {
                    mLatestLocation = new Location(LocationManager.PASSIVE_PROVIDER);
                    mLatestLocation.setLatitude(latitude);
                    mLatestLocation.setLongitude(longitude);
                    mLatestLocation.setTime(timestamp);
                }
            }
            getGoogleApiClient();
        }
    }

    /**
     * connect is asynchronous; its outcome arrives in onConnected or onConnectionFailed on this
     * instance, which is registered for both.
     */
    private GoogleApiClient getGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(KurogoApplication.getApplication())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

            mGoogleApiClient.connect();
        }

        return mGoogleApiClient;
    }

    /**
    * Hands a recent last location to the pending splash listener, or requests updates for it;
    * without a splash listener the continuous listener is started
    */
    public final void onConnected(Bundle connectionHint) {
        // Without fine-location permission nothing is requested, so a pending splash listener
        // stays pending.
        if (!PermissionUtils.hasPermission(mGoogleApiClient.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.e(TAG, "need location permission!");
            return;
        }

        try {
            if (sSplashListener != null) {
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                // 300000 ms is five minutes: a fix taken 240000 ms ago is handed over directly,
                // one taken 360000 ms ago triggers an update request instead.
                if (location != null && System.currentTimeMillis() - location.getTime() < 300000) {
                    this.mLatestLocation = location;
                    sSplashListener.onLocationChanged(mLatestLocation);
                    sSplashListener = null;
                } else {
                    // The updates come to this class, whose onLocationChanged hands the first fix
                    // to the splash listener and clears it; later fixes are listened to continuously.
                    LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), locationRequest, this, Looper.getMainLooper());
                }
            } else {
                // Starts only if the client is connected, no continuous request is active and
                // permission is granted.
                SiteLocationListener.sharedInstance().startContinuousListener();
            }
         } catch (SecurityException ex) {
            Log.e(TAG, "Location request without permission");
            Log.e(TAG, ex.getMessage());
        }
    }

    public final void onConnectionSuspended(int cause) {
        Log.w(TAG, "Google API connection suspended! Error code: " + String.valueOf(cause));
    }

    public final void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, " Google API connection failed!");
        // With no activity to host a resolution or dialog, or one already showing, the failure is
        // only logged.
        if (KurogoApplication.getApplication().sCurrentActivity == null || mResolvingError) {
            return;
        }

        if (result.hasResolution()) {
            // Start an Activity that tries to resolve the error
            try {
                mResolvingError = true;
                // Request code 9 returns to the current activity's onActivityResult once the
                // resolution activity finishes.
                KurogoApplication.getApplication().sCurrentActivity.startIntentSenderForResult(
                        result.getResolution().getIntentSender(),
                        9, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent.
                    Log.w(TAG, "API client error getting location for site " + e.getMessage() );
            }
        } else {
            // Show an error dialog
            Log.w(TAG, "API client error getting location for site " + result.getErrorMessage() );
            if (KurogoApplication.getApplication().sCurrentActivity != null) {
                // Display the error
                DialogUtils.showApiClientError(result.getErrorCode(), sDismissListener, sCancelListener);
                mResolvingError = true;
            }
        }
    }

    /**
     * The splash branch neither saves the fix nor starts a site lookup; only later fixes take the
     * other branch.
     */
    public final void onLocationChanged(Location location) {
        if (location == null) {
            Log.w(TAG, "location changed, client is not returning data");
            return;
        }

        this.mLatestLocation = location;
        if (sSplashListener != null) {
            sSplashListener.onLocationChanged(location);
            sSplashListener = null;
        } else {
            this.mLatestLocation = location;

            // Both the save and the site lookup below run for every fix that reaches this branch;
            // the lookup gets null parameters when geolocation is not required.
            if (mLatestLocation != null && AppConfig.getAppPreferences() != null) {
                final SharedPreferences.Editor editor = AppConfig.getAppPreferences().edit();
                // Stored as floats so the constructor can read them back with getFloat, which
                // reduces precision to float.
                editor.putFloat("LastSavedLocationLatitude",  (float) mLatestLocation.getLatitude());
                editor.putFloat("LastSavedLocationLongitude", (float) mLatestLocation.getLongitude());
                editor.putLong("LastSavedLocationTime", mLatestLocation.getTime());
                editor.apply();
            }
            // locate the site for the new location
            new OKLocateSiteTask(KurogoApplication.getApplication().sCurrentActivity, SiteLocationListener.sharedInstance().getLocationParametersIfNeeded()).execute();
        }
    }

    /**
     * Stores the preference, then turns listening off or on to match it.
     */
    public final static void setRequiresGeolocation(boolean requires){
        if (AppConfig.getAppPreferences() != null) {
            final SharedPreferences.Editor editor = AppConfig.getAppPreferences().edit();
            editor.putBoolean("AppRequiresGeolocation", requires);
            editor.apply();

            // Turning geolocation off stops the continuous listener, disconnects and drops the
            // client only if it is connected; a client still connecting is kept.
            if (!requires) {
                if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                    sharedInstance().stopContinuousListener();
                    mGoogleApiClient.disconnect();
                    mGoogleApiClient = null;
                }
            } else if (!sharedInstance().isAppListening()) {
                // If the client is not connected yet, startContinuousListener only logs;
                // continuous updates then start from onConnected, provided no splash listener is
                // pending.
                sharedInstance().startContinuousListener();
                Log.w(TAG, "start continuous listener");
            }
        }
    }

    /**
     * A cached fix under 5 minutes old is delivered synchronously; otherwise the listener becomes
     * the pending splash listener and is served on connect or by the next fix this class receives.
     */
    public final void requestLocation(Context context, LocationListener listener) throws SecurityException {
        // With no fix yet, falls back to the last known fix of the best platform provider, enabled
        // or not (empty Criteria, enabledOnly false); getLastKnownLocation without permission
        // throws SecurityException to the caller.
        if (mLatestLocation == null) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

            if (locationManager != null) {
                String provider = locationManager.getBestProvider(new Criteria(), false);
                mLatestLocation = locationManager.getLastKnownLocation(provider);
            }
        }

        // A fresh fix is delivered on the caller's thread before this method returns.
        if (mLatestLocation != null && System.currentTimeMillis() - mLatestLocation.getTime() < 300000) {
            listener.onLocationChanged(mLatestLocation);
        } else {
            // Replaces any listener already pending, so only the latest caller is served.
            SiteLocationListener.sSplashListener = listener;
            // A connected client gets updates right away; otherwise onConnected serves the splash
            // listener after connecting.
            if (getGoogleApiClient().isConnected()){
                LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), locationRequest, this, Looper.getMainLooper());
            } else {
                getGoogleApiClient().connect();
            }
        }
    }

    /**
     * Returns null when geolocation is not required or no fix is known yet.
     */
    public final HashMap<String, List<String>> getLocationParametersIfNeeded() {
        if (AppConfig.getAppPreferences() != null && AppConfig.getAppPreferences().getBoolean("AppRequiresGeolocation", false)){
            if (mLatestLocation == null){
                    return null;
            }

            return SiteLocationListener.getParametersForLocation(mLatestLocation);
        } else {
            return null;
        }
    }

    /**
     * Each key maps to a one-element list: a fix at 35.5, 139.25 gives "35.5" and "139.25", while
     * a null location puts "@" in both lists.
     */
    public static HashMap<String, List<String>> getParametersForLocation(Location location)
    {
        HashMap<String,List<String>> returnValue = new HashMap<String,List<String>>();

        List<String> latitude = new ArrayList<String>();
        List<String> longitude = new ArrayList<String>();

        if (location != null){
            latitude.add(String.valueOf(location.getLatitude()));
            longitude.add(String.valueOf(location.getLongitude()));
        } else
        {
            latitude.add("@");
            longitude.add("@");
        }

        returnValue.put("_kgourl_lat", latitude);
        returnValue.put("_kgourl_lon", longitude);

        return returnValue;
    }

    /**
    * Requests continuous location updates for this listener when the client is connected,
    * no request is active yet and the location permission is granted.
    */
    public final void startContinuousListener() throws SecurityException {
        // Any failed condition falls through to the warning below without requesting anything.
        if (getGoogleApiClient().isConnected() && !mRequestActive
                && PermissionUtils.hasPermission(getGoogleApiClient().getContext(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            mRequestActive = true;
            LocationServices.FusedLocationApi.requestLocationUpdates(getGoogleApiClient(), locationRequest, this, Looper.getMainLooper());
            return;
        }

        // Logs true when no request was active, meaning the client was not connected or permission
        // was missing, and false when a request was already running.
        Log.w(TAG, "continuous listener fail? " + !mRequestActive);
    }

    /**
     * The flag is cleared even when the client is gone, so a later start can request again.
     */
    public final void stopContinuousListener() {
        mRequestActive = false;
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }
}
