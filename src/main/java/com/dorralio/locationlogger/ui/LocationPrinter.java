/*
 * Formats a location as provider, coordinates, accuracy and fix time.
 */
package com.dorralio.locationlogger.ui;

import android.location.Location;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One line of text for a logged location.
 */
final class LocationPrinter {

    static String printLocation(Location location) {
        // Locale.US keeps the decimal point a dot, as in "gps 52.520008, 13.404954 ±12 m", with
        // accuracy rounded to whole metres; the date uses the device locale.
        return String.format(Locale.US, "%s %.6f, %.6f ±%.0f m %s",
                location.getProvider(),
                location.getLatitude(),
                location.getLongitude(),
                location.getAccuracy(),
                DateFormat.getDateTimeInstance().format(new Date(location.getTime())));
    }
}
