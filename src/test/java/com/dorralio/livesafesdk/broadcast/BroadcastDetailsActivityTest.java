/*
 * Tests the broadcast details screen on three event ids in one session. Event 502 loads a
 * broadcast whose text ends in a tip-type marker, event 500 is a check-in broadcast that forwards
 * to the check-in screen, and event 999 fails to load. The tip-type names come from the types the
 * session loaded in SessionRun.
 */
package com.dorralio.livesafesdk.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.SessionRun;
import com.dorralio.livesafesdk.tip.ReportTipActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BroadcastDetailsActivityTest {
    @Rule
    public final SessionRun run = new SessionRun();

    private BroadcastDetailsActivity open(int eventId) {
        return Robolectric.buildActivity(BroadcastDetailsActivity.class,
                BroadcastDetailsActivity.createIntent(run.app, eventId)).setup().get();
    }

    /**
     * A broadcast shows with its "[[1,2]]" marker as two tip-type shortcuts that open the report
     * screen; a check-in broadcast goes on to check-in; a failed load offers retry and dismiss.
     */
    @Test
    public void showsBroadcastShortcutsAndCheckIn() throws Exception {
        // The sender text stays empty until the load finishes, so its length is what the test
        // waits on.
        BroadcastDetailsActivity activity = open(502);
        TextView sender = activity.findViewById(R.id.senderTextView);
        SdkRun.waitFor(() -> sender.getText().length() > 0);
        assertEquals("Northside Campus", sender.getText().toString());
        // The marker is cut from the details text, leaving the trailing space. Its two ids become
        // shortcuts one and two, named by their tip types, and the third shortcut is hidden.
        assertEquals("Smoke seen near the library. Tell us what you see: ",
                ((TextView) activity.findViewById(R.id.detailsTextView)).getText().toString());
        RfiLiteView shortcuts = activity.findViewById(R.id.rfi_lite);
        assertEquals("Suspicious Activity", shortcuts.one.text.getText().toString());
        assertEquals("Harassment", shortcuts.two.text.getText().toString());
        assertEquals(View.GONE, shortcuts.three.getVisibility());
        // The click goes to the shortcut's inner container; the started intent is then read from
        // the activity's shadow.
        shortcuts.two.findViewById(R.id.container).performClick();
        Intent report = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReportTipActivity.class.getName(), report.getComponent().getClassName());

        BroadcastDetailsActivity checkIn = open(500);
        // The check-in broadcast finishes this screen after starting the check-in screen, passing
        // the event id on as broadcastEventId.
        SdkRun.waitFor(checkIn::isFinishing);
        Intent next = shadowOf(checkIn).getNextStartedActivity();
        assertEquals(BroadcastCheckInActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(500, next.getIntExtra("broadcastEventId", -1));

        // The failed load shows an AlertDialog whose positive button carries the retry text. Its
        // negative button dismisses it, and the looper is idled so the dismissal takes effect
        // before isShowing is checked.
        open(999);
        SdkRun.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(run.app.getString(R.string.error_contacting_server_retry), error.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(error.isShowing());
    }
}
