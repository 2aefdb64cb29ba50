package com.dorralio.livesafesdk;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorralio.livesafesdk.auth.ZensaRixAuth;
import com.dorralio.livesafesdk.base.TipTypeTable;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.rest.RestServer;

/**
 * For tests: the REST stand-in on the port of the setting zensarix_api_url and a ZensaRix session
 * started against it with the manifest's key pair. The SDK's process-wide tables, preferences and
 * push observers are dropped before and after, so each test's application gets fresh ones.
 */
public final class SdkRun {
    public final RestServer server;
    public final Application app = RuntimeEnvironment.getApplication();

    public SdkRun() throws Exception {
        reset();
        // Other runs on this machine may hold the setting's port for a while.
        RestServer started = null;
        for (int i = 0; started == null; i++) {
            try {
                started = RestServer.start();
            } catch (BindException e) {
                if (i == 600) throw e;
                Thread.sleep(500);
            }
        }
        server = started;
        ZensaRixSDK.create(app, new ZensaRixAuth(app.getString(welbemex.kurogo.R.string.zensarix_access_key),
                app.getString(welbemex.kurogo.R.string.zensarix_secret_key)));
        try {
            AtomicBoolean session = new AtomicBoolean();
            ZensaRixSDK.getInstance().startSession(o -> session.set(true), Throwable::printStackTrace, "token");
            await(session::get);
            // The session's tip types arrive on their own.
            await(() -> TipTypeTable.init(app).get(1) != null);
        } catch (Throwable t) {
            server.stop();
            throw t;
        }
    }

    /** Runs the main looper until done holds, for up to 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A call to the stand-in as the session's user; answers the JSON object it returns. */
    public JsonObject call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("LVSF-Vendor", Base64.getEncoder().encodeToString(
                "demo-access-key:demo-secret-key".getBytes(StandardCharsets.UTF_8)));
        c.setRequestProperty("Authorization", "Bearer " + ZensaRixSDK.getInstance().user.authToken);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    public JsonObject state() throws Exception {
        return call("GET", "standin/state", null);
    }

    /** A tip of that type, stored on the stand-in; answers its event id. */
    public int tip(int type, String description) throws Exception {
        return call("POST", "users/" + ZensaRixSDK.getInstance().user.id + "/events",
                "{\"eventTypeId\":" + type + ",\"description\":\"" + description + "\"}").get("eventId").getAsInt();
    }

    public void stop() throws Exception {
        server.stop();
        reset();
    }

    /** The SDK's tables, preferences, push observers and tracker are process-wide; each test starts afresh. */
    private static void reset() throws Exception {
        for (String c : new String[]{"livesafesdk.chat.ChatTable.INSTANCE", "livesafesdk.tip.TipTable.INSTANCE",
                "livesafesdk.base.TipTypeTable.INSTANCE", "livesafesdk.tip.MediaTable.INSTANCE", "livesafesdk.push.PushObservable.INSTANCE",
                "livesafesdk.utils.Prefs.prefsInstance", "livesafesdk.utils.Prefs.sharedPreferences",
                "livesafesdk.base.ZensaRixSDK.sdkInstance", "locationtracker.LocationTracker.INSTANCE"}) {
            int dot = c.lastIndexOf('.');
            Field f = Class.forName("com.dorralio." + c.substring(0, dot)).getDeclaredField(c.substring(dot + 1));
            f.setAccessible(true);
            f.set(null, null);
        }
    }
}
