/*
 * Obtains a short burst of fresh high-accuracy fixes from the fused location provider and
 * republishes them on a BehaviorSubject. The constructor builds and connects a Google API client
 * straight away; once connected, updates are requested only if fine location permission is
 * granted, otherwise the subject completes. Each fix reaches subscribers through onNext, a
 * suspended connection completes the stream, and a failed connection ends it with an error.
 */
package com.dorralio.livesafesdk.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public final class FreshLocationObservable implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {


    private final LocationRequest singleLocationRequest;
    private Context context;
    /**
     * Public so callers subscribe to it directly; a BehaviorSubject replays its latest fix to each
     * new subscriber.
     */
    public final BehaviorSubject<Location> behaviorSubject;
    public final GoogleApiClient googleApiClient;

    public FreshLocationObservable(Context context) {
        this.context = context;

        behaviorSubject = BehaviorSubject.create();
        behaviorSubject.subscribeOn(Schedulers.io());

        googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Asks for at most five high-accuracy updates about one second apart; after the fifth the
        // provider stops delivering.
        singleLocationRequest = new LocationRequest();
        singleLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        singleLocationRequest.setInterval(1000);
        singleLocationRequest.setNumUpdates(5);

        // Connecting comes last so the request is fully configured before onConnected can use it.
        googleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, singleLocationRequest, this);
        } else {
            behaviorSubject.onCompleted();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix is emitted as is, and this class does not complete the stream after the final
        // update.
        behaviorSubject.onNext(location);
    }

    @Override
    public void onConnectionSuspended(int i) {
        behaviorSubject.onCompleted();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        behaviorSubject.onError(new Exception("Could not connect to Google API client"));
    }
}
