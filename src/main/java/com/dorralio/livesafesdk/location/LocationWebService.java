/*
 * Wraps the Retrofit interface for sending a user's location and batches of per-event locations,
 * and defines the request and response bodies those calls use. EventLocation and
 * PostEventLocations are non-static inner classes, so the Rx mapping functions build them through
 * a service instance.
 */
package com.dorralio.livesafesdk.location;

import android.content.Context;
import android.location.Location;

import com.google.gson.annotations.SerializedName;
import com.dorralio.livesafesdk.emergency.TrackedEvents;
import com.dorralio.livesafesdk.rest.ZensaRixRestAdapter;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.PUT;
import retrofit2.http.Path;

import rx.Observable;

public final class LocationWebService{
    final LocationService locationService;
    public Context context;

    /**
     * Both endpoints use PUT with the user id in the path; the plain location call returns the
     * server's timestamp, and the event call returns no body.
     */
    interface LocationService {
        @PUT("users/{userId}/location")
        Observable<LocationTimeStamp> updateLocation(@Path("userId") int userId, @Body LatLng body);

        @PUT("users/{userId}/events/location")
        Observable<Void> updateEventLocations(@Path("userId") int userId, @Body PostEventLocations body);
    }
    // Implementation
    public LocationWebService(Context context) {
        ZensaRixRestAdapter restAdapter = new ZensaRixRestAdapter();
        this.context = context;
        // The Retrofit interface is created once per service instance, from a client the rest
        // adapter builds with the given context.
        locationService = restAdapter.build(context).create(LocationService.class);
    }

    class LocationTimeStamp {
        /**
         * Seconds since the epoch; the caller multiplies by 1000 before making a Date.
         */
        Long timestamp;
    }

    /**
     * This class represents a location update for a given list of active events
     */
    public class EventLocation{
        @SerializedName("eventIds")
        List<Integer> trackedEvents;
        Location location;

        EventLocation(TrackedEvents trackedEvents, Location location){
            // Only the event IDs are kept, copied into a new list in the map's key order; the
            // per-event integer values are dropped.
            this.trackedEvents = new ArrayList<>(trackedEvents.keySet());
            this.location = location;
        }
    }

    /**
     * This class is the body of a post to the event location endpoint.
     */
    class PostEventLocations{
        List<EventLocation> locations;

        PostEventLocations(List<EventLocation> locations){
            this.locations = locations;
        }
    }
}
