/*
 * Robolectric tests for the tip history screen and the local tip table, run under a SessionRun
 * rule that supplies the application and seeds tips with run.tip. The first test seeds two tips
 * and waits for the list and the table to fill. It then clicks each row and checks which activity
 * was started and with which extra. The second test runs a failing bulkReplace and then an insert,
 * each on its own thread with a ten-second bounded get, so a table left blocked by the failure
 * would surface as a timeout rather than a hang.
 */
package com.dorralio.livesafesdk.tip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.SessionRun;
import com.dorralio.livesafesdk.broadcast.BroadcastDetailsActivity;
import com.dorralio.livesafesdk.chat.ChatActivity;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TipHistoryActivityTest {
    @Rule
    public final SessionRun run = new SessionRun();

    /**
     * The server's tips show and are kept locally with their dates; a check-in tip opens its
     * broadcast, another tip its chat.
     */
    @Test
    public void listsServerTipsAndOpensThem() throws Exception {
        int harassment = run.tip(2, "followed home");
        int checkIn = run.tip(1004, "checked in");
        TipHistoryActivity activity = Robolectric.buildActivity(TipHistoryActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvTips);
        // The adapter may fill after setup returns, so the test polls until both tips are bound
        // before laying out the view.
        SdkRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Robolectric does not lay out views on its own; measuring and laying out within 480 by
        // 800 creates the child rows that getChildAt reads below.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        SdkRun.waitFor(() -> TipTable.getInstance().getAll().size() == 2);
        List<Tip> stored = TipTable.getInstance().getAll();
        // Only the calendar day is compared, formatted with the same pattern on both sides, so the
        // stored creation date just has to fall on the day the test runs.
        String today = new SimpleDateFormat("MM/dd/yyyy").format(new Date());
        assertEquals(today, new SimpleDateFormat("MM/dd/yyyy").format(stored.get(0).getDateCreated()));

        // Row order is not assumed: each row is identified by its displayed type name, and the
        // started intent is checked against the branch that name selects.
        for (int i = 0; i < 2; i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tvTypeName);
            list.getChildAt(i).performClick();
            // getNextStartedActivity consumes the intent, so each click's intent is read before
            // the next click.
            Intent opened = shadowOf(activity).getNextStartedActivity();
            if (name.getText().toString().equals("Check In")) {
                assertEquals(BroadcastDetailsActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals(checkIn, opened.getIntExtra("broadcastEventId", -1));
            } else {
                assertEquals("Harassment", name.getText().toString());
                assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
                assertEquals(harassment, ((Tip) opened.getParcelableExtra("tip")).id);
            }
        }
    }

    /**
     * A server list that fails to store (an entry read as null) leaves the table free: a tip
     * stored next, from another thread, goes in.
     */
    @Test
    public void failedReplaceLeavesTableFree() throws Exception {
        TipTable table = TipTable.init(run.app);
        // A list holding a single null entry makes bulkReplace return false; running it on another
        // thread with a bounded get keeps a hang from blocking the test forever.
        FutureTask<Boolean> replace = new FutureTask<>(() -> table.bulkReplace(Collections.singletonList(null)));
        new Thread(replace).start();
        assertFalse(replace.get(10, TimeUnit.SECONDS));

        // A positive row id from insert, on yet another thread, shows the failed replace did not
        // leave the table unusable for other threads.
        FutureTask<Long> insert = new FutureTask<>(() -> table.insert(new Tip.Builder().setDescription("dog loose").tip));
        new Thread(insert).start();
        assertTrue(insert.get(10, TimeUnit.SECONDS) > 0);
    }
}
