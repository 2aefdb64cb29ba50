/*
 * Keeps one process-wide tracker that holds three tracking states and the fused location client,
 * and moves fused location updates between the passive and active states. Callers set
 * trackingState and then call startTracking, which saves that state's requesting type to
 * preferences and registers updates again; onConnected registers them the same way. Before
 * registering, the PendingIntent of the state that is not current is removed, so the previous
 * state's updates stop. If location permission is missing, the saved requesting type is
 * overwritten with DEAD.
 */
package com.dorralio.locationtracker;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.dorralio.locationtracker.state.ActiveState;
import com.dorralio.locationtracker.state.DeadState;
import com.dorralio.locationtracker.state.PassiveState;
import com.dorralio.locationtracker.state.TrackingState;

public class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener, ResultCallback {

	private static final String TAG = "LocationTracker";

	public Context context;
    public PassiveState passiveState;
    public ActiveState activeState;
    public DeadState deadState;
    /**
     * Starts as passiveState and is read by startTracking and requestLocationUpdates, so it must
     * be set before they are called; LocationTrackerStopReceiver assigns it directly.
     */
    public TrackingState trackingState;
	public FusedLocationProviderClient fusedLocationProviderClient;

    private LocationTracker(Context context) {
	    this.context = context;
	    this.passiveState = new PassiveState();
	    this.activeState = new ActiveState();
	    this.deadState = new DeadState();

	    this.trackingState = passiveState;

	    if(fusedLocationProviderClient == null) {
		    fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);
	    }
    }

	private static LocationTracker INSTANCE;
	/**
	 * The first context passed creates the single instance; later calls ignore their argument and
	 * return that instance.
	 */
	public static LocationTracker getInstance(Context context) {
		if(INSTANCE == null) {
			INSTANCE = new LocationTracker(context);
		}
		return INSTANCE;
	}


	public final void startTracking() {
		// The type is saved before updates are requested, so a SecurityException in
		// requestLocationUpdates replaces it with DEAD and the stored value reflects the last
		// outcome.
		LocationRequestHelper.setRequestingType(context, trackingState.getRequestType());
		requestLocationUpdates();
	}

	@Override
	public final void onConnected(Bundle connectionHint) {
		requestLocationUpdates();
	}

	/**
	 * Removes the other state's location updates and requests updates for the current tracking state.
	 * Marks the requesting type as dead if location permission is missing.
	 */
	private void requestLocationUpdates() {
		try {
			PendingIntent pendingIntent;
			// With passiveState current, the active state's updates are removed; with any other
			// state, deadState included, the passive state's are removed.
			if(trackingState.equals(passiveState)) {
				pendingIntent = activeState.getPendingIntent();
			} else {
				pendingIntent = passiveState.getPendingIntent();
			}
			// A state whose PendingIntent has not been set returns null, and then there is nothing
			// to remove.
			if(pendingIntent != null) {
				fusedLocationProviderClient.removeLocationUpdates(pendingIntent);
			}

			fusedLocationProviderClient.requestLocationUpdates(trackingState.getLocationRequest(), trackingState.getPendingIntent());
		} catch (SecurityException e) {
			LocationRequestHelper.setRequestingType(context, RequestingType.DEAD);
			e.printStackTrace();
		}
	}

	@Override
	public final void onConnectionSuspended(int cause) {
		// Only logged; no reconnect is attempted here.
		Log.w(TAG, "Connection suspended: Error code: " + cause);
	}

	@Override
	public final void onConnectionFailed(@NonNull ConnectionResult result) {
		Log.w(TAG, "Exception while connecting to Google Play services: " + result.getErrorCode());
	}

	/**
	 * Checks whether the fine location permission has been granted.
	 */
	public final boolean checkPermissions() {
		return ActivityCompat.checkSelfPermission(context,
				Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public final void onResult(@NonNull Result result) {
		// The cast assumes every result delivered here is a Status; any other Result type throws
		// ClassCastException.
		Status status = (Status) result;
		new StringBuilder("Geofence add result").append(status.getStatusCode());
	}
}
