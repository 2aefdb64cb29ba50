/*
 * Defines the low-power tracking profile: it builds a new LocationRequest on each call with a
 * one-minute interval and a 50 m displacement, and reports type PASSIVE.
 */
package com.dorralio.locationtracker.state;

import com.google.android.gms.location.LocationRequest;
import com.dorralio.locationtracker.RequestingType;

public class PassiveState extends TrackingState{
    @Override
    public final LocationRequest getLocationRequest()
    {
        LocationRequest request=new LocationRequest();
        request.setInterval(60*1000);
        request.setFastestInterval(60*1000);
        request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        request.setSmallestDisplacement(50);
        // 12*60*60*1000 = 43,200,000 ms (twelve hours), which still fits in an int, so fixes may
        // be batched for up to half a day.
        request.setMaxWaitTime(12*60*60*1000);

        return request;
    }

    @Override
    public final RequestingType getRequestType()
    {
        return RequestingType.PASSIVE;
    }
}
