/*
 * Checks device registration for push notifications against a local SiteServer, started once for
 * the whole class. launchAndRegister points the app at that server, launches ModuleActivity
 * through the launcher intent and polls until a pass key is stored. registrations() then reads the
 * server's current list of registrations as JSON. The tests compare the stored token, device id
 * and pass key with that list and unregister through OKRegister. A further test checks that
 * onNewToken stores the token and creates a high-importance channel. StartApp.settle runs after
 * each test.
 */
package welbemex.kurogo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.site.SiteServer;
import welbemex.kurogo.StartApp;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.api.OKRegister;
import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.site.KurogoSite;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private static SiteServer sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 is passed in; the tests always build addresses from getUrl rather than from a
        // fixed port.
        sServer = new SiteServer(0, "stubs/standin/site/site.json");
        sServer.start();
    }

    /** What the test started ends before the next test's reset (see Nav.stop). */
    @After
    public void settle() throws Exception {
        StartApp.settle();
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private static JsonArray registrations() throws Exception {
        try (InputStream in = new URL(sServer.getUrl() + "main/notifications/registrations.json").openStream()) {
            // The \\A delimiter (start of input) makes next() return the whole stream as one
            // token; an empty body would throw NoSuchElementException instead.
            String body = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            // Expects a body shaped as {"response": {"registrations": [...]}}.
            return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("response").getAsJsonArray("registrations");
        }
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper each
        // time so posted callbacks run. It returns quietly on timeout, so the caller's next
        // assertion is what reports the failure.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Launches the app and waits until the device has registered after hello. */
    private static KurogoApplication launchAndRegister() throws Exception {
        // The app's server is pointed at this test's stand-in, as the kurogo_url setting would.
        KurogoSite.updateCurrentAppWithKGOURL(KGOURL.forString(sServer.getUrl() + "main"));
        KurogoApplication application = (KurogoApplication) RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // setup takes the activity through create, start and resume, which begins the app's start
        // and its hello.
        Robolectric.buildActivity(ModuleActivity.class, launch).setup();

        // A stored pass key is taken as the sign that registration has completed.
        waitFor(() -> AppConfig.getGlobalPreference("notifications.pass_key") != null);
        return application;
    }

    /** After hello the device registers with its token; unregister removes the registration. */
    @Test
    public void registersAfterHelloAndUnregisters() throws Exception {
        KurogoApplication application = launchAndRegister();
        String token = AppConfig.getGlobalPreference("notifications.gcm.token");
        assertNotNull(token);
        JsonArray list = registrations();
        // Exactly one registration, for this device.
        assertEquals(1, list.size());
        JsonObject device = list.get(0).getAsJsonObject();
        assertEquals(token, device.get("device_token").getAsString());
        assertEquals("android", device.get("platform").getAsString());
        assertEquals(AppConfig.getGlobalPreference("notifications.device_id"), device.get("device_id").getAsString());
        assertEquals(AppConfig.getGlobalPreference("notifications.pass_key"), device.get("pass_key").getAsString());

        // The removal completes asynchronously, hence the wait before reading the list again.
        new OKRegister(application, "unregister").makeRequest();
        waitFor(() -> registrations().size() == 0);
        // waitFor does not fail on timeout, so the empty list is asserted again here.
        assertEquals(0, registrations().size());
    }

    /** Unregister while no token is stored: the registration is removed, none is made again. */
    @Test
    public void unregisterWithoutStoredToken() throws Exception {
        KurogoApplication application = launchAndRegister();
        assertEquals(1, registrations().size());

        // commit writes synchronously, so the token is gone before the unregister request is
        // built.
        AppConfig.getGlobalPreferences().edit().remove("notifications.gcm.token").commit();
        new OKRegister(application, "unregister").makeRequest();
        waitFor(() -> registrations().size() == 0);
        assertEquals(0, registrations().size());
    }

    /** A new token is stored and the notification channel named by kurogo_url exists. */
    @Test
    public void newTokenIsStoredAndCreatesChannel() {
        // The manifest hands FCM's messaging events to this service.
        Context app = RuntimeEnvironment.getApplication();
        // Resolving FCM's event action within this package checks that the manifest declares the
        // service as its receiver.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        assertEquals(KurogoFirebaseListenerService.class.getName(),
                app.getPackageManager().resolveService(event, 0).serviceInfo.name);
        KurogoFirebaseListenerService service = Robolectric.setupService(KurogoFirebaseListenerService.class);
        service.onNewToken("token-1");

        assertEquals("token-1", AppConfig.getGlobalPreference("notifications.gcm.token"));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel(KurogoApplication.kurogoURL()));
        // The channel must be created with IMPORTANCE_HIGH.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(KurogoApplication.kurogoURL()).getImportance());
    }
}
