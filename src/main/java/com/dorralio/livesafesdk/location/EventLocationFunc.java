/*
 * Rx mapping step that pairs each incoming device location with the keys of one fixed set of
 * tracked events, giving one EventLocation per location for upload.
 */
package com.dorralio.livesafesdk.location;

import android.location.Location;

import com.dorralio.livesafesdk.emergency.TrackedEvents;

import rx.functions.Func1;

/**
 * This function takes a location and creates an event location object
 */
public class EventLocationFunc implements Func1<Location,LocationWebService.EventLocation> {

    final LocationWebService service;
    final TrackedEvents trackedEvents;

    public EventLocationFunc(LocationWebService service, TrackedEvents trackedEvents){
        this.service = service;
        this.trackedEvents = trackedEvents;
    }

    @Override
    public LocationWebService.EventLocation call(Location location) {
        // EventLocation is a non-static inner class of LocationWebService, so it must be built
        // through a service instance.
        return service.new EventLocation(trackedEvents, location);
    }
}
