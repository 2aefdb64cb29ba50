package com.dorralio.livesafesdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ActivityHelper {

    /**
     * The host app's version name, or "" when the package manager does not know it.
     */
    public static String getAppVersion(Context context) {
        try {
            // versionName can itself be null when the manifest sets none.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
