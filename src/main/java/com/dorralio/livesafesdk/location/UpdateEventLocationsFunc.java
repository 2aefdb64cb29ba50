/*
 * Rx step that sends a batch of event locations for the current SDK user and returns the request's
 * Observable, so it can be chained as a flat-mapping step.
 */
package com.dorralio.livesafesdk.location;

import com.dorralio.livesafesdk.base.ZensaRixSDK;

import rx.Observable;
import rx.functions.Func1;

public class UpdateEventLocationsFunc implements Func1<LocationWebService.PostEventLocations, Observable<Void>> {

    final LocationWebService service;

    public UpdateEventLocationsFunc(LocationWebService service){
        this.service = service;
    }

    @Override
    public Observable<Void> call(LocationWebService.PostEventLocations postEventLocations) {
        // Needs an SDK instance with a user; the user id is read when the request is built.
        return service.locationService.updateEventLocations(ZensaRixSDK.getInstance().user.id, postEventLocations);
    }
}
