package welbemex.kurogo.plugin;

import android.app.Service;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * AndroidComponentPlugin objects represent information about a kurogo package that is declared within
 * the AndroidManifest file.
 * There are two types of native plugins:
 *  - Activity plugins
 *  - Service plugins
 */

public abstract class AndroidComponentPlugin {
    public static final String TAG = "AndroidComponentPlugin";

    public final String mName;
    public final String mVersion;
    /**
     * This is the class of the manifest component: the activity class for activity components,
     * the service class for service components.
     */
    @Nullable
    public final Class<? extends Context> mComponentClass;

    public AndroidComponentPlugin(String name, String version,
            @Nullable Class<? extends Context> cls) {
        mName = name;
        mVersion = version;
        mComponentClass = cls;
    }

    /**
     * Builds an ActivityPlugin from manifest meta-data. Returns null when meta-data or
     * "com.welbemex.PluginName" is missing, or when the class cannot be loaded.
     */
    @SuppressWarnings("unchecked")
    public static ActivityPlugin fromComponentInfo(ActivityInfo info) {
        ActivityPlugin plugin = null;

        if (info.metaData != null) {
            String pluginName = info.metaData.getString("com.welbemex.PluginName");

            if (pluginName != null) {
                // Read with get() and toString(), so a numeric version is accepted as well as a
                // string; a missing version is null, as for services.
                String pluginVersion = java.util.Objects.toString(info.metaData.get("com.welbemex.PluginVersion"), null);

                try {
                    // Unchecked cast: the loaded class is not verified to be a Context here.
                    plugin = new ActivityPlugin(pluginName, pluginVersion, (Class<? extends Context>) Class.forName(info.name));
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "Could not initialize plugin for component: " + info.name);
                }
            }
        }

        return plugin;
    }

    /**
     * Service counterpart, returning an AppBoundServicePlugin. Here the version uses getString, so
     * a non-string value becomes null.
     */
    public static AndroidComponentPlugin fromComponentInfo(ServiceInfo info) {
        AndroidComponentPlugin plugin = null;

        if (info.metaData != null) {
            String pluginName = info.metaData.getString("com.welbemex.PluginName");

            if (pluginName != null) {
                String pluginVersion = info.metaData.getString("com.welbemex.PluginVersion");

                try {
                    // asSubclass throws ClassCastException for a class that is not a Service; only
                    // ClassNotFoundException is caught.
                    plugin = new AppBoundServicePlugin(pluginName, pluginVersion,
                            Class.forName(info.name).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    Log.w(TAG, "Could not initialize plugin for component: " + info.name);
                }
            }
        }

        return plugin;
    }

}
