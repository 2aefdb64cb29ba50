/*
 * Checks that PluginManager finds the plug-ins declared in the manifest. Activity plug-ins are
 * looked up by name and exact version string, and also through a PluginURL. The service plug-in is
 * found among the application's bound ServiceConnections, after the shadow application has been
 * told which binder to return for the service's ComponentName. The second test builds an
 * ActivityInfo by hand and passes it to AndroidComponentPlugin.fromComponentInfo.
 */
package welbemex.kurogo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.welbemex.qrscanner.QRScannerActivity;
import com.welbemex.zensarix.ZensaRixService;
import com.welbemex.zensarix.ZensaRixWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import welbemex.kurogo.application.PluginManager;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    /**
     * The application's start loads the manifest's activity plug-ins (by name and version) and
     * binds the service plug-in, whose binder hands the service to the plug-in.
     */
    @Test
    public void manifestPluginsLoadAndServiceBinds() {
        // Found without calling loadPlugins here, so the application's start has already loaded
        // the activity plug-ins.
        ActivityPlugin qr = (ActivityPlugin) PluginManager.getActivityPlugin("QRScanner", "1");
        assertNotNull(qr);
        assertSame(QRScannerActivity.class, qr.mComponentClass);
        // Versions must match exactly: "2" finds nothing although "1" exists.
        assertNull(PluginManager.getActivityPlugin("QRScanner", "2"));
        assertSame(ZensaRixWrapperActivity.class, PluginManager.getActivityPlugin("ZensaRix", "1").mComponentClass);
        // A _kgourl_version of 1.1 in the URL does not match the declared version 1.
        assertNull(PluginManager.getActivityPlugin(new PluginURL("kgo://QRScanner?_kgourl_version=1.1")));

        ZensaRixService service = Robolectric.buildService(ZensaRixService.class).get();
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), ZensaRixService.class);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Tells the shadow application to answer a bind for this ComponentName with the binder
        // from the service's own onBind.
        app.setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        // Loads again after the binder is registered, so the bind made by this load receives that
        // binder.
        PluginManager.loadPlugins();
        // Idles the main looper so the connection callback queued by the bind has run before the
        // connections are read.
        ShadowLooper.idleMainLooper();

        AppBoundServicePlugin plugin = null;
        // Keeps the last AppBoundServiceConnection found; connections of other types are skipped.
        for (ServiceConnection connection : app.getBoundServiceConnections()) {
            if (connection instanceof AppBoundServicePlugin.AppBoundServiceConnection) {
                plugin = ((AppBoundServicePlugin.AppBoundServiceConnection) connection).plugin;
            }
        }
        assertNotNull(plugin);
        assertEquals("ZensaRixService", plugin.mName);
        assertEquals("1", plugin.mVersion);
        assertSame(ZensaRixService.class, plugin.mComponentClass);
        // Same instance: the binder handed the plug-in the very service built above.
        assertSame(service, plugin.mServiceInstance);
    }

    /** An activity's meta-data with a plug-in name and no version gives a plug-in without a version. */
    @Test
    public void activityPluginWithoutVersion() {
        ActivityInfo info = new ActivityInfo();
        info.name = QRScannerActivity.class.getName();
        info.metaData = new Bundle();
        info.metaData.putString("com.welbemex.PluginName", "QRScanner");
        // Only the plug-in name is set in meta-data, with no version key.
        ActivityPlugin plugin = AndroidComponentPlugin.fromComponentInfo(info);
        assertEquals("QRScanner", plugin.mName);
        assertNull(plugin.mVersion);
        assertSame(QRScannerActivity.class, plugin.mComponentClass);
    }
}
