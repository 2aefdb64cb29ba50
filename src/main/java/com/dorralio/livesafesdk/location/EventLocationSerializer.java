/*
 * Gson serializer that writes an EventLocation as one flat JSON object holding coordinates,
 * altitude, horizontal accuracy, the tracked event ID list and a timestamp in whole seconds.
 */
package com.dorralio.livesafesdk.location;

import android.location.Location;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class EventLocationSerializer implements JsonSerializer<LocationWebService.EventLocation> {

    @Override
    public JsonElement serialize(LocationWebService.EventLocation eventLocation, Type type, JsonSerializationContext context) {
        JsonObject j = new JsonObject();
        // The location must be non-null, since every property below is read from it.
        Location loc = eventLocation.location;
        j.addProperty("latitude", loc.getLatitude());
        j.addProperty("longitude", loc.getLongitude());
        j.addProperty("altitude",loc.getAltitude());
        j.addProperty("horizontalAccuracy", loc.getAccuracy());
        // The ID list goes through the serialization context, so it is written as a JSON array of
        // numbers.
        j.add("eventIds",context.serialize(eventLocation.trackedEvents));

        // Java timestamps are in milliseconds, but we need to send seconds value.
        j.addProperty("timestamp", loc.getTime()/1000);
        return j;
    }
}
