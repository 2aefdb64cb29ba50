/*
 * Defines the active tracking profile: it builds a new frequent, high-accuracy LocationRequest on
 * each call and reports RequestingType.ACTIVE.
 */
package com.dorralio.locationtracker.state;

import com.google.android.gms.location.LocationRequest;
import com.dorralio.locationtracker.RequestingType;

public class ActiveState extends TrackingState {
    @Override
    public final LocationRequest getLocationRequest()
    {
        LocationRequest request=new LocationRequest();
        request.setInterval(20*1000);
        request.setFastestInterval(10*1000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setSmallestDisplacement(10);
        // The max wait of 10*60*1000 = 600,000 ms (ten minutes) lets fixes be batched and
        // delivered up to ten minutes late.
        request.setMaxWaitTime(10*60*1000);

        return request;
    }

    @Override
    public final RequestingType getRequestType()
    {
        return RequestingType.ACTIVE;
    }
}
