package welbemex.kurogo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.welbemex.qrscanner.QRScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.site.SiteServer;
import welbemex.kurogo.StartApp;
import welbemex.kurogo.activity.ModuleActivity;

/** Under the start's setup, a page and a URL start the QR plug-in and get its scan back. */
@RunWith(RobolectricTestRunner.class)
public class PluginStartTest {

    /** kgobridge://plugin/<Name>: result, cancel, any other code and a result not JSON go to the page's callback. */
    @Test
    public void pageCallStartsPluginAndGetsItsResult() throws Exception {
        // Each test starts its own site server and stops it in finally.
        SiteServer server = StartApp.startSiteServer();
        try {
            ModuleActivity activity = home();
            WebView webView = activity.getWebFragment().mWebView;

            ShadowActivity.IntentForResult started = open(activity, "kgobridge://plugin/QRScanner?statusCallback=7");
            // A plug-in started from the bridge uses request code 999; one started from a URL uses
            // 45, as the second test checks.
            assertEquals(999, started.requestCode);
            returnScan(activity, started, "Room 101");
            // The callback gets the statusCallback number, a null error and the result as JSON,
            // with the scanned text under "data".
            assertEquals("kurogo.nativeAPICallback(7, null, {\"data\":\"Room 101\"})", shadowOf(webView).getLastEvaluatedJavascript());

            started = open(activity, "kgobridge://plugin/QRScanner?statusCallback=8");
            returnScan(activity, started, null);
            // A cancelled scan gives null for both the error and the result.
            assertEquals("kurogo.nativeAPICallback(8, null, null)", shadowOf(webView).getLastEvaluatedJavascript());

            started = open(activity, "kgobridge://plugin/QRScanner?statusCallback=9");
            // 500 is neither RESULT_OK nor RESULT_CANCELED, and it comes back as the error
            // object's code.
            shadowOf(activity).receiveResult(started.intent, 500, new Intent());
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("kurogo.nativeAPICallback(9, {\"code\":500,"));

            // A result that is not JSON is reported to the page as an error, not dropped.
            started = open(activity, "kgobridge://plugin/QRScanner?statusCallback=10");
            // The result extra holds plain text rather than JSON, so parsing it fails and an error
            // is expected.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("webbridge.plugin.result_data", "Room 101"));
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().startsWith("kurogo.nativeAPICallback(10, {\"code\":"));
        } finally {
            // Settles before the server stops, so whatever the test started ends while the server
            // still answers.
            StartApp.settle();
            server.stop();
        }
    }

    /** _kgourl_nativeplugin: the plug-in starts with the URL's parameters; result 111 navigates. */
    @Test
    public void urlStartsPluginAndNavigatesToItsResult() throws Exception {
        SiteServer server = StartApp.startSiteServer();
        try {
            ModuleActivity activity = home();

            ShadowActivity.IntentForResult started = open(activity,
                    server.getUrl() + "main/home/?_kgourl_nativeplugin=" + Uri.encode("QRScanner?room=101&floor=1"));
            assertEquals(45, started.requestCode);
            // Each parameter of the nested query becomes a string extra on the plug-in's intent.
            assertEquals("101", started.intent.getStringExtra("room"));
            assertEquals("1", started.intent.getStringExtra("floor"));
            // The scanned text is a site URL, which the app is expected to navigate to.
            returnScan(activity, started, server.getUrl() + "main/news/");
            // Polls up to 100 times at 50 ms; a timeout ends the loop quietly and the next
            // assertion reports it.
            for (int i = 0; i < 100 && !StartApp.page(activity).startsWith(server.getUrl() + "main/news/"); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(StartApp.page(activity).contains("<h1>News</h1>"));
        } finally {
            StartApp.settle();
            server.stop();
        }
    }

    private static ModuleActivity home() throws Exception {
        // Waits until the web fragment exists and its page content is available.
        return StartApp.launch(a -> a.getWebFragment() != null && StartApp.page(a) != null);
    }

    /** Follows a link on the page, as a tap does; returns what it started for result. */
    private static ShadowActivity.IntentForResult open(ModuleActivity activity, String url) {
        WebView webView = activity.getWebFragment().mWebView;
        // true means the client handled the URL itself instead of letting the WebView load it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        ShadowLooper.idleMainLooper();
        // Takes the activity started for result; if nothing was started it is null and the next
        // line throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QRScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /** Runs the started plug-in, hands it the scanned text (null: cancel) and returns its result. */
    private static void returnScan(ModuleActivity activity, ShadowActivity.IntentForResult started, String text) {
        // setup runs the plug-in's create, during which it starts its scanner for result; that
        // request is read next.
        QRScannerActivity plugin = Robolectric.buildActivity(QRScannerActivity.class, started.intent).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(plugin).getNextStartedActivityForResult();
        Intent scan = new Intent();
        if (text != null) {
            scan.putExtra("SCAN_RESULT", text);
        }
        // A null text stands for the user cancelling the scan.
        shadowOf(plugin).receiveResult(capture.intent, text != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, scan);
        ShadowLooper.idleMainLooper();
        // The plug-in must finish itself once the scan answer arrives.
        assertTrue(plugin.isFinishing());
        // The finished plug-in's result code and intent are handed to the module activity by hand,
        // as the caller's onActivityResult would receive them.
        shadowOf(activity).receiveResult(started.intent, shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
