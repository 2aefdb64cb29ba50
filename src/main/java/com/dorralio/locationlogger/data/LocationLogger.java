/*
 * Keeps one process-wide list, created on first getInstance and kept until the process ends; log
 * and getLogs share the instance lock.
 */
package com.dorralio.locationlogger.data;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The locations logged in this process, oldest first.
 */
public final class LocationLogger {
    private static LocationLogger instance;

    private final List<Location> logs = new ArrayList<>();

    public static synchronized LocationLogger getInstance(Context context) {
        if (instance == null) {
            instance = new LocationLogger();
        }
        return instance;
    }

    public synchronized void log(Location location) {
        logs.add(location);
    }

    public synchronized List<Location> getLogs() {
        // Returns a copy, so callers can iterate without holding the lock while log keeps
        // appending.
        return new ArrayList<>(logs);
    }
}
