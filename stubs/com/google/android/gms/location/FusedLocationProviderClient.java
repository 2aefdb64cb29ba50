// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient.
// Hands on to android.location.LocationManager: high accuracy listens to the GPS and network
// providers, other priorities to the passive provider, which Robolectric hands every fix, network
// ones included (so each fix comes once). Each fix is passed on alone: to a PendingIntent as
// LocationResult extras, to a LocationListener by a call.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    /** Active requests by their target (a PendingIntent or a LocationListener), across clients. */
    private static final Map<Object, Forwarder> REQUESTS = new HashMap<>();

    private final Context context;
    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns nothing in this stub, while the Play services method returns a Task<Void>.
     */
    public void requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        request(pendingIntent, request, Looper.getMainLooper());
    }

    public void removeLocationUpdates(PendingIntent pendingIntent) {
        remove(pendingIntent);
    }

    /** The newest last known fix of any provider, or null when none has one. */
    Location lastLocation() {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** A new request for the same target replaces the old one. */
    void request(Object target, LocationRequest request, Looper looper) {
        remove(target);
        Forwarder forwarder = new Forwarder(target, request.numUpdates);
        synchronized (REQUESTS) {
            REQUESTS.put(target, forwarder);
        }
        boolean highAccuracy = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY;
        for (String provider : locationManager.getAllProviders()) {
            boolean wanted = highAccuracy
                    ? provider.equals(LocationManager.NETWORK_PROVIDER) || provider.equals(LocationManager.GPS_PROVIDER)
                    : provider.equals(LocationManager.PASSIVE_PROVIDER);
            if (wanted) {
                // Only fastestInterval goes to the LocationManager as the minimum time, and
                // interval and maxWaitTime are ignored, while Play services aims for interval.
                locationManager.requestLocationUpdates(provider, request.fastestInterval,
                        request.smallestDisplacement, forwarder, looper);
            }
        }
    }

    void remove(Object target) {
        Forwarder forwarder;
        synchronized (REQUESTS) {
            forwarder = REQUESTS.remove(target);
        }
        if (forwarder != null) {
            locationManager.removeUpdates(forwarder);
        }
    }

    private final class Forwarder implements android.location.LocationListener {
        private final Object target;
        private int remaining;

        Forwarder(Object target, int numUpdates) {
            this.target = target;
            this.remaining = numUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (--remaining <= 0) {
                remove(target);
            }
            if (target instanceof PendingIntent) {
                Intent fillIn = new Intent();
                LocationResult.create(Collections.singletonList(location)).putInto(fillIn);
                try {
                    ((PendingIntent) target).send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    remove(target);
                }
            } else {
                ((LocationListener) target).onLocationChanged(location);
            }
        }
    }
}
