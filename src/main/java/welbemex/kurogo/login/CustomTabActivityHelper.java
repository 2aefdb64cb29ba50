package welbemex.kurogo.login;

import android.net.Uri;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * This is a helper class to manage the connection to the Custom Tabs Service.
 */
public class CustomTabActivityHelper implements ServiceConnectionCallback {
    private CustomTabsSession mCustomTabsSession;
    private CustomTabsClient mClient;
    private CustomTabsServiceConnection mConnection;

    /**
     * Called instead of launching a Custom Tab when no browser that supports Custom Tabs is found.
     */
    public interface CustomTabFallback {
        void openUri(AppCompatActivity activity);
    }

    /**
     * Opens the URL on a Custom Tab if possible. Otherwise falls back to the given fallback.
     *  @param activity The host activity.
     * @param customTabsIntent a CustomTabsIntent to be used if Custom Tabs is available.
     * @param uri the Uri to be opened.
     * @param fallback a CustomTabFallback to be used if Custom Tabs is not available.
     */
    public static void openCustomTab(AppCompatActivity activity, CustomTabsIntent customTabsIntent,
                                     Uri uri, CustomTabFallback fallback) {
        String packageName = CustomTabsHelper.getPackageNameToUse(activity);

        //If we cant find a package name, it means theres no browser that supports
        //Chrome Custom Tabs installed. So, we use the fallback
        if (packageName == null) {
            fallback.openUri(activity);
        } else {
            // Pinning the intent to the resolved package keeps it from opening in a browser
            // without Custom Tabs support.
            customTabsIntent.intent.setPackage(packageName);
            customTabsIntent.intent.setData(uri);
            ContextCompat.startActivity(activity, customTabsIntent.intent, customTabsIntent.startAnimationBundle);
        }
    }

    /**
     * Unbinds the Activity from the Custom Tabs Service.
     * @param activity the activity that is connected to the service.
     */
    public final void unbindCustomTabsService(AppCompatActivity activity) {
        // Nothing is bound if no supporting package was found or unbind already ran, so repeated
        // calls do nothing.
        if (mConnection == null) {
            return;
        }
        activity.unbindService(mConnection);
        // Clearing the client lets a later bindCustomTabsService call bind again.
        mClient = null;
        mCustomTabsSession = null;
        mConnection = null;
    }

    /**
     * Binds the Activity to the Custom Tabs Service.
     * @param activity the activity to be binded to the service.
     */
    public final void bindCustomTabsService(final AppCompatActivity activity) {
        // Already bound (connected, still connecting, or waiting for the service to come back), so
        // binding again would replace and leak that binding.
        if (mConnection != null) {
            return;
        }

        final String packageName = CustomTabsHelper.getPackageNameToUse(activity);
        // No supporting browser is installed, so the helper stays unbound and openCustomTab will
        // use its fallback.
        if (packageName == null) {
            return;
        }
        // The connection reports back through this helper's onServiceConnected and
        // onServiceDisconnected.
        mConnection = new ServiceConnection(this);
        CustomTabsClient.bindCustomTabsService(activity, packageName, mConnection);
    }

    @Override
    public final void onServiceConnected(CustomTabsClient client) {
        mClient = client;
        mClient.warmup(0L);
    }

    @Override
    public final void onServiceDisconnected() {
        // The connection is kept so that unbindCustomTabsService can still release the binding.
        mClient = null;
        mCustomTabsSession = null;
    }
}
