/*
 * Wraps Android runtime-permission handling. ask checks each permission with ContextCompat and
 * then either runs a callback or hands the array to request. The answer arrives later in the
 * activity's permission-result callback, where areGranted reads the results.
 * hasPermissionInManifest reads the package's declared permissions instead of its granted ones.
 */
package com.dorralio.livesafesdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import rx.functions.Action0;

public final class Permissions {

    /**
     * True when every result is PERMISSION_GRANTED; an empty result (a cancelled request) is not.
     */
    public static boolean areGranted(int[] grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean hasPermissionInManifest(Context context, String permission) {
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be filled; it stays null when
            // the manifest declares none, hence the check below.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String requested : info.requestedPermissions) {
                    if (requested.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Only reached if the app's own package is not found; the method then falls through to
            // false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs onGranted when every permission is held; otherwise runs onRationale when one of them
     * should be explained first, else asks for them with the request code.
     */
    public static void ask(Activity activity, String[] permissions, int requestCode, Action0 onRationale, Action0 onGranted) {
        boolean granted = true;
        boolean explain = false;
        // The loop does not stop at the first missing permission, so every missing one is checked
        // for a rationale; an empty array leaves granted true and runs onGranted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // With |=, one missing permission that needs a rationale is enough to pick
                // onRationale; held permissions are never asked about.
                explain |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            }
        }
        if (granted) {
            onGranted.call();
        } else if (explain) {
            onRationale.call();
        } else {
            // The whole array is requested, held permissions included; for example, if A is held
            // and B is missing without a rationale, both A and B are requested.
            request(activity, permissions, requestCode);
        }
    }

    public static void request(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
