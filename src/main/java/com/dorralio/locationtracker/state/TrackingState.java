/*
 * Base class for tracking profiles. Subclasses supply the LocationRequest and the RequestingType,
 * and this class stores one PendingIntent per instance through final accessors.
 */
package com.dorralio.locationtracker.state;

import android.app.PendingIntent;

import com.google.android.gms.location.LocationRequest;
import com.dorralio.locationtracker.RequestingType;

public abstract class TrackingState {
    protected PendingIntent pendingIntent;

    public final void setPendingIntent(PendingIntent pendingIntent)
    {
        this.pendingIntent=pendingIntent;
    }

    public final PendingIntent getPendingIntent()
    {
        return this.pendingIntent;
    }

    public abstract LocationRequest getLocationRequest();

    public abstract RequestingType getRequestType();
}
