/*
 * Activity plugin type plus helpers that close a MenuActivity and hand a KGOURL back to the
 * activity that started it. Both helpers return result code 111 with the URL's external string in
 * a "url" extra, and fade out.
 */
package welbemex.kurogo.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import welbemex.kurogo.activity.MenuActivity;
import welbemex.kurogo.kgourl.KGOURL;

public class ActivityPlugin extends AndroidComponentPlugin {
    public static final String TAG = "ActivityPlugin";

    public Bundle mExtras = null;

    public ActivityPlugin(String name, String version, Class<? extends Context> componentClass) {
        super(name, version, componentClass);
    }

    /**
     * Returns false and keeps the menu open when the URL's plugin is an activity plugin whose
     * component class has the same simple name as the menu activity; otherwise it finishes the
     * menu and returns true.
     */
    public static boolean menuClick(final MenuActivity activity, final KGOURL kurl) {
        if (kurl.getPlugin() != null) {
            AndroidComponentPlugin plugin = kurl.getPlugin();
            if (plugin instanceof ActivityPlugin) {
                String pluginName = ((ActivityPlugin) plugin).mComponentClass.getSimpleName();
                String menuName = activity.getClass().getSimpleName();
                if (pluginName.equals(menuName)) {
                    Log.w(TAG, "user selected the current item from the menu");
                    return false;
                }
            }
        }

        Intent intent = new Intent();
        intent.putExtra("url", kurl.getExternalString());
        activity.setResult(111, intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();

        return true;
    }

    /**
     * Same exit as menuClick but without the current-screen check, so it always finishes.
     */
    public static void returnToApp(final MenuActivity activity, final KGOURL kurl) {
        Intent intent = new Intent();
        intent.putExtra("url", kurl.getExternalString());

        activity.setResult(111, intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        activity.finish();
    }
}
