/*
 * Binder carrying the Service it was built for, so a connection can read that instance back.
 */
package welbemex.kurogo.plugin;

import android.app.Service;
import android.os.Binder;
import android.support.annotation.NonNull;

public class ServicePluginBinder extends Binder {

    Service mService;

    public ServicePluginBinder(@NonNull Service service) {
        mService = service;
    }

    /**
     * Throws, so instances come only from the constructor that takes a service.
     */
    public ServicePluginBinder() {
        throw new RuntimeException(ServicePluginBinder.class.getSimpleName() +
                " must be instantiated with a service");
    }
}
