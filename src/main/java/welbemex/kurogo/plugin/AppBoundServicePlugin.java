package welbemex.kurogo.plugin;

import android.app.Service;
import android.content.ServiceConnection;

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
}
