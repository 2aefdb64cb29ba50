/*
 * Robolectric tests for the location tracker: passive and active tracking, the permission check,
 * failure reporting to analytics, the stop receiver and the boot and restart receivers. Each test
 * clears the SDK singletons and starts a RestServer, and teardown stops it and clears them again.
 * Most tests then grant a location permission and start a session themselves, since the permission
 * granted decides the outcome. Fixes are fed through the shadow LocationManager, and what reached
 * the server is read back from its state as a locations JSON array. Assertions therefore poll with
 * SdkRun.waitFor before checking counts.
 */
package com.dorralio.locationtracker;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.utils.Prefs;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welbemex.zensarix.ZensaRixLocationReceiver;
import com.welbemex.zensarix.ZensaRixRestartServiceReceiver;
import com.welbemex.zensarix.ZensaRixService;
import com.zensarix.analytics.AnalyticsManager;
import com.zensarix.analytics.AnalyticsWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTrackerTest {

    private RestServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        // Clearing before as well as after means a singleton left by another test class does not
        // carry into this one.
        SdkRun.clearSingletons();
        server = SdkRun.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // server stays null if startServer threw; the guard keeps teardown from adding a second
        // failure.
        if (server != null) server.stop();
        SdkRun.clearSingletons();
    }

    /** After the session, passive tracking sends a fix under 250 m to the user's location, once. */
    @Test
    public void passiveTrackingSendsFix() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        ZensaRixSDK sdk = SdkRun.startSession(app);
        // With FINE granted, starting the session alone leaves the stored requesting type at
        // PASSIVE before any fix arrives.
        assertEquals(RequestingType.PASSIVE, LocationRequestHelper.getRequestingType(app));

        simulateFix(LocationManager.NETWORK_PROVIDER, 51.5007, -0.1246, 40);
        SdkRun.waitFor(() -> locations().size() > 0);
        // Exactly one entry: the single simulated fix is sent once and not repeated.
        assertEquals(1, locations().size());
        JsonObject location = locations().get(0).getAsJsonObject();
        assertEquals(51.5007, location.get("latitude").getAsDouble(), 1e-6);
        assertEquals(sdk.user.id, location.get("userId").getAsInt());
    }

    /** With COARSE only, as the wrapper asks, passive tracking fails for want of FINE. */
    @Test
    public void trackingWithoutFinePermissionFails() {
        // Only COARSE is granted here, so the explicit startPassiveTracking call reaches its
        // failure callback rather than the success one.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        ZensaRixSDK sdk = SdkRun.startSession(app);
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // failure is read right after the call with no wait, so the test relies on the failure
        // callback running before startPassiveTracking returns; otherwise failure.get() would be
        // null.
        sdk.startPassiveTracking(o -> { }, failure::set);
        assertEquals(app.getString(R.string.permission_denied_explanation), failure.get().getMessage());
        // The failed start also leaves the stored requesting type at DEAD.
        assertEquals(RequestingType.DEAD, LocationRequestHelper.getRequestingType(app));
    }

    /** A location the server refuses is reported to analytics. */
    @Test
    public void failedLocationUpdateIsReported() {
        List<String> events = new ArrayList<>();
        AnalyticsManager.Companion.getAnalyticsManager().addWrapper(new AnalyticsWrapper() {
            @Override
            public void reportEvent(String action, String label, String category) {
                // Category, action and label are joined with single spaces, which is the form the
                // string waited for below must match.
                events.add(category + " " + action + " " + label);
            }

            @Override
            public void reportScreen(String screenName) {
            }
        });
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Overwriting the session user's auth token after start makes the server refuse the next
        // location upload with HTTP 401.
        SdkRun.startSession(app).user.authToken = "expired";

        simulateFix(LocationManager.NETWORK_PROVIDER, 51.5007, -0.1246, 40);
        SdkRun.waitFor(() -> events.contains("non-fatal locationUpdateFailure HTTP 401 Unauthorized"));
        // The refused upload leaves nothing stored on the server.
        assertEquals(0, locations().size());
    }

    /** In ACTIVE tracking every fix goes to the events' location, tagged with the tracked events. */
    @Test
    public void activeTrackingTagsFixesWithTrackedEvents() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        ZensaRixSDK sdk = SdkRun.startSession(app);
        // Prefs.with binds Prefs to the application before the static write; the tracked-events
        // value is a JSON object with key 77 and value 1006.
        Prefs.with(app);
        Prefs.write("preferencesTrackedEventIds", "{\"77\":1006}");
        LocationTracker tracker = LocationTracker.getInstance(app);
        // The active state gets the SDK's pending intent and is made current by hand, so
        // startTracking takes the active path without any event flow.
        tracker.activeState.setPendingIntent(sdk.getPendingIntent());
        tracker.trackingState = tracker.activeState;
        tracker.startTracking();

        simulateFix(LocationManager.GPS_PROVIDER, 48.8584, 2.2945, 8);
        SdkRun.waitFor(() -> locations().size() > 0);
        JsonObject location = locations().get(0).getAsJsonObject();
        assertEquals(48.8584, location.get("latitude").getAsDouble(), 1e-6);
        // The first eventIds entry is the key 77 from the stored map, not its value.
        assertEquals(77, location.getAsJsonArray("eventIds").get(0).getAsInt());
    }

    /**
     * The tracking notification's Stop works in a new process, where the SDK is not created yet:
     * tracking is passive again, the tracked events are cleared and notification 600 is gone.
     */
    @Test
    public void stopWorksBeforeSdkIsCreated() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // No session is started here: the requesting type, tracked events and notification 600 are
        // set up directly, as a new process would find them.
        LocationRequestHelper.setRequestingType(app, RequestingType.ACTIVE);
        Prefs.with(app);
        Prefs.write("preferencesTrackedEventIds", "{\"77\":1006}");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.notify(600, new Notification());

        // Sent as an explicit broadcast to LocationTrackerStopReceiver with the STOP action; its
        // effects are polled for because they may land after sendBroadcast returns.
        app.sendBroadcast(new Intent(app, LocationTrackerStopReceiver.class).setAction("com.dorralio.locationtracker.STOP"));
        SdkRun.waitFor(() -> LocationRequestHelper.getRequestingType(app) == RequestingType.PASSIVE);
        // After the stop, Prefs.read returns an empty string for the tracked-events key.
        assertEquals("", Prefs.read("preferencesTrackedEventIds"));
        assertNull(shadowOf(notifications).getNotification(600));
    }

    /**
     * After a reboot tracking is started again; the restart receiver starts the plug-in service,
     * and the plug-in's location receiver sends fixes once the session is on.
     */
    @Test
    public void restartReceivers() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        ZensaRixSDK sdk = SdkRun.startSession(app);
        // A reboot drops the location requests; the stored state still says passive.
        LocationServices.getFusedLocationProviderClient(app).removeLocationUpdates(sdk.getPendingIntent());
        // The boot broadcast has to register location updates again; the next fix reaching the
        // server is what proves it.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        SdkRun.waitFor(() -> true);
        simulateFix(LocationManager.NETWORK_PROVIDER, 35.6586, 139.7454, 30);
        SdkRun.waitFor(() -> locations().size() > 0);

        // Drains every service started so far, so the assertion below sees only the one the
        // restart receiver starts.
        while (shadowOf(app).getNextStartedService() != null) { }
        app.sendBroadcast(new Intent(app, ZensaRixRestartServiceReceiver.class));
        SdkRun.waitFor(() -> true);
        assertEquals(ZensaRixService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Marking the service initialized and swapping the request to a PendingIntent aimed at
        // ZensaRixLocationReceiver routes the next fix through that receiver instead of the SDK's
        // own intent.
        ZensaRixService.sInitialized = true;
        LocationServices.getFusedLocationProviderClient(app).removeLocationUpdates(sdk.getPendingIntent());
        // FLAG_MUTABLE lets the fused provider add the location result to the broadcast intent
        // when it delivers it.
        LocationServices.getFusedLocationProviderClient(app).requestLocationUpdates(
                new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
                PendingIntent.getBroadcast(app, 1, new Intent(app, ZensaRixLocationReceiver.class), PendingIntent.FLAG_MUTABLE));
        // A GPS fix with 300 m accuracy; the wait succeeds once its latitude appears anywhere in
        // the server's locations.
        simulateFix(LocationManager.GPS_PROVIDER, -33.8568, 151.2153, 300);
        SdkRun.waitFor(() -> locations().toString().contains("-33.8568"));
    }

    private void simulateFix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    private JsonArray locations() {
        // Reads the server's state afresh on each call, so polling sees new uploads.
        return SdkRun.state(server).getAsJsonArray("locations");
    }
}
