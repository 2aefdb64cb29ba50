package welbemex.kurogo.plugin;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * The AppBoundServicePlugin is a specialized AndroidComponentPlugin that represents a service component.
 */
public class AppBoundServicePlugin extends AndroidComponentPlugin {

    Service mServiceInstance; // this will be filled out by a local service connection
    public ServiceConnection mServiceConnection; // the service connection unique to this class

    /**
     * The parameter type limits the component class to services.
     */
    public AppBoundServicePlugin(String name, String version, Class<? extends Service> serviceClass) {
        super(name, version, serviceClass);
    }

    /**
     * Connection bound to one AppBoundServicePlugin; it stores the bound service in that plugin.
     */
    public static class AppBoundServiceConnection implements ServiceConnection {
        final AppBoundServicePlugin plugin;

        public AppBoundServiceConnection(AppBoundServicePlugin plugin) {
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
}
