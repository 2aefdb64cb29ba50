package welbemex.kurogo.login;

import android.support.customtabs.CustomTabsClient;

/**
 * Receives Custom Tabs service connection events from ServiceConnection.
 */
public interface ServiceConnectionCallback {
    /**
     * Called when the service is connected.
     * @param client a CustomTabsClient
     */
    void onServiceConnected(CustomTabsClient client);

    /**
     * Called when the service is disconnected.
     */
    void onServiceDisconnected();
}
