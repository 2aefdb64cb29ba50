package com.dorralio.livesafesdk;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorralio.livesafesdk.auth.ZensaRixAuth;
import com.dorralio.livesafesdk.base.TipTypeTable;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.chat.ChatTable;
import com.dorralio.livesafesdk.push.PushObservable;
import com.dorralio.livesafesdk.utils.Prefs;
import com.dorralio.locationlogger.data.LocationLogger;
import com.dorralio.locationtracker.LocationTracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbemex.zensarix.ZensaRixService;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.rest.RestServer;

/**
 * What SDK tests share: a started session against the REST stand-in, and the process-wide
 * singletons cleared between tests (each test has a new application, as a new process would).
 */
public final class SdkRun {

    private SdkRun() {
    }

    /** The REST stand-in on the settings' port, once other runs on this machine let go of it. */
    public static RestServer startServer() throws Exception {
        // Retries every 100 ms while binding fails; after 6000 sleeps (about ten minutes) the
        // attempt at i == 6000 rethrows its BindException. Other exceptions from start pass
        // straight through.
        for (int i = 0; ; i++) {
            try {
                return RestServer.start();
            } catch (java.net.BindException e) {
                if (i == 6000) throw e;
                Thread.sleep(100);
            }
        }
    }

    /**
     * Each static field set to null makes the next create or init call build a new instance
     * against the current test's application. The two tip tables are looked up by class name
     * through this class's loader rather than by class literal. Resetting sInitialized lets a test
     * wait for it to turn true again.
     */
    public static void clearSingletons() {
        ReflectionHelpers.setStaticField(ZensaRixSDK.class, "sdkInstance", null);
        ReflectionHelpers.setStaticField(LocationTracker.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(Prefs.class, "prefsInstance", null);
        ReflectionHelpers.setStaticField(Prefs.class, "sharedPreferences", null);
        ReflectionHelpers.setStaticField(TipTypeTable.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(LocationLogger.class, "instance", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(SdkRun.class.getClassLoader(),
                "com.dorralio.livesafesdk.tip.TipTable"), "INSTANCE", null);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(SdkRun.class.getClassLoader(),
                "com.dorralio.livesafesdk.tip.MediaTable"), "INSTANCE", null);
        ReflectionHelpers.setStaticField(ChatTable.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(PushObservable.class, "INSTANCE", null);
        ZensaRixService.sInitialized = false;
    }

    /** Creates the SDK with the stand-in's key pair and starts its session. */
    public static ZensaRixSDK startSession(Context context) {
        ZensaRixSDK sdk = ZensaRixSDK.create(context, new ZensaRixAuth("demo-access-key", "demo-secret-key"));
        AtomicBoolean started = new AtomicBoolean();
        // Only the success callback sets the flag; an error is just printed, so a failed start
        // shows up as waitFor's assertion after 20 s.
        sdk.startSession(o -> started.set(true), Throwable::printStackTrace, "token");
        waitFor(started::get);
        return sdk;
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each pass, and 400 passes of idle plus a 50 ms sleep
        // make the 20 s limit. A condition already true skips the loop.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle runs work posted during the last sleep before the final check.
        ShadowLooper.idleMainLooper();
        assertTrue("waited 20 s in vain", condition.getAsBoolean());
    }

    /**
     * Fetches standin/state under the server's URL and parses the body as a JSON object. Any
     * failure, including a body that is not an object, is rethrown unchecked, so callers need no
     * throws clause.
     */
    public static JsonObject state(RestServer server) {
        try (InputStream in = new URL(server.getUrl() + "standin/state").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
