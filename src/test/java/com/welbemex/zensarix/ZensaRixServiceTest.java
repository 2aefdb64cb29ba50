package com.welbemex.zensarix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.auth.ZensaRixAuth;
import com.dorralio.livesafesdk.base.Organization;
import com.dorralio.livesafesdk.base.TipTypeTable;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.featuretoggle.FeatureToggle;
import com.dorralio.locationtracker.LocationRequestHelper;
import com.dorralio.locationtracker.RequestingType;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import retrofit2.HttpException;
import standin.rest.RestServer;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;

@RunWith(RobolectricTestRunner.class)
public class ZensaRixServiceTest {

    /**
     * The test waits for the session to turn this toggle on.
     */
    private static final String CARD_HOME_SCREEN = "8b26f077-a8bf-4e41-8995-c815c98bc9a7";

    private RestServer server;

    /** The REST stand-in on 8090, the port of the setting zensarix_api_url. */
    @Before
    public void startServer() throws Exception {
        server = SdkRun.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        // The service's push receiver stays registered with the process-wide LocalBroadcastManager,
        // holding this test's SDK; later tests start with a new manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        SdkRun.clearSingletons();
    }

    /**
     * At the app's start PluginManager binds the ZensaRix plug-in; its service starts the session
     * with the manifest's key pair: the stand-in then holds the user, the device with the push
     * token and the organisation it served; passive tracking runs, toggles and tip types load.
     */
    @Test
    public void appStartStartsSession() throws Exception {
        KurogoApplication application = (KurogoApplication) RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(ModuleActivity.class).setup();
        // Robolectric records the binding without creating the service: do that part of the system.
        Intent bound = shadowOf(application).getNextStartedService();
        assertEquals(ZensaRixService.class.getName(), bound.getComponent().getClassName());
        Robolectric.buildService(ZensaRixService.class, bound).create().bind();
        // Waits up to 200 × 50 ms, about 10 s. The main looper is idled each round so callbacks
        // posted to it run.
        for (int i = 0; i < 200 && !ZensaRixService.sInitialized; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(ZensaRixService.sInitialized);

        JsonObject state = state();
        assertEquals(1, state.getAsJsonArray("users").size());
        JsonObject user = state.getAsJsonArray("users").get(0).getAsJsonObject();
        // The SDK's user is the one the server created, matched by id.
        assertEquals(user.get("userId").getAsInt(), ZensaRixSDK.getInstance().user.id);
        assertEquals(1, user.get("organizationId").getAsInt());
        JsonObject device = state.getAsJsonArray("devices").get(0).getAsJsonObject();
        assertEquals(user.get("userId"), device.get("userId"));
        assertFalse(device.get("deviceToken").getAsString().isEmpty());
        assertEquals("Northside Campus", state.getAsJsonArray("organizations").get(0).getAsJsonObject().get("name").getAsString());
        Organization organization = ZensaRixSDK.getInstance().organization;
        assertEquals("Northside Campus", organization.name);
        assertEquals(5, organization.allTipTypes.size());
        assertEquals(3, organization.eventTypes.size());
        // Passive tracking follows from the location grant above.
        assertEquals(RequestingType.PASSIVE, LocationRequestHelper.getRequestingType(application));

        // Toggles and tip types load on their own after the session started.
        TipTypeTable tipTypes = TipTypeTable.init(application);
        // Waits up to 100 × 50 ms, about 5 s, without idling the main looper, for the toggle and
        // tip type 2 to arrive.
        for (int i = 0; i < 100 && (!FeatureToggle.INSTANCE.isFeatureEnabled(CARD_HOME_SCREEN) || tipTypes.get(2) == null); i++) {
            Thread.sleep(50);
        }
        assertTrue(FeatureToggle.INSTANCE.isFeatureEnabled(CARD_HOME_SCREEN));
        assertEquals("Tell us what happened.", tipTypes.get(2).hintText);
    }

    /** A key pair the server doesn't know is refused: the session fails and no user is made. */
    @Test
    public void badKeyIsRefused() throws Exception {
        // Only the access key differs from the pair the other tests use, so a refusal comes from
        // the key.
        ZensaRixSDK.create(RuntimeEnvironment.getApplication(), new ZensaRixAuth("wrong-access-key", "demo-secret-key"));
        AtomicReference<Throwable> failure = new AtomicReference<>();
        // Success fails the test. The failure callback keeps the error for the checks below.
        ZensaRixSDK.getInstance().startSession(o -> fail("session started with a bad key"), failure::set, "token");
        for (int i = 0; i < 200 && failure.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(failure.get());
        // The failure has to be the HTTP error itself; any other type fails the cast.
        assertEquals(401, ((HttpException) failure.get()).code());
        assertFalse(ZensaRixSDK.isSessionStarted());
        // A refused key leaves no user on the server.
        assertEquals(0, state().getAsJsonArray("users").size());
    }

    /** Restarted in the background, with no activity shown, the service still starts the session. */
    @Test
    public void backgroundStartStartsSession() {
        // Clears any SDK state from earlier tests in this process, since no activity is built here
        // to set it up.
        SdkRun.clearSingletons();
        // Started as a command (flags 0, start id 1) rather than bound, as a background restart
        // would be.
        Robolectric.buildService(ZensaRixService.class).create().startCommand(0, 1);
        SdkRun.waitFor(() -> ZensaRixService.sInitialized);
        assertTrue(ZensaRixSDK.isSessionStarted());
    }

    private JsonObject state() throws Exception {
        try (InputStream in = new URL(server.getUrl() + "standin/state").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
