/*
 * Stores the chosen RequestingType as an int under one key in the default shared preferences and
 * reads it back, returning the value RequestingType.from gives for DEAD when nothing has been
 * stored yet.
 */
package com.dorralio.locationtracker;

import android.content.Context;
import android.preference.PreferenceManager;

public class LocationRequestHelper {

	public static void setRequestingType(Context context, RequestingType requestingType) {
		PreferenceManager.getDefaultSharedPreferences(context)
				.edit()
				.putInt("location-updates-requested", requestingType.value)
				.apply();
	}

	public static RequestingType getRequestingType(Context context) {
		return RequestingType.from(PreferenceManager.getDefaultSharedPreferences(context)
				.getInt("location-updates-requested", RequestingType.DEAD.value));
	}
}
