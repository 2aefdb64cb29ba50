package com.welbemex.zensarix;

import static com.dorralio.livesafesdk.SdkRun.waitFor;
import static com.welbemex.zensarix.ZensaRixRun.get;
import static com.welbemex.zensarix.ZensaRixRun.signUp;
import static com.welbemex.zensarix.ZensaRixRun.startSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.featuretoggle.FeatureToggle;
import com.dorralio.livesafesdk.login.RegisterUserActivity;
import com.dorralio.livesafesdk.sidekick.Feature;
import com.dorralio.livesafesdk.sidekick.ZensaRixFeature;
import com.dorralio.livesafesdk.sidekick.ZensaRixFeatureManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zensarix.analytics.AnalyticsManager;
import com.zensarix.analytics.AnalyticsWrapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import okhttp3.HttpUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.rest.RestServer;

@RunWith(RobolectricTestRunner.class)
public class SidekickTest {

    /**
     * Toggle ids, compared as plain strings against FeatureToggle and the stored preferences.
     */
    private static final String CARD_HOME_SCREEN = "8b26f077-a8bf-4e41-8995-c815c98bc9a7";
    private static final String BYPASS_REGISTRATION = "5f42f535-6ea8-447c-8a97-604f6abc1549";

    /**
     * JUnit makes a new instance for each test, so this field is read afresh for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private RestServer server;

    private void start() throws Exception {
        server = SdkRun.startServer();
        startSession();
    }

    @After
    public void stop() throws Exception {
        ZensaRixRun.stop(server);
    }

    /** A store app that opens market:// links, so the SDK finds the deeplink can be opened. */
    private void installStore() {
        ComponentName store = new ComponentName("store.app", "store.app.DetailsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /** The next ACTION_VIEW intent some context started, after the deeplink request came back. */
    private Intent openedLink() throws Exception {
        List<Intent> views = new ArrayList<>();
        waitFor(() -> {
            // Each poll drains every started intent and keeps only ACTION_VIEW ones, so
            // registration or other launches in between are skipped; the first view found is
            // returned.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_VIEW.equals(i.getAction())) views.add(i);
            }
            return !views.isEmpty();
        });
        return views.get(0);
    }

    private JsonArray deeplinks() throws Exception {
        // Reads the server's state on each call; deeplinks holds every deeplink request it
        // recorded, in order.
        return get(server, "standin/state").getAsJsonObject().getAsJsonArray("deeplinks");
    }

    /**
     * "sidekick" with an unregistered user: registration first (request 7), then the stand-in's
     * deeplink for the feature opens. The feature's organisation id, (char) 0 from Java, is not
     * used: the request carries the session's organisation.
     */
    @Test
    public void sidekickOpensDeeplink() throws Exception {
        start();
        installStore();
        Intent intent = new Intent(app, ZensaRixWrapperActivity.class).putExtra("sidekick", "Inbox");
        ZensaRixWrapperActivity wrapper = Robolectric.buildActivity(ZensaRixWrapperActivity.class, intent).setup().get();
        // Registration has to come before any deeplink request; the result sent below is what lets
        // the wrapper go on.
        ShadowActivity.IntentForResult register = shadowOf(wrapper).getNextStartedActivityForResult();
        assertEquals(7, register.requestCode);
        // signUp completes registration with the server before the OK result reaches the wrapper.
        signUp(server, register.intent, "5551234567", "Ada", "Lovelace");
        shadowOf(wrapper).receiveResult(register.intent, Activity.RESULT_OK, null);

        Intent link = openedLink();
        JsonObject sent = deeplinks().get(0).getAsJsonObject();
        // The feature name is sent in lower case: "Inbox" from the extra arrives as inbox.
        assertEquals("inbox", sent.get("lsfeature").getAsString());
        assertEquals(ZensaRixSDK.getInstance().user.id, sent.get("userId").getAsInt());
        assertEquals(1, sent.get("organizationId").getAsInt());
        assertEquals(sent.get("deeplink").getAsString(), link.getDataString());
        // The launched link is the server's deeplink unchanged, and FLAG_ACTIVITY_NEW_TASK lets it
        // start even from a non-activity context.
        assertTrue(link.getDataString().startsWith("market://details?"));
        assertTrue((link.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(wrapper.isFinishing());
    }

    /** An unknown sidekick value shows the "invalid" dialog and asks for no deeplink. */
    @Test
    public void invalidSidekickValue() throws Exception {
        start();
        // The user is signed up first here, so the wrapper goes straight to checking the sidekick
        // value.
        signUp(server, RegisterUserActivity.createIntent(app), "5551234567", "Ada", "Lovelace");
        Intent intent = new Intent(app, ZensaRixWrapperActivity.class).putExtra("sidekick", "calendar");
        ZensaRixWrapperActivity wrapper = Robolectric.buildActivity(ZensaRixWrapperActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This Sidekick link is invalid.", shadowOf(dialog).getTitle());
        // No deeplink is recorded, so the invalid value is rejected before any request is made.
        assertEquals(0, deeplinks().size());
        // The positive button finishes the wrapper once the looper has run the click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(wrapper.isFinishing());
    }

    /**
     * The organisation's toggles in the stand-in's data are what the code reads (here the bypass
     * on and the card home screen off, unlike the sample data); they are kept for later sessions.
     */
    @Test
    public void togglesFromStandInData() throws Exception {
        // The data file is read by a path relative to the working directory, so the test must run
        // from the directory holding stubs.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/standin/rest/rest.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray features = new JsonArray();
        JsonObject bypass = new JsonObject();
        bypass.addProperty("id", BYPASS_REGISTRATION);
        features.add(bypass);
        // Replaces the first organisation's features with the bypass id alone, so the card home
        // screen id is absent and must read as off.
        data.getAsJsonArray("organizations").get(0).getAsJsonObject().add("features", features);
        Path file = Files.createTempFile("rest", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // Set before start and cleared in finally, so only this server start uses the rewritten
        // file and later tests get the default data.
        System.setProperty("restserver.data", file.toString());
        try {
            start();
        } finally {
            System.clearProperty("restserver.data");
        }
        assertTrue(FeatureToggle.INSTANCE.isFeatureEnabled(BYPASS_REGISTRATION));
        assertFalse(FeatureToggle.INSTANCE.isFeatureEnabled(CARD_HOME_SCREEN));
        String kept = app.getSharedPreferences("featureToggles", Context.MODE_PRIVATE)
                .getString(FeatureToggle.INSTANCE.getSharedPrefKey(1), null);
        assertEquals("[\"" + BYPASS_REGISTRATION + "\"]", kept);
    }

    /**
     * Screens and SDK events reach the wrappers added with addWrapper; the screen view becomes the
     * Measurement Protocol request GoogleAnalyticsService builds (read from OkHttp's log; the
     * connection goes to the closed loopback proxy that surefire's argLine sets).
     */
    @Test
    public void screenViewToAnalyticsRequest() throws Exception {
        // Synchronized because OkHttp may log from its own threads while the test reads; hit also
        // locks the list while iterating.
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        // The handler is removed in finally so it stops collecting lines once this test ends.
        Logger okHttp = Logger.getLogger("okhttp3.OkHttpClient");
        okHttp.addHandler(handler);
        try {
            start();
            List<String> reported = Collections.synchronizedList(new ArrayList<>());
            AnalyticsManager.Companion.getAnalyticsManager().addWrapper(new AnalyticsWrapper() {
                @Override
                public void reportEvent(String action, String label, String category) {
                    reported.add("event " + category + "/" + action + "/" + label);
                }

                @Override
                public void reportScreen(String screenName) {
                    reported.add("screen " + screenName);
                }
            });
            installStore();
            // Not registered yet: the feature waits for sign-up, then opens.
            ZensaRixFeatureManager.start(new ZensaRixFeature(Feature.PROFILE, 0), e -> { }, app);
            // Without a signed-up user the manager launches RegisterUserActivity as a plain
            // activity, not for a result.
            Intent register = shadowOf(app).getNextStartedActivity();
            assertEquals(RegisterUserActivity.class.getName(), register.getComponent().getClassName());
            signUp(server, register, "5551234567", "Ada", "Lovelace");
            // The first &-separated piece of referrer has a 10-character prefix before the feature
            // name, so substring(10) leaves profile.
            assertEquals("profile", openedLink().getData().getQueryParameter("referrer").split("&")[0].substring(10));
            // containsAll ignores order and extra entries, so other screens or events may be
            // reported as well.
            assertTrue(reported.containsAll(Arrays.asList("screen SDK_startOnboarding", "screen SDK_verifyPhone",
                    "screen SDK_finishProfile", "event ui/Sidekick_createLink/profile")));

            // The analytics request is sent after the screen is reported, so the log is polled
            // until it appears.
            waitFor(() -> hit("SDK_startOnboarding", log) != null);
            HttpUrl hit = hit("SDK_startOnboarding", log);
            assertEquals("www.google-analytics.com", hit.host());
            assertEquals("/collect", hit.encodedPath());
            assertEquals("screenview", hit.queryParameter("t"));
            assertEquals("UA-61649866-1", hit.queryParameter("tid"));
            // cid carries the session user's id as a string.
            assertEquals(String.valueOf(ZensaRixSDK.getInstance().user.id), hit.queryParameter("cid"));
            assertEquals("Northside Campus", hit.queryParameter("cd2"));
            assertEquals("City Campuses", hit.queryParameter("cd4"));
            assertEquals("welbemex.kurogo", hit.queryParameter("cd5"));
            waitFor(() -> log.stream().anyMatch(l -> l.startsWith("<-- HTTP FAILED") && l.contains("127.0.0.1:1")));
        } finally {
            okHttp.removeHandler(handler);
        }
    }

    /** The analytics hit logged for the screen, as OkHttp logged its request line. */
    private static HttpUrl hit(String screen, List<String> log) {
        // The list must be locked while iterating, because a synchronized list's iterator is not
        // itself synchronized.
        synchronized (log) {
            for (String line : log) {
                if (line.startsWith("--> POST ")) {
                    // OkHttp logs the request line as "--> POST " followed by the URL and more
                    // after a space; dropping the 9-character prefix and taking the first
                    // space-separated token leaves the URL.
                    HttpUrl url = HttpUrl.get(line.substring(9).split(" ")[0]);
                    // The screen name is matched on the cd query parameter; the first matching
                    // POST is returned, or null when none matches yet.
                    if (screen.equals(url.queryParameter("cd"))) return url;
                }
            }
        }
        return null;
    }
}
