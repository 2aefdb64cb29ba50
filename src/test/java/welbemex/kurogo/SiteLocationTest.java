package welbemex.kurogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.dorralio.livesafesdk.SdkRun;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.site.SiteServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKHello;
import welbemex.kurogo.api.OKHelloTask;
import welbemex.kurogo.api.OKLocatesite;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.site.SiteLocationListener;

/** Location-aware sites of the site server stand-in: east and west both need a position, each has its area. */
@RunWith(RobolectricTestRunner.class)
public class SiteLocationTest {

    /**
     * Every provider gets the same fix, so the test holds whichever provider the app asks.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER, LocationManager.FUSED_PROVIDER};

    private SiteServer server;

    @Before
    public void start() throws Exception {
        // Port 0, so every URL below is built from getUrl() and not from a fixed port.
        server = new SiteServer(0, "stubs/standin/site/site.json");
        server.start();
        // The east site is set before the reset, so each test starts on east with no home URL
        // kept.
        KurogoSite.updateCurrentAppWithKGOURL(KGOURL.forString(server.getUrl() + "east/"));
        newProcess();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // Reset after stopping too, so the next test class finds no listener or flags left from
        // this one.
        newProcess();
    }

    /**
     * As in a new process: what an earlier test started has ended, no hello in flight or hello position
     * kept, no site prompt suppressed, no location listener (other tests share the statics).
     */
    static void newProcess() throws Exception {
        // Settle first, so a request from an earlier test can't finish after the flags below are
        // reset and set them again.
        StartApp.settle();
        OKHello.setHelloRequestInProgress(false);
        OKLocatesite.sUserInputFlag = false;
        KurogoSite.setHomeURL(null);
        clear(OKHelloTask.class, "params");
        // All three are static; left set, a listener, client or splash callback from an earlier
        // test would still answer.
        for (String name : new String[] {"sInstance", "mGoogleApiClient", "sSplashListener"}) {
            clear(SiteLocationListener.class, name);
        }
    }

    /**
     * Only for static fields declared on owner itself; Field.set with a null target throws on an
     * instance field.
     */
    private static void clear(Class<?> owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Hello answers 9: with the permission granted, the fix goes with hello again and the server picks west by it. */
    @Test
    public void helloWithLocationPicksSiteByPosition() throws Exception {
        // The position exists before launch, so a fix is there the moment the permission is
        // granted. -75.2 lies in west's area, -75.0 in east's.
        setPosition(40.0, -75.2);
        // Waits only until the permission is asked, so the answer below has a request to reply to.
        ModuleActivity activity = StartApp.launch(a -> shadowOf(a).getLastRequestedPermission() != null);
        answerPermission(activity, true);
        SdkRun.waitFor(() -> page(activity).startsWith(server.getUrl() + "west/home/"));
    }

    /** The permission refused: kept in "locationPermissionsRefused", and the site asked for starts without a position. */
    @Test
    public void refusedPermissionIsKeptAndSiteStartsWithout() throws Exception {
        setPosition(40.0, -75.2);
        ModuleActivity activity = StartApp.launch(a -> shadowOf(a).getLastRequestedPermission() != null);
        answerPermission(activity, false);
        SdkRun.waitFor(() -> page(activity).startsWith(server.getUrl() + "east/home/"));
        // The refusal is kept as the string "true", not a boolean.
        assertEquals("true", AppConfig.getGlobalPreference("locationPermissionsRefused"));

        // Started again from the launcher, the refusal kept: hello goes without a position and the site shows.
        newProcess();
        // No permission request is awaited this time: the kept refusal means the app goes straight
        // to the site.
        ModuleActivity again = StartApp.launch(a -> page(a).startsWith(server.getUrl() + "east/home/"));
        assertTrue(page(again), page(again).startsWith(server.getUrl() + "east/home/"));
    }

    /** A saved fresh location (LastSavedLocation*) answers hello's need for a position when the device gives none. */
    @Test
    public void lastSavedLocationIsUsed() throws Exception {
        // commit writes before it returns, so the launch reads these values. The time is now, so
        // the saved location counts as fresh.
        AppConfig.getAppPreferences().edit().putBoolean("AppRequiresGeolocation", true)
                .putFloat("LastSavedLocationLatitude", 40.0f).putFloat("LastSavedLocationLongitude", -75.2f)
                .putLong("LastSavedLocationTime", System.currentTimeMillis()).commit();
        // Granted before launch so no permission dialog appears; no position is simulated, so only
        // the saved one can answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ModuleActivity activity = StartApp.launch(a -> page(a).startsWith(server.getUrl() + "west/home/"));
        assertTrue(page(activity), page(activity).startsWith(server.getUrl() + "west/home/"));
    }

    /** Continuous site location: moving into west's area saves the position and brings the server's prompt; accepting switches site. */
    @Test
    public void movingBringsSitePromptAndSwitch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setPosition(40.0, -75.0);
        ModuleActivity activity = StartApp.launch(a -> page(a).startsWith(server.getUrl() + "east/home/"));
        // The move must come after listening starts, or no listener sees it.
        SdkRun.waitFor(() -> SiteLocationListener.sharedInstance().isAppListening());
        // Moves the device clock on, so the next fix comes well after the one given at start.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        setPosition(40.0, -75.2);
        SdkRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Positions are kept as floats, hence the tolerance.
        assertEquals(40.0f, AppConfig.getAppPreferences().getFloat("LastSavedLocationLatitude", -1), 0.0001f);
        assertEquals(-75.2f, AppConfig.getAppPreferences().getFloat("LastSavedLocationLongitude", -1), 0.0001f);
        Dialog prompt = ShadowDialog.getLatestDialog();
        // The text comes from the server's data file, so it must match that file exactly.
        assertEquals("You are near West Campus. Switch to its site?", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        // The new site's hello carries the start's position (see OKHelloTask.params); it is answered for West.
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String west = server.getUrl() + "west";
        SdkRun.waitFor(() -> page(activity).startsWith(west + "/home/"));
        // Waits for the requests the switch started, so the menu title checked below is the new
        // site's.
        StartApp.settle();
        assertEquals(west, KurogoSite.getBaseUrl());
        assertEquals(west + "/home/", KurogoSite.getHomeUrl());
        assertEquals("West Campus", KurogoSite.getNavigationMenuData().getTitle());
        assertTrue(page(activity), page(activity).startsWith(west + "/home/"));
    }

    /** The site turns continuous geolocation off and on again: listening stops, then starts on the new client. */
    @Test
    public void geolocationOffAndOnListensAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setPosition(40.0, -75.0);
        StartApp.launch(a -> page(a).startsWith(server.getUrl() + "east/home/"));
        SdkRun.waitFor(() -> SiteLocationListener.sharedInstance().isAppListening());
        SiteLocationListener.setRequiresGeolocation(false);
        // Turning geolocation off stops listening at once; no wait is needed.
        assertFalse(SiteLocationListener.sharedInstance().isAppListening());
        SiteLocationListener.setRequiresGeolocation(true);
        // Turning it on again connects a client first, so listening starts later.
        SdkRun.waitFor(() -> SiteLocationListener.sharedInstance().isAppListening());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        setPosition(40.0, -75.2);
        SdkRun.waitFor(() -> AppConfig.getAppPreferences().getFloat("LastSavedLocationLongitude", -1) == -75.2f);
    }

