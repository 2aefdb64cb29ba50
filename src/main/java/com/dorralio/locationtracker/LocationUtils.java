/*
 * Checks whether device location is switched on, and shows a dialog that can send the user to the
 * system location settings.
 */
package com.dorralio.locationtracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Location-based utility methods.
 */
public class LocationUtils {

    /**
     * Determines whether the GPS or network location provider is enabled.
     * @param context used to access the device location services.
     * @return true if the GPS or network location provider is enabled.
     */
    public static boolean isLocationServicesOn(Context context) {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Returns true when either provider is enabled, so network-only location counts as on even
        // with GPS off.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The context must be able to host a dialog, such as an Activity. The dialog is shown at once
     * and nothing is returned, so the caller learns the outcome only by calling
     * isLocationServicesOn again later.
     */
    public static void showLocationServicesPrompt(final Context context) {
        String message = context.getString(R.string.enable_location_services_msg);
        AlertDialog locationServiceOff = new AlertDialog.Builder(context).create();
        locationServiceOff.setMessage(message);
        locationServiceOff.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.enable),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system screen where location providers are switched on; it is
                        // started from the given context.
                        Intent goToSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        context.startActivity(goToSettings);
                    }
                });
        locationServiceOff.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.no_thanks),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining only closes the dialog and nothing is recorded, so a later
                        // call shows the prompt again.
                        dialog.dismiss();
                    }
                });
        locationServiceOff.show();
    }
}
