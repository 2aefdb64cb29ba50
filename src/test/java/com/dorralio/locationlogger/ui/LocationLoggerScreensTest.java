/*
 * Robolectric test for the location logger's list and map screens, driven by a fix from the shadow
 * LocationManager and one logged directly. Each test starts from cleared SDK singletons, a running
 * RestServer and a started session with fine location granted. Teardown stops the server and
 * clears the singletons again so state does not carry into other tests. The test checks how the
 * tracker logs a received fix, then opens the list and map activities. It reads the map's markers,
 * info window adapter and camera through reflection.
 */
package com.dorralio.locationlogger.ui;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.locationlogger.R;
import com.dorralio.locationlogger.data.LocationLogger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
public class LocationLoggerScreensTest {

    private RestServer server;
    private Application app;

    /**
     * Order matters here: singletons are cleared before the server starts, and the permission is
     * granted before startSession so it is already in place when the session begins.
     */
    @Before
    public void startSession() throws Exception {
        SdkRun.clearSingletons();
        server = SdkRun.startServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        SdkRun.startSession(app);
    }

    @After
    public void stopServer() {
        // server stays null when startServer threw, so the guard keeps teardown from failing and
        // hiding the original error.
        if (server != null) server.stop();
        SdkRun.clearSingletons();
    }

    /**
     * A fix the tracker receives is logged once, under the receiver's name; the list shows each
     * log, the map a marker per log coloured by provider, with its info window, and the camera
     * fits them all.
     */
    @Test
    public void screensShowLoggedLocations() {
        LocationLogger logger = LocationLogger.getInstance(app);
        Location received = fix(LocationManager.NETWORK_PROVIDER, 52.5163, 13.3777);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(received);
        // The fix reaches the logger through the location receiver rather than directly, so the
        // test polls before asserting exactly one entry.
        SdkRun.waitFor(() -> logger.getLogs().size() > 0);
        assertEquals(1, logger.getLogs().size());
        // The logged entry carries the receiver's name as its provider, not the fix's
        // NETWORK_PROVIDER.
        assertEquals("LocationUpdatesBroadcastReceiver", logger.getLogs().get(0).getProvider());
        logger.log(fix(LocationManager.GPS_PROVIDER, 52.5200, 13.4050));

        LocationLoggerListActivity list = Robolectric.buildActivity(LocationLoggerListActivity.class).setup().get();
        RecyclerView rows = (RecyclerView) list.findViewById(R.id.rvLocations);
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // With the 480 by 800 layout every log fits on screen, so the child count equals the
        // number of logs.
        assertEquals(logger.getLogs().size(), rows.getChildCount());
        assertEquals(LocationPrinter.printLocation(logger.getLogs().get(1)),
                ((TextView) rows.getChildAt(1).findViewById(R.id.tvText)).getText().toString());

        LocationLoggerMapActivity mapScreen = Robolectric.buildActivity(LocationLoggerMapActivity.class).setup().get();
        SdkRun.waitFor(() -> true);
        // The fragment's map field and the map's markers, infoWindowAdapter and camera fields are
        // read by name through ReflectionHelpers; renaming any of them breaks this test.
        GoogleMap map = ReflectionHelpers.getField(
                mapScreen.getSupportFragmentManager().findFragmentById(R.id.map), "map");
        List<Marker> markers = ReflectionHelpers.getField(map, "markers");
        assertEquals(logger.getLogs().size(), markers.size());
        // Marker order follows log order: index 0 is the receiver-logged fix, expected red, and
        // the last is the GPS fix logged directly, expected azure.
        assertEquals(BitmapDescriptorFactory.HUE_RED, hue(markers.get(0)), 0);
        Marker gps = markers.get(markers.size() - 1);
        assertEquals(BitmapDescriptorFactory.HUE_AZURE, hue(gps), 0);
        GoogleMap.InfoWindowAdapter infoWindow = ReflectionHelpers.getField(map, "infoWindowAdapter");
        // A null getInfoWindow keeps the default window frame, so only getInfoContents supplies
        // the body view checked next.
        assertNull(infoWindow.getInfoWindow(gps));
        assertEquals(LocationPrinter.printLocation(logger.getLogs().get(markers.size() - 1)),
                ((TextView) infoWindow.getInfoContents(gps).findViewById(R.id.tvText)).getText().toString());
        // The camera bounds must cover both fixes: the southwest latitude is the smaller latitude,
        // 52.5163, and the northeast longitude the larger longitude, 13.4050, each compared within
        // 1e-9.
        LatLngBounds bounds = ReflectionHelpers.getField(ReflectionHelpers.getField(map, "camera"), "bounds");
        assertEquals(52.5163, bounds.southwest.latitude, 1e-9);
        assertEquals(13.4050, bounds.northeast.longitude, 1e-9);
    }

    private static float hue(Marker marker) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(marker, "icon"), "hue");
    }

    /**
     * Builds a fix with a fixed 20 m accuracy, stamped with the current time.
     */
    private static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
