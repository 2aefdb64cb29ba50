/*
 * Requests single runtime permissions and routes the system's answer back to the caller's
 * callback. askForPermission calls permissionGranted at once if the permission is already held or
 * the device is below Marshmallow. Otherwise it records a PermissionRequest in a static list and
 * asks the system using that request's code. The activity must forward its results to
 * onRequestPermissionsResult, which finds the first pending request with the same code, fires one
 * callback and removes the request.
 */
package welbemex.kurogo.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class PermissionUtils {

    /**
     * Pending requests, shared across the whole process; an entry stays until a result with its
     * code arrives.
     */
    private static ArrayList<PermissionRequest> permissionRequests = new ArrayList<>();


    public static boolean hasPermission(Context context, String permission) {
        // Before Marshmallow, permissions are granted at install time, so they are always reported
        // as held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForPermission(AppCompatActivity activity, String permission, PermissionRequest.PermissionCallback callback) {

        // A missing callback or permission is only logged, and no callback fires.
        if (callback == null || TextUtils.isEmpty(permission)) {
            Log.e("PermissionUtils", "permission request without correct parameters");
            return;
        }

        String[] permissionArray = new String[] {
                permission
        };

        // first check if current permissions are already satisfied
        boolean hasPermissions = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int a = 0; a <= permissionArray.length - 1; a++) {
                if (ContextCompat.checkSelfPermission(activity, permissionArray[0]) != PackageManager.PERMISSION_GRANTED) {
                    hasPermissions = false;
                    break;
                }
            }
        }

        if (hasPermissions) {
            callback.permissionGranted();
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            PermissionRequest request = new PermissionRequest(permissionArray, callback);
            permissionRequests.add(request);
            // The request code comes from PermissionRequest (77 for location, 99 for camera, 0
            // otherwise), so a result can be matched only by permission type.
            ActivityCompat.requestPermissions(activity, permissionArray, request.requestCode);
        }

    }

    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // locate the corresponding request
        PermissionRequest request = null;
        for (PermissionRequest r : permissionRequests) {
            if (r.requestCode == requestCode) {
                request = r;
                break;
            }
        }

        if (request != null) {
            boolean permissionGranted = true;

            // Granted only when every result is PERMISSION_GRANTED. An empty array, which the
            // system delivers when a request is interrupted, counts as refused.
            if (grantResults.length > 0) {
                for (int i : grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
            } else {
                permissionGranted = false;
            }

            if (permissionGranted) {
                request.permissionCallback.permissionGranted();
            } else {
                request.permissionCallback.permissionRefused();
            }

            // remove relies on PermissionRequest.equals, which compares codes, so the first
            // pending entry with this code is dropped.
            permissionRequests.remove(request);
        } else {
            Log.w("PermissionUtils", "stale permission request?");
        }
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean locationAvailable = false;
        try {
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // True if either GPS or network location is on; any exception while checking gives
            // false.
            locationAvailable = gpsEnabled || networkEnabled;
        } catch (Exception exception) {
            Log.w("PermissionUtils", "error checking location availability " + exception.getMessage());
        }
        return locationAvailable;
    }



}
