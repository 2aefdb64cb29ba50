/*
 * Decides, once hello has answered, whether to go straight home or first ask for fine location
 * permission. It reads the app preference "AppRequiresGeolocation", the granted permission and the
 * global "locationPermissionsRefused" flag. When it asks, the grant or denial goes to the
 * fragment's locationPermissionCallback; a decline in the explanation dialog stores the refusal
 * and resends hello without location.
 */
package welbemex.kurogo.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.utils.DialogUtils;
import welbemex.kurogo.utils.PermissionUtils;

/**
 * Callback used to prompt location permission unless location permission has been rejected
 * by the user.
 */
public class HelloLocationCallback implements Runnable {
    final SplashFragment fragment;
    final ModuleActivity activity;

    public HelloLocationCallback(SplashFragment fragment, ModuleActivity activity) {
        this.fragment = fragment;
        this.activity = activity;
    }

    @Override
    public void run() {
        // A non-required location goes home with no prompt; null preferences fall through to the
        // checks below.
        if (AppConfig.getAppPreferences() != null && !AppConfig.getAppPreferences().getBoolean("AppRequiresGeolocation", false)) {
            // if location permission not required
            SplashFragment.goHome(activity);
        } else if (!PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
             && !Boolean.parseBoolean(AppConfig.getGlobalPreference("locationPermissionsRefused"))) {

            Log.e(SplashFragment.TAG, "OKHello callback, location permission request");
            // True after an earlier denial that did not block further prompts, so the dialog
            // explains the request before asking again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                DialogUtils.locationPermissionAlert(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PermissionUtils.askForPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, fragment.locationPermissionCallback);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the resend so later runs take the else-if's refused branch
                        // and go home instead of prompting again.
                        AppConfig.setGlobalPreference("locationPermissionsRefused", true);
                        dialog.dismiss();
                        SplashFragment.resendWithoutPermission(activity);
                    }
                });
            } else {
                PermissionUtils.askForPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION, fragment.locationPermissionCallback);
            }
        } else {
            // Reached when permission is already held or a refusal is stored; goHome builds home
            // only once, guarded by the splash background tag.
            SplashFragment.goHome(activity);
        }
    }
}
