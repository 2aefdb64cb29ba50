package welbemex.kurogo.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.site.SiteServer;
import welbemex.kurogo.R;
import welbemex.kurogo.StartApp;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.activity.PluginActivity;
import welbemex.kurogo.application.PluginManager;
import welbemex.kurogo.fragment.OKGoFragment;
import welbemex.kurogo.fragment.SimpleDialog;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.site.KurogoSite;
import welbemex.kurogo.webview.JavascriptPostIntercept;
import welbemex.kurogo.webview.KgouiWebView;

/**
 * A module page of the site server stand-in, reached by the launcher start, makes its bridge calls:
 * the test plays the page (and the WebView) by handing the kgobridge:// URL to the web view
 * client the app installed, and reads the kurogo.nativeAPICallback(...) the app evaluates back.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBridgeTest {
    /**
     * Shared by every test in the class; started once and stopped in stopServer.
     */
    private static SiteServer sServer;
    /**
     * Server URL plus "main", the site root; paths such as /home/ and /news/ are appended to it.
     */
    private static String sRoot;
    /**
     * Temporary copy of the site data that the server reads; tests edit it and put it back, and
     * stopServer deletes it.
     */
    private static Path sData;

    /**
     * Set fresh by openHomePage before each test.
     */
    private ModuleActivity mActivity;
    /**
     * Replaced along with mClient when navigation brings in a new fragment with its own WebView.
     */
    private KgouiWebView mWebView;
    /**
     * The client the app installed, read from the shadow WebView; every bridge call goes through
     * it.
     */
    private WebViewClient mClient;

    @BeforeClass
    public static void startServer() throws Exception {
        // The data is a copy that the state-change case edits.
        sData = Files.createTempFile("site", ".json");
        // createTempFile has already created the file, so REPLACE_EXISTING is needed or Files.copy
        // would throw FileAlreadyExistsException.
        Files.copy(Paths.get("stubs/standin/site/site.json"), sData, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The server reads the temporary copy, so edits to sData change what it serves.
        sServer = new SiteServer(0, sData.toString());
        sServer.start();
        // Every test builds its URLs from this root.
        sRoot = sServer.getUrl() + "main";
    }

    /** What the test started ends before the next test's reset (see Nav.stop). */
    @After
    public void settle() throws Exception {
        StartApp.settle();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        sServer.stop();
        // Deleted only after the server has stopped reading it.
        Files.delete(sData);
    }

    /** The app starts as from the launcher and shows the site's home page. */
    @Before
    public void openHomePage() throws Exception {
        // Points the app at this server before launching, so the start talks to it.
        KurogoSite.updateCurrentAppWithKGOURL(KGOURL.forString(sRoot));
        // Waits until the web fragment exists and has page content.
        mActivity = StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
        // The cast requires the app's own KgouiWebView subclass.
        mWebView = (KgouiWebView) mActivity.getWebFragment().mWebView;
        mClient = shadowOf(mWebView).getWebViewClient();
        // The home page arrives through loadDataWithBaseURL rather than loadUrl, and its data must
        // contain "Main Campus".
        assertTrue(shadowOf(mWebView).getLastLoadDataWithBaseURL().data.contains("Main Campus"));
        // Reported before any bridge call, as a real WebView would report once the page is shown.
        pageFinished();
    }

    /** What the WebView reports once it has shown the page it was given. */
    private void pageFinished() {
        // Reports the base URL that loadDataWithBaseURL was given as the finished page's URL.
        mClient.onPageFinished(mWebView, shadowOf(mWebView).getLastLoadDataWithBaseURL().baseUrl);
    }

    /** The page navigates to a bridge URL; returns the JavaScript the app evaluated in answer. */
    private String bridge(String url) {
        // true means the client kept the URL from the WebView; the answer may be posted, so the
        // main looper is idled before reading it.
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, url));
        ShadowLooper.idleMainLooper();
        // If nothing new was evaluated this still returns the previous call's JavaScript, so
        // callers compare it with an earlier value where that matters.
        return shadowOf(mWebView).getLastEvaluatedJavascript();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Checks up to 200 times at 50 ms (about ten seconds), idling the main looper between
        // checks so posted work runs.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        // Checked once more so that a timeout fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static WebResourceRequest request(String url, String method) {
        // A main-frame request with a gesture and no headers; only the URL and method vary between
        // callers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** Changes the site's data once no request that the app made before the change is still answered. */
    private static void editData(java.util.function.Consumer<JsonObject> edit) throws Exception {
        // Settles first so that requests made before the change are answered from the old data.
        StartApp.settle();
        // The whole file is parsed, the first entry of "sites" is edited, and the whole file is
        // written back.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(sData), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(data.getAsJsonArray("sites").get(0).getAsJsonObject());
        Files.write(sData, data.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject menus(JsonObject site) {
        // Menus sit under the site's "menus" object, keyed "navigation" and "user".
        return site.getAsJsonObject("menus");
    }

    /** The hashes the server now sends with the home page, as the page's script sees them. */
    private static String pageHash(String name) throws Exception {
        // Requests the home page and reads one X-Kurogo-Page-<name> response header;
        // getHeaderField gives null if the header is absent.
        HttpURLConnection c = (HttpURLConnection) new URL(sRoot + "/home/").openConnection();
        String value = c.getHeaderField("X-Kurogo-Page-" + name);
        c.disconnect();
        return value;
    }

    @Test
    public void pageStateConsoleAndBack() throws Exception {
        // The original bytes are restored in finally, so later tests see unedited data even if an
        // assertion fails.
        byte[] original = Files.readAllBytes(sData);
        try {
            // Kept to prove that the next two calls evaluate nothing.
            String before = shadowOf(mWebView).getLastEvaluatedJavascript();
            bridge("kgobridge://page/ready?statusCallback=1");
            bridge("kgobridge://console/log?statusCallback=2&message=hi");
            // page/ready and console/log evaluate no answer: the last evaluated JavaScript is
            // unchanged.
            assertEquals(before, shadowOf(mWebView).getLastEvaluatedJavascript());
            // Waits for the first fetch of both menus and the theme, so each later wait detects a
            // refetch rather than the first load.
            waitFor(() -> KurogoSite.getNavigationMenuData() != null && KurogoSite.getUserMenuData() != null
                    && KurogoSite.getThemeData() != null);

            // Each changed state refetches what it names.
            editData(site -> menus(site).getAsJsonObject("navigation").addProperty("title", "Navigation 2"));
            // Passes the hash the server now sends for the edited navigation menu, which makes the
            // app fetch that menu again.
            bridge("kgobridge://page/statechange?statusCallback=3&navigationMenuAPIState=" + pageHash("NavigationMenuAPIHash"));
            // The new title shows that only the named data was fetched anew.
            waitFor(() -> "Navigation 2".equals(KurogoSite.getNavigationMenuData().getTitle()));

            editData(site -> menus(site).getAsJsonObject("user").addProperty("title", "User 2"));
            bridge("kgobridge://page/statechange?statusCallback=4&userMenuAPIState=" + pageHash("UserMenuAPIHash"));
            // The user menu follows the same path under userMenuAPIState.
            waitFor(() -> "User 2".equals(KurogoSite.getUserMenuData().getTitle()));

            editData(site -> site.getAsJsonObject("theme").addProperty("navbar_background_color", "#102030"));
            bridge("kgobridge://page/statechange?statusCallback=5&siteConfigAPIState=" + pageHash("SiteConfigAPIHash"));
            // "#102030" read as an opaque colour is 0xff102030: alpha ff is added in front of the
            // red, green and blue bytes.
            waitFor(() -> KurogoSite.getThemeData().mNavbarBackgroundColor == 0xff102030);

            editData(site -> menus(site).getAsJsonObject("user").addProperty("title", "User 3"));
            // A count 2 above the current unread count counts as a change and must refetch the
            // user menu, seen as "User 3".
            bridge("kgobridge://page/statechange?statusCallback=6&unreadMessageCountState=" + (KurogoSite.getUnreadMessageCount() + 2));
            waitFor(() -> "User 3".equals(KurogoSite.getUserMenuData().getTitle()));

            String stateHash = pageHash("StateHash");
            bridge("kgobridge://page/statechange?statusCallback=7&statehash=" + stateHash);
            // The statehash passed in is the one the app now stores.
            assertEquals(stateHash, KurogoSite.getStateHash());
        } finally {
            // Restored before the navigation part so it runs against the original data.
            Files.write(sData, original);
        }

        // navigation/back: from News back to the home page.
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, sRoot + "/news/"));
        // Navigation replaces the web fragment; waits until the new OKGoFragment was opened for
        // the News URL.
        waitFor(() -> mActivity.getWebFragment() instanceof OKGoFragment
                && (sRoot + "/news/").equals(((OKGoFragment) mActivity.getWebFragment()).originalURL));
        // The new fragment has its own WebView and client, so both fields are replaced before
        // bridging again.
        mWebView = (KgouiWebView) mActivity.getWebFragment().mWebView;
        mClient = shadowOf(mWebView).getWebViewClient();
        // Waits for the News page content before reporting it finished.
        waitFor(() -> shadowOf(mWebView).getLastLoadDataWithBaseURL() != null);
        pageFinished();
        bridge("kgobridge://navigation/back?statusCallback=8");
        // Back must return the fragment to the home URL.
        waitFor(() -> (sRoot + "/home/").equals(((OKGoFragment) mActivity.getWebFragment()).originalURL));
    }

    @Test
    public void dialogsAnswerWithTheTappedButton() {
        bridge("kgobridge://dialog/alert?statusCallback=11&title=Hi&message=Sure%3F&cancelButtonTitle=No&otherButtonTitles=Yes");
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The positive button carries the one other title, "Yes"; the answer reports its index as
        // the string "0".
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("kurogo.nativeAPICallback(11, null, {\"button\":\"0\"})", shadowOf(mWebView).getLastEvaluatedJavascript());

        bridge("kgobridge://dialog/alert?statusCallback=12&message=Gone&cancelButtonTitle=Close");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("kurogo.nativeAPICallback(12, null, {\"button\":\"Close\"})", shadowOf(mWebView).getLastEvaluatedJavascript());

        // Several buttons and a message: a SimpleDialog lists them, then Cancel.
        bridge("kgobridge://dialog/action?statusCallback=13&title=Pick&message=Which&otherButtonTitles=A,B");
        // An action dialog with a message is shown as a SimpleDialog fragment, found by its tag.
        SimpleDialog simple = (SimpleDialog) mActivity.getSupportFragmentManager().findFragmentByTag(SimpleDialog.TAG);
        assertNotNull(simple);
        ListView choices = simple.getDialog().findViewById(R.id.dlg_choices);
        // Two other titles, A and B, plus Cancel make 3 entries.
        assertEquals(3, choices.getAdapter().getCount());
        assertEquals("B", choices.getAdapter().getItem(1));
        // Clicks position 1, which is "B"; here the answer gives 1 as a number, unlike the alert's
        // string.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("kurogo.nativeAPICallback(13, null, {\"button\":1})", shadowOf(mWebView).getLastEvaluatedJavascript());

        // _nativeAPI carries a URL-encoded JSON object holding shareTitle and shareURL.
        bridge("kgobridge://dialog/share?statusCallback=14&title=Tell&_nativeAPI="
                + Uri.encode("{\"shareTitle\":\"News\",\"shareURL\":\"" + sRoot + "/news/\"}"));
        // The share is started as a chooser whose title is the call's title, wrapping the send
        // intent.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Tell", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The wrapped ACTION_SEND carries shareTitle as the subject and shareURL as the text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("News", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(sRoot + "/news/", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactAndEventGoThroughThePlatformIntents() {
        // %40 in the query decodes to @, and the extras must come back decoded.
        bridge("kgobridge://people/add?statusCallback=21&firstname=Ann&lastname=Lee&email=ann%40example.org&phone=555");
        Intent insert = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());
        // First and last names are joined with one space into the contact's name.
        assertEquals("Ann Lee", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("ann@example.org", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        assertEquals("555", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // An OK result from the contacts screen gives {"added":true}.
        shadowOf(mActivity).receiveResult(insert, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertEquals("kurogo.nativeAPICallback(21, null, {\"added\":true})", shadowOf(mWebView).getLastEvaluatedJavascript());

        // start and end are in seconds and are multiplied by 1000: 1500000000 becomes
        // 1500000000000 ms, and the end lies 3600 s (one hour) later.
        bridge("kgobridge://calendar/add?statusCallback=22&title=Talk&start=1500000000&end=1500003600&location=Hall&description=About&url=" + Uri.encode(sRoot + "/news/"));
        Intent event = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        // The insert targets the platform's events URI.
        assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
        assertEquals("Talk", event.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1500000000000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(1500003600000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertEquals("Hall", event.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The description and the url are joined by a blank line ("\n\n").
        assertEquals("About\n\n" + sRoot + "/news/", event.getStringExtra(CalendarContract.Events.DESCRIPTION));
        shadowOf(mActivity).receiveResult(event, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertEquals("kurogo.nativeAPICallback(22, null, {\"added\":true})", shadowOf(mWebView).getLastEvaluatedJavascript());
    }

    /** The contacts screen answers while the app shows its splash again (the network came back): no page to tell, no crash. */
    @Test
    public void answerWhileSplashShowsIsDropped() {
        // statusCallback 23 is the id whose answer must never be evaluated below.
        bridge("kgobridge://people/add?statusCallback=23&firstname=Ann&lastname=Lee");
        Intent insert = shadowOf(mActivity).getNextStartedActivity();
        // runHello runs between the call and the contacts screen's answer.
        mActivity.runHello();
        shadowOf(mActivity).receiveResult(insert, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        // Only checks that the answer for 23 was not evaluated; reaching this line shows nothing
        // threw.
        assertNotEquals("kurogo.nativeAPICallback(23, null, {\"added\":true})", shadowOf(mWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void eventTimesThatAreNotWholeSecondsAreLeftOut() {
        // 1500000000.5 is not a whole number of seconds and end is empty, so both times are left
        // out while the title still passes.
        bridge("kgobridge://calendar/add?statusCallback=23&title=Talk&start=1500000000.5&end=");
        Intent event = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        assertEquals("Talk", event.getStringExtra(CalendarContract.Events.TITLE));
        assertTrue(!event.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME) && !event.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));
    }

    @Test
    public void shareWithoutItsParameterSharesNothing() {
        // Without _nativeAPI no chooser or other activity is started.
        bridge("kgobridge://dialog/share?statusCallback=15&title=Tell");
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void geolocationWatchAndUnwatch() {
        // Fine location is granted so the watch is not refused for lack of permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) mActivity.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Location and both providers are switched on so the app can listen for fixes.
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // before holds whatever the watch call evaluated at once; the first fix must replace it.
        String before = bridge("kgobridge://geolocation/watch?statusCallback=31&enableHighAccuracy=true&timeout=60000");
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(42.5);
        here.setLongitude(-71.25);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        // The shadow hands this fix to the registered listeners.
        shadowOf(lm).simulateLocation(here);
        ShadowLooper.idleMainLooper();
        assertNotEquals(before, shadowOf(mWebView).getLastEvaluatedJavascript());
        // Accuracy and time are not part of the answer, only latitude and longitude.
        assertEquals("kurogo.nativeAPICallback(31, null, {\"latitude\":42.5,\"longitude\":-71.25})",
                shadowOf(mWebView).getLastEvaluatedJavascript());

        // unwatch answers at once with null error and result.
        assertEquals("kurogo.nativeAPICallback(32, null, null)", bridge("kgobridge://geolocation/unwatch?statusCallback=32"));
        Location there = new Location(LocationManager.GPS_PROVIDER);
        there.setLatitude(10);
        there.setLongitude(20);
        there.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(there);
        ShadowLooper.idleMainLooper();
        // Still the unwatch answer: the fix after unwatch produced no callback for 31.
        assertEquals("kurogo.nativeAPICallback(32, null, null)", shadowOf(mWebView).getLastEvaluatedJavascript());

        // A recent accurate fix answers a new watch at once.
        assertEquals("kurogo.nativeAPICallback(33, null, {\"latitude\":10,\"longitude\":20})",
                bridge("kgobridge://geolocation/watch?statusCallback=33&enableHighAccuracy=true&timeout=60000"));

        // A watch still waiting for its first fix stops when unwatched.
        for (String provider : lm.getAllProviders()) {
            // Clearing every provider's last known location leaves no fix to answer a new watch
            // with, so it has to wait.
            shadowOf(lm).setLastKnownLocation(provider, null);
        }
        // Watch 35 gets no immediate answer; the unwatch that follows is numbered 34.
        bridge("kgobridge://geolocation/watch?statusCallback=35&enableHighAccuracy=true&timeout=60000");
        assertEquals("kurogo.nativeAPICallback(34, null, null)", bridge("kgobridge://geolocation/unwatch?statusCallback=34"));
        Location later = new Location(LocationManager.GPS_PROVIDER);
        later.setLatitude(1);
        later.setLongitude(2);
        later.setAccuracy(5);
        later.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(later);
        ShadowLooper.idleMainLooper();
        // The fix after unwatch leaves the unwatch answer last, so watch 35 never answered.
        assertEquals("kurogo.nativeAPICallback(34, null, null)", shadowOf(mWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void pluginExistsAnswersCapabilitiesOrNotFound() {
        // A plug-in screen declared as the manifest declares plug-ins: meta-data name and version.
        ActivityInfo info = new ActivityInfo();
        // The package name and class name tie the entry to this app's PluginActivity.
        info.packageName = mActivity.getPackageName();
        info.name = PluginActivity.class.getName();
        info.metaData = new Bundle();
        info.metaData.putString("com.welbemex.PluginName", "Sample");
        // Name and version go in meta-data under the keys the manifest uses for plug-ins.
        info.metaData.putString("com.welbemex.PluginVersion", "1");
        // Adds the entry to the shadow package manager, and loadPlugins then reads it along with
        // the real ones.
        shadowOf(mActivity.getPackageManager()).addOrUpdateActivity(info);
        PluginManager.loadPlugins();

        // An existing plug-in is answered with an empty result object and a null error.
        assertEquals("kurogo.nativeAPICallback(41, null, {})", bridge("kgobridge://plugin_exists/Sample?statusCallback=41"));
        // A missing plug-in gets error code 404, the title "Plugin not found" and an empty
        // message, with a null result.
        assertEquals("kurogo.nativeAPICallback(42, {\"code\":404,\"title\":\"Plugin not found\",\"message\":\"\"}, null)",
                bridge("kgobridge://plugin_exists/NoSuchPlugin?statusCallback=42"));
    }

    @Test
    public void unknownCallsGetTheUnsupportedBridgeError() {
        String url = "kgobridge://teleport/now?statusCallback=51";
        String answer = bridge(url);
        // The error object comes first and holds the app's unsupported-bridge string; the result
        // is null.
        assertTrue(answer, answer.startsWith("kurogo.nativeAPICallback(51, {"));
        assertTrue(answer, answer.contains(mActivity.getString(R.string.error_unsupported_bridge)));
        assertTrue(answer, answer.endsWith(", null)"));

        // The same call intercepted as a subresource request is answered the same way, with an
        // empty body for the WebView.
        assertNotNull(mClient.shouldInterceptRequest(mWebView, request("kgobridge://dialog/nothing?statusCallback=52", "GET")));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(mWebView).getLastEvaluatedJavascript().startsWith("kurogo.nativeAPICallback(52, {"));
    }

    @Test
    public void missingOrNonNumericStatusCallbackIsRefused() {
        String before = shadowOf(mWebView).getLastEvaluatedJavascript();
        // Neither a missing nor a non-numeric statusCallback is accepted: the number parse throws
        // NumberFormatException out of shouldOverrideUrlLoading.
        for (String url : new String[] {"kgobridge://dialog/alert?message=x", "kgobridge://dialog/alert?message=x&statusCallback=abc"}) {
            try {
                mClient.shouldOverrideUrlLoading(mWebView, url);
                fail("accepted " + url);
            } catch (NumberFormatException expected) {
                // WebBridgeHandler needs a numeric statusCallback.
            }
        }
        ShadowLooper.idleMainLooper();
        // The refused calls showed no dialog and evaluated no JavaScript.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(before, shadowOf(mWebView).getLastEvaluatedJavascript());
    }

    /** An external-typed page fetched for the web view keeps its MIME type and charset apart. */
    @Test
    public void externalPageKeepsItsTypeAndCharset() throws Exception {
        byte[] original = Files.readAllBytes(sData);
        try {
            // Settles before changing the file, so earlier requests are answered from the old
            // data.
            StartApp.settle();
            JsonObject data = JsonParser.parseString(new String(original, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject latin = new JsonObject();
            // The Content-Type names both a MIME type and a charset, which the response must split
            // into text/html and ISO-8859-1.
            latin.addProperty("type", "text/html; charset=iso-8859-1");
            latin.addProperty("body", "<html><body>Caf</body></html>");
            // Added under "web", keyed by the path the server serves it at.
            data.getAsJsonObject("web").add("web/latin.html", latin);
            Files.write(sData, data.toString().getBytes(StandardCharsets.UTF_8));
            // _kgourl_type=external marks the request for the client to fetch itself and return a
            // response with its type and charset.
            android.webkit.WebResourceResponse page = mClient.shouldInterceptRequest(mWebView,
                    request(sServer.getUrl() + "web/latin.html?_kgourl_type=external", "GET"));
            assertEquals("text/html", page.getMimeType());
            assertEquals("ISO-8859-1", page.getEncoding());
        } finally {
            Files.write(sData, original);
        }
    }

    @Test
    public void interceptionTellsTheClientAboutFormPostsAndAjax() {
        OKGoFragment fragment = (OKGoFragment) mActivity.getWebFragment();
        // The page's script reaches the app through the JavaScript interface named "interception".
        JavascriptPostIntercept interception = (JavascriptPostIntercept) shadowOf(mWebView).getJavascriptInterface("interception");
        assertNotNull(interception);

        // The page announces a form POST to the search page; the WebView then sends it.
        String action = sRoot + "/home/search";
        // Announces the method, action and JSON fields; _kgourl_navigationparent among the fields
        // sets the fragment's navigation parent.
        interception.formRequest("POST", action, "{\"q\":\"library\",\"_kgourl_navigationparent\":\"" + sRoot + "/news/\"}");
        // The announced POST returns null, so the WebView performs the request itself.
        assertNull(mClient.shouldInterceptRequest(mWebView, request(action, "POST")));
        assertEquals(sRoot + "/news/", fragment.lastNavigationParent);
        // When the page at the action finishes, both lastAccessedURL and lastAccessedAJAXURL
        // become the action.
        mClient.onPageFinished(mWebView, action);
        assertEquals(action, fragment.lastAccessedURL);
        assertEquals(action, fragment.lastAccessedAJAXURL);

        // An announced AJAX GET does not count as a new page.
        interception.ajaxRequest("GET");
        mClient.onPageFinished(mWebView, sRoot + "/news/");
        // After the announced AJAX request a finished page leaves lastAccessedURL at the form's
        // action rather than News.
        assertEquals(action, fragment.lastAccessedURL);
    }
}
