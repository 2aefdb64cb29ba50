package com.dorralio.livesafesdk.emergency;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * This class maps event IDs to an integer value tracked for each event.
 */
public class  TrackedEvents extends HashMap<Integer,Integer> {

    /**
     * This method is used to parse the tracked event data from its stored preference string.
     */
    public static TrackedEvents fromPrefString(String prefString){
        // A null or empty string gives an empty map rather than null.
        if(TextUtils.isEmpty(prefString)){
            return new TrackedEvents();
        } else {
            Gson g = new Gson();
            // Gson fills the map through the subclass type, so keys and values come back as
            // Integers.
            return g.fromJson(prefString, TrackedEvents.class);
        }
    }
}
