/*
 * Defines a tracking profile with no location request: getLocationRequest returns null, so callers
 * must handle null, and the type is DEAD.
 */
package com.dorralio.locationtracker.state;

import com.google.android.gms.location.LocationRequest;
import com.dorralio.locationtracker.RequestingType;

public class DeadState extends TrackingState {
    @Override
    public final LocationRequest getLocationRequest() {
        return null;
    }

    @Override
    public final RequestingType getRequestType() {
        return RequestingType.DEAD;
    }
}
