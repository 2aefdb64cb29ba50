/*
 * Registers the app's own manifest components as plugins and answers lookups for them. loadPlugins
 * reads the package's activities and services with their metadata. Each activity that
 * AndroidComponentPlugin.fromComponentInfo turns into a plugin is stored by name. Each service
 * that becomes an AppBoundServicePlugin is bound to the application and stored by its class's
 * simple name. Services whose class implements ApplicationEventListener are also added to a
 * listener set. All three collections are static and are filled only by loadPlugins, so the
 * lookups return null until it has run.
 */
package welbemex.kurogo.application;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.fragment.OKGoFragment;
import welbemex.kurogo.fragment.WebFragment;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.plugin.ActivityPlugin;
import welbemex.kurogo.plugin.AndroidComponentPlugin;
import welbemex.kurogo.plugin.AppBoundServicePlugin;
import welbemex.kurogo.plugin.ApplicationEventListener;
import welbemex.kurogo.plugin.PluginURL;
import welbemex.kurogo.utils.StringUtils;

/*
 * Loads the activity and bound service plugins declared in the manifest and keeps
 * track of the bound service plugins that listen to application events.
 */
public class PluginManager {
    
    public static final String TAG = PluginManager.class.getSimpleName();

    private static HashMap<String, ActivityPlugin> mActivityPlugins = new HashMap<String, ActivityPlugin>();
    private static HashMap<String, AppBoundServicePlugin> mBoundServicePlugins = new HashMap<String, AppBoundServicePlugin>();
    private static HashSet<AppBoundServicePlugin> mApplicationEventListeners = new HashSet<AppBoundServicePlugin>();

    public static void loadPlugins() {
        KurogoApplication application = KurogoApplication.getApplication();
        PackageInfo packageInfo = null;
        try {
            packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure packageInfo stays null, so nothing is loaded and every lookup later
            // returns null.
            Log.e(PluginManager.TAG, e.getMessage());
        }
        
        if (packageInfo != null) {
            for (ActivityInfo info : packageInfo.activities) {
                // fromComponentInfo returns null for components that are not plugins; those are
                // skipped.
                AndroidComponentPlugin activityPlugin = AndroidComponentPlugin.fromComponentInfo(info);
                if (activityPlugin != null) {
                    mActivityPlugins.put(((ActivityPlugin)activityPlugin).mName, (ActivityPlugin)activityPlugin);
                }
            }

            if (packageInfo.services != null) {
                for (ServiceInfo info : packageInfo.services) {
                    AndroidComponentPlugin servicePlugin = AndroidComponentPlugin.fromComponentInfo(info);
                    if (servicePlugin instanceof AppBoundServicePlugin) {
                        AppBoundServicePlugin appBoundServicePlugin = (AppBoundServicePlugin)servicePlugin;
                        // An existing connection is kept, so a repeated load reuses the same
                        // connection object for the plugin.
                        if(appBoundServicePlugin.mServiceConnection == null)
                        {
                            appBoundServicePlugin.mServiceConnection = new AppBoundServicePlugin.AppBoundServiceConnection(appBoundServicePlugin);
                        }
                        // BIND_AUTO_CREATE makes the system create the service if it is not
                        // already running.
                        application.bindService(new Intent(application, appBoundServicePlugin.mComponentClass),
                                appBoundServicePlugin.mServiceConnection, Context.BIND_AUTO_CREATE);
                        // The listener test is made on the component class, not on the plugin
                        // object.
                        if (ApplicationEventListener.class.isAssignableFrom(servicePlugin.mComponentClass)) {
                            mApplicationEventListeners.add(appBoundServicePlugin);
                        }
                        // Keyed by simple class name, so two services with the same simple name in
                        // different packages leave only the later one in the map.
                        mBoundServicePlugins.put(servicePlugin.mComponentClass.getSimpleName(), appBoundServicePlugin);
                    }
                }
            }
        }
    }

    public static void onApplicationActivityStarted(Activity activity) {
        // With no registered listeners the method does nothing.
        if (mApplicationEventListeners.size() > 0) {
            KGOURL url = null;
            // A URL is found only for a ModuleActivity whose web fragment is an OKGoFragment with
            // a non-null originalURL; otherwise url stays null.
            if (activity instanceof ModuleActivity) {
            	// for module activity (WebviewFragment), we need to get KgoUrl from its fragment
            	WebFragment fragment = ((ModuleActivity)activity).getWebFragment();
            	if (fragment instanceof OKGoFragment) {
            		OKGoFragment okgoFragment = (OKGoFragment)fragment;
            		if (okgoFragment.originalURL != null) {
            			url = KGOURL.forString(okgoFragment.originalURL);
            		}
            	}
            }
        	if (url != null) {
	            url.getExternalString();
        	}
            for (AppBoundServicePlugin plugin : mApplicationEventListeners) {
            }
        }
    }

    /** 
     * Retrieves activity plugin for plugin URL *if* there is
     * a matching plugin of same name and compatible version.
     */
    public static AndroidComponentPlugin getActivityPlugin(PluginURL url) {
        ActivityPlugin plugin = mActivityPlugins.get(url.getPluginName());
        // A URL without _kgourl_version is treated as asking for version "1".
        String pluginVersion = url.hasParam("_kgourl_version") ? url.getParam("_kgourl_version") : "1";
        // Returns null when no plugin has that name, or when StringUtils.compareVersions of the
        // requested version against the plugin's mVersion is negative.
        if (plugin == null || StringUtils.compareVersions(pluginVersion, plugin.mVersion) < 0) {
            return null;
        }
        Bundle bundle = new Bundle();
        // Extras are built only when the external string is non-empty and the URL has at least two
        // parameters. For example, params {a=1, b=2} give a Bundle with both, including any
        // _kgourl_version entry.
        if (!TextUtils.isEmpty(url.getExternalString()) && url.mAllParams.size() > 1) {
	        for (String param : url.mAllParams.keySet()) {
	        	bundle.putString(param, url.getParam(param));
	        }
	        // mExtras is set on the single stored plugin instance, so each call overwrites the
	        // extras left by the previous one.
	        plugin.mExtras = bundle;
        } else {
        	// no more than one parameter specified in url, so no extras for the plugin
        	plugin.mExtras = null;
        }
        return plugin;
    }

    /**
     * Applies the same name and version check with a caller-given minimum, but leaves mExtras as
     * the last URL lookup set it.
     */
    public static AndroidComponentPlugin getActivityPlugin(String pluginName, String minVersion) {
        ActivityPlugin plugin = mActivityPlugins.get(pluginName);

        if (plugin == null || StringUtils.compareVersions(minVersion, plugin.mVersion) < 0) {
            return null;

        } else {
            return plugin;
        }
    }
}
