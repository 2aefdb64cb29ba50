package com.dorralio.locationtracker

import android.location.Location

class LocationHelper {

    companion object {

        /**
         * Returns the best available location from the list based on the minimum accuracy to filter by
         */
        fun filterLocationsByAccuracy(maxDistanceFilter: Long, locations: List<Location>): Location {

            // Stays null unless some location has an accuracy below the threshold.
            var filteredLocation : Location? = null
            //Most recent first
            locations.sortedWith(Comparator { lhs, rhs ->  compareValues(rhs.time, lhs.time)} ).forEach { location ->

                if (filteredLocation == null && location.hasAccuracy() && location.accuracy < maxDistanceFilter) {
                    filteredLocation = location
                    // This only skips to the next item; the null check keeps the first match, the
                    // most recent one.
                    return@forEach
                }
            }

            // The fallback is the last item of the input list in its given order. An empty list
            // throws IndexOutOfBoundsException.
            return filteredLocation ?: locations[locations.size - 1]

        }
    }
}
