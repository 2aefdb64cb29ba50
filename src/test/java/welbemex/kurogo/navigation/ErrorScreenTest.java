/*
 * Robolectric tests of how the app shows site errors. Each test starts a SiteServer from the JSON
 * stub and points the current app at its "closed" path, so the launch ends once a dialog shows;
 * Nav.stop runs after each test. The first test then sends a KurogoConnectionError, builds the
 * ErrorActivity from the started intent, and follows its reset link. The second test presses Retry
 * and waits for a new dialog with the same message.
 */
package welbemex.kurogo.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.site.SiteServer;
import welbemex.kurogo.R;
import welbemex.kurogo.StartApp;
import welbemex.kurogo.activity.ErrorActivity;
import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.error.KurogoConnectionError;
import welbemex.kurogo.kgourl.KGOURL;
import welbemex.kurogo.site.KurogoSite;

/** Job 6: site errors reach the retry dialog or the error screen; the error screen resets the server. */
@RunWith(RobolectricTestRunner.class)
public class ErrorScreenTest {

    @After
    public void stop() {
        Nav.stop();
    }

    @Test
    public void siteErrorsShowRetryDialogOrErrorScreen() throws Exception {
        Nav.server = new SiteServer(0, "stubs/standin/site/site.json");
        Nav.server.start();
        KurogoSite.updateCurrentAppWithKGOURL(KGOURL.forString(Nav.server.getUrl() + "closed"));
        ModuleActivity a = StartApp.launch(x -> ShadowDialog.getLatestDialog() != null);

        // The site's own error, with retry.
        Dialog retry = null;
        // Several dialogs may have shown; the loop keeps the last one with the closed-site
        // message, and if none matches, retry stays null and the next line fails.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if ("This site is closed for the season.".equals(
                    ((TextView) d.findViewById(android.R.id.message)).getText().toString())) {
                retry = d;
            }
        }
        assertTrue(retry.isShowing());
        // The positive button carries the app's retry label.
        assertEquals(a.getString(R.string.common_retry),
                ((AlertDialog) retry).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // An error with a template of its own opens the error screen.
        KurogoSite.sendSiteError(new KurogoConnectionError(114, "No connection", "The site can't be reached."));
        // This error starts an activity instead of showing a dialog, so the started intent is read
        // from the shadow.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the ErrorActivity is built by hand from
        // that intent.
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        assertEquals("No connection", ((TextView) error.findViewById(R.id.errorActivityTitleText)).getText().toString());
        WebView page = error.findViewById(R.id.errorActivityDescriptionWebView);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("The site can't be reached."));

        // Its kgonative://resetserver link goes back to the configured server.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "kgonative://resetserver"));
        // After the reset, the site's base URL equals the one the application is configured with.
        assertEquals(KurogoApplication.kurogoURL(), KurogoSite.getBaseUrl());
    }

    /** Retry on the site's error, the splash never paused: hello goes again and the site's answer shows again. */
    @Test
    public void retryResendsHello() throws Exception {
        Nav.server = new SiteServer(0, "stubs/standin/site/site.json");
        Nav.server.start();
        KurogoSite.updateCurrentAppWithKGOURL(KGOURL.forString(Nav.server.getUrl() + "closed"));
        StartApp.launch(x -> closedDialog() != null);
        Dialog first = closedDialog();

        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The identity check requires a new dialog, not the first one still showing.
        assertTrue(StartApp.waitFor(() -> closedDialog() != null && closedDialog() != first));
    }

    /** The last shown dialog with the closed site's message that still shows, or null. */
    private static Dialog closedDialog() {
        // Dialogs with no message view, or that are no longer showing, are passed over; the loop
        // keeps the last match.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (d.isShowing() && message != null && "This site is closed for the season.".equals(message.getText().toString())) {
                found = d;
            }
        }
        return found;
    }
}
