/*
 * Robolectric tests for the QR scanner activity in its two modes, chosen by whether the starting
 * intent carries the webbridge.plugin.did_invoke extra. Each case starts a fresh activity with
 * start. scan then answers the capture request the activity made with a made-up result and runs
 * the main looper so the result handling completes. In bridge mode the text comes back as a JSON
 * result, or a cancel shows a toast. In navigation mode the text becomes a URL result, an
 * ACTION_VIEW launch or a dialog whose neutral button starts a new scan.
 */
package com.welbemex.qrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.journeyapps.barcodescanner.CaptureActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {

    /** Started from a page: the scanned text goes back as {"data":…}; a cancel shows its toast. */
    @Test
    public void bridgeModeReturnsScannedText() throws Exception {
        QRScannerActivity activity = start(true);
        scan(activity, "Room 101, Main Hall");
        // The scanned text comes back under RESULT_OK, wrapped in a JSON object under the key data
        // inside the result_data extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Room 101, Main Hall", new JSONObject(shadowOf(activity).getResultIntent()
                .getStringExtra("webbridge.plugin.result_data")).getString("data"));
        assertTrue(activity.isFinishing());

        // A new activity is started for the cancel case because the first one has already
        // finished.
        activity = start(true);
        // A null text makes scan answer RESULT_CANCELED with an intent carrying no scan extras.
        scan(activity, null);
        assertEquals("Cancel", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    /**
     * Started from a URL: a web code navigates with its browser type mapped, another scheme opens
     * with ACTION_VIEW, plain text shows the "QR Code" dialog whose OK scans again.
     */
    @Test
    public void navigationModeOpensScannedCode() throws Exception {
        QRScannerActivity activity = start(false);
        scan(activity, "http://localhost:8089/main/news/?id=7&browserType=appScreen");
        // An http link finishes with result code 111 and the rewritten URL in the url extra
        // instead of being opened.
        assertEquals(111, shadowOf(activity).getResultCode());
        Uri url = Uri.parse(shadowOf(activity).getResultIntent().getStringExtra("url"));
        assertEquals("/main/news/", url.getPath());
        assertEquals("7", url.getQueryParameter("id"));
        // browserType=appScreen is dropped and replaced by _kgourl_nativebrowser=internal_page,
        // while the path and other query parameters such as id stay as scanned.
        assertEquals("internal_page", url.getQueryParameter("_kgourl_nativebrowser"));
        assertEquals(null, url.getQueryParameter("browserType"));
        assertTrue(activity.isFinishing());

        activity = start(false);
        // A non-web scheme is not returned as a result; it is launched through ACTION_VIEW with
        // the scanned text as data, and the activity finishes.
        scan(activity, "tel:5550100");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("tel:5550100"), view.getData());
        assertTrue(activity.isFinishing());

        activity = start(false);
        scan(activity, "Locker 42");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("QR Code", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Locker 42", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Plain text keeps the activity open behind the dialog instead of finishing it.
        assertFalse(activity.isFinishing());
        // The neutral button dismisses the dialog and asks for a new capture; idling the looper
        // lets the dismissal finish before isShowing is checked, and scan then finds the new
        // capture request.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        scan(activity, "Locker 43");
        assertEquals("Locker 43", ((TextView) ((AlertDialog) ShadowDialog.getLatestDialog())
                .findViewById(android.R.id.message)).getText().toString());
    }

    private static QRScannerActivity start(boolean fromPage) {
        Intent intent = new Intent();
        if (fromPage) {
            // The did_invoke extra is the only difference between the two modes; without it the
            // activity runs in navigation mode.
            intent.putExtra("webbridge.plugin.did_invoke", true);
        }
        return Robolectric.buildActivity(QRScannerActivity.class, intent).setup().get();
    }

    /** Answers the scan the activity asked for, as the capture screen does; null text cancels. */
    private static void scan(QRScannerActivity activity, String text) {
        ShadowActivity shadow = shadowOf(activity);
        // getNextStartedActivityForResult consumes the request, so each call to scan must follow
        // exactly one capture request from the activity.
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), capture.intent.getComponent().getClassName());
        // The capture intent must resolve through the package manager, so CaptureActivity has to
        // be declared where Robolectric can find it.
        assertNotNull(activity.getPackageManager().resolveActivity(capture.intent, 0));
        Intent result = new Intent();
        if (text != null) {
            result.putExtra("SCAN_RESULT", text);
            result.putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        }
        // The result is sent for the same intent the activity started, so it is routed to that
        // request's code.
        shadow.receiveResult(capture.intent, text != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        ShadowLooper.idleMainLooper();
    }
}
