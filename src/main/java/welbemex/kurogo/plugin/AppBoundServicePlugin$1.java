package welbemex.kurogo.plugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * Connection bound to one AppBoundServicePlugin; it stores the bound service in that plugin.
 */
public class AppBoundServicePlugin$1 implements ServiceConnection {
    final AppBoundServicePlugin plugin;

    public AppBoundServicePlugin$1(AppBoundServicePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Any other binder, including null, only logs a warning and leaves mServiceInstance
        // unchanged.
        if(service instanceof ServicePluginBinder) {
            plugin.mServiceInstance = ((ServicePluginBinder)service).mService;
        } else {
            Log.w(AndroidComponentPlugin.TAG, "Service was null");
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

}