    /** The splash asks while the client connects and the device's last fix is old: it gets one fix, then listening goes on. */
    @Test
    public void splashListenerPendingAtConnectGetsOneFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 600000 ms is ten minutes, so the device's last fix is too old to answer the splash.
        setPosition(40.0, -75.0, 600000);
        List<Location> fixes = new ArrayList<>();
        // Asked before the looper runs, so the client is still connecting.
        SiteLocationListener.sharedInstance().requestLocation(RuntimeEnvironment.getApplication(), fixes::add);
        ShadowLooper.idleMainLooper();
        movesGiveSplashOneFix(fixes);
    }

    /** The splash asks while the client is connected and the kept fix is old: it gets one fix, then listening goes on. */
    @Test
    public void splashListenerOnConnectedClientGetsOneFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setPosition(40.0, -75.0, 600000);
        // Here the client is connected and listening before the splash asks.
        SiteLocationListener.sharedInstance().startContinuousListener();
        SdkRun.waitFor(() -> SiteLocationListener.sharedInstance().isAppListening());
        List<Location> fixes = new ArrayList<>();
        SiteLocationListener.sharedInstance().requestLocation(RuntimeEnvironment.getApplication(), fixes::add);
        movesGiveSplashOneFix(fixes);
    }

    /** Two moves: the first fix reaches the splash listener alone, the second is saved by the continuous listener. */
    private static void movesGiveSplashOneFix(List<Location> fixes) {
        // Each move follows 60 s of device time, so it is a new fix after the last one.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        setPosition(40.0, -75.1);
        ShadowLooper.idleMainLooper();
        // One fix reached the splash listener.
        assertEquals(1, fixes.size());
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        setPosition(40.0, -75.2);
        // The second move is seen only as saved, which proves continuous listening goes on.
        SdkRun.waitFor(() -> AppConfig.getAppPreferences().getFloat("LastSavedLocationLongitude", -1) == -75.2f);
        // Still one: the splash listener got no second fix.
        assertEquals(1, fixes.size());
    }

    private static String page(ModuleActivity activity) {
        // Before the web fragment or a page exists this gives "", so startsWith in the predicates
        // never meets null.
        String page = activity.getWebFragment() == null ? null : StartApp.page(activity);
        return page == null ? "" : page;
    }

    /** The device's position, now, on every provider. */
    private static void setPosition(double latitude, double longitude) {
        setPosition(latitude, longitude, 0);
    }

    /** The device's position, found ageMillis ago, on every provider. */
    private static void setPosition(double latitude, double longitude, long ageMillis) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : PROVIDERS) {
            Location location = new Location(provider);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            // Only the wall-clock time is set back; the elapsed-realtime stamp stays current.
            location.setTime(System.currentTimeMillis() - ageMillis);
            location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            // The provider is enabled before its fix is simulated.
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** The user's answer to the system's permission dialog. */
    private static void answerPermission(ModuleActivity activity, boolean grant) {
        // Needs a request already made; call only after launch waited for one.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (grant) {
            // Granted before the result is delivered, so a permission check inside the callback
            // sees it.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
    }
}
