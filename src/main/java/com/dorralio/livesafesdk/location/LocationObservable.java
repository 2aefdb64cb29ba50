/*
 * Gives a one-shot last-known-location stream from the fused location provider. lastKnown builds a
 * fresh instance whose constructor connects a Google API client. On connection, the provider's
 * cached location is emitted if fine location permission is granted, or the stream completes
 * otherwise, and the client is then disconnected. Suspension completes the subject and a failed
 * connection ends it with an error.
 */
package com.dorralio.livesafesdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.dorralio.livesafesdk.base.ZensaRixSDK;

import rx.Observable;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public final class LocationObservable implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private final BehaviorSubject<Location> behaviorSubject;
	private final GoogleApiClient googleApiClient;

	/**
	 * Each call builds a new client and connects it; the subject emits the last known location
	 * once, and the client is disconnected once connected.
	 */
	public static Observable<Location> lastKnown(Context context){
		return new LocationObservable(context).behaviorSubject;
	}

	private LocationObservable(Context context) {
		behaviorSubject = BehaviorSubject.create();
		behaviorSubject.subscribeOn(Schedulers.io());

		googleApiClient = new GoogleApiClient.Builder(context)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		googleApiClient.connect();
	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		// The permission check uses the SDK singleton's context, not the one passed to lastKnown,
		// so the SDK must be initialized before the connection completes.
		if (ContextCompat.checkSelfPermission(ZensaRixSDK.getInstance().getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
			// getLastLocation can return null when no fix is cached, and that null is emitted
			// unchanged.
			behaviorSubject.onNext(lastLocation);
		} else {
			behaviorSubject.onCompleted();
		}
		// Disconnecting here makes each instance single-use; a later lastKnown call builds a new
		// client.
		googleApiClient.disconnect();
	}

	@Override
	public void onConnectionSuspended(int i) {
		behaviorSubject.onCompleted();
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		behaviorSubject.onError(new Exception("Could not connect to Google API client"));
	}
}
