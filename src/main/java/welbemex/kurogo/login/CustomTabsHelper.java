package welbemex.kurogo.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

import java.util.List;

/**
 * Finds a browser that serves Custom Tabs.
 */
public class CustomTabsHelper {

    /**
     * The first browser (the default one first) that opens web pages and serves Custom Tabs; null
     * if there is none.
     */
    public static String getPackageNameToUse(Context context) {
        PackageManager pm = context.getPackageManager();
        // Any http URL will do; it only selects apps that open web pages.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        ResolveInfo defaultBrowser = pm.resolveActivity(viewIntent, 0);
        List<ResolveInfo> browsers = pm.queryIntentActivities(viewIntent, 0);
        if (defaultBrowser != null && defaultBrowser.activityInfo != null) {
            // The default browser goes first so it wins; if it also appears later in the list it
            // is only checked twice.
            browsers.add(0, defaultBrowser);
        }
        for (ResolveInfo browser : browsers) {
            Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(browser.activityInfo.packageName);
            // A browser serves Custom Tabs when it has a service for
            // ACTION_CUSTOM_TABS_CONNECTION.
            if (pm.resolveService(serviceIntent, 0) != null) {
                return browser.activityInfo.packageName;
            }
        }
        return null;
    }
}
