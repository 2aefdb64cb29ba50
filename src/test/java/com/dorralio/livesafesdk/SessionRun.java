package com.dorralio.livesafesdk;

import android.app.Application;

import com.dorralio.livesafesdk.base.TipTypeTable;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import standin.rest.RestServer;

/**
 * For tests, as a rule: the REST stand-in and a session started on it, with the process-wide
 * singletons cleared before and after (SdkRun); calls to the stand-in as the session's user.
 */
public final class SessionRun extends ExternalResource {
    public Application app;
    public RestServer server;

    @Override
    protected void before() throws Throwable {
        app = RuntimeEnvironment.getApplication();
        // Cleared before the server starts, so that nothing built against an earlier test's
        // application survives.
        SdkRun.clearSingletons();
        server = SdkRun.startServer();
        // If before() throws, ExternalResource never calls after(). The server is therefore
        // stopped here, so the port is free for the next test.
        try {
            SdkRun.startSession(app);
            // The session's tip types arrive on their own.
            SdkRun.waitFor(() -> TipTypeTable.init(app).get(1) != null);
        } catch (Throwable t) {
            server.stop();
            throw t;
        }
    }

    /** A call to the stand-in as the session's user; answers the JSON object it returns. */
    public JsonObject call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Vendor header: Base64 of "access:secret", the same key pair that startSession used.
        c.setRequestProperty("LVSF-Vendor", Base64.getEncoder().encodeToString(
                "demo-access-key:demo-secret-key".getBytes(StandardCharsets.UTF_8)));
        // Needs a started session, because the token and the user id come from the SDK's current
        // user.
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

    public JsonObject state() {
        return SdkRun.state(server);
    }

    /** A tip of that type, stored on the stand-in; answers its event id. */
    public int tip(int type, String description) throws Exception {
        // The description goes into the JSON as it is, so it must hold no quote or backslash.
        return call("POST", "users/" + ZensaRixSDK.getInstance().user.id + "/events",
                "{\"eventTypeId\":" + type + ",\"description\":\"" + description + "\"}").get("eventId").getAsInt();
    }

    @Override
    protected void after() {
        // The server is stopped first, then the singletons are cleared for the next test.
        server.stop();
        SdkRun.clearSingletons();
    }
}
