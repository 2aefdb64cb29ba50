/*
 * Pairs a set of permissions with the callback waiting for their result and a request code derived
 * from them: 77 when fine location is among them, else 99 when the camera is, else 0. Two requests
 * are equal whenever their codes match, which is how PermissionUtils finds and removes them.
 */
package welbemex.kurogo.utils;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

public class PermissionRequest {

    public String[] permissions;
    public PermissionCallback permissionCallback;
    public int requestCode;

    public PermissionRequest(String[] permissions, PermissionCallback callback) {
        this.permissions = permissions;
        this.permissionCallback = callback;

        List<String> list = Arrays.asList(permissions);
        if (list.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestCode = 77;
        } else if (list.contains(Manifest.permission.CAMERA)) {
            requestCode = 99;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null)
            return false;

        if (o instanceof PermissionRequest) {
            return ((PermissionRequest) o).requestCode == requestCode;
        }

        return false;
    }

    /*
     * Receives the outcome of a permission request
     */
    public interface PermissionCallback {
        public void permissionGranted();
        public void permissionRefused();
    }
}
