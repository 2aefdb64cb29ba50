/*
 * Rx mapping step that wraps a collected list of event locations into the single request body sent
 * to the event location endpoint.
 */
package com.dorralio.livesafesdk.location;

import java.util.List;

import rx.functions.Func1;

public class PostEventLocationsFunc implements Func1<List<LocationWebService.EventLocation>,LocationWebService.PostEventLocations> {

    final LocationWebService service;

    public PostEventLocationsFunc(LocationWebService service){
        this.service = service;
    }

    @Override
    public LocationWebService.PostEventLocations call(List<LocationWebService.EventLocation> eventLocations) {
        // The list is stored by reference, not copied.
        return service.new PostEventLocations(eventLocations);
    }
}
