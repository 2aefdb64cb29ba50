/*
 * Tests how pushes arriving through the shell app's Firebase messaging service are dispatched.
 * start launches ModuleActivity, finds the ZensaRixService intent among the started services,
 * binds it, and waits for sInitialized before creating the messaging service. push builds a
 * RemoteMessage bundle from key-value pairs, hands it to that service and idles the looper so
 * dispatch completes. Results are read from the NotificationManager shadow, with each notification
 * looked up by an id taken from the push.
 */
package com.dorralio.livesafesdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.SdkRun;
import com.dorralio.livesafesdk.SessionRun;
import com.dorralio.livesafesdk.broadcast.BroadcastDetailsActivity;
import com.dorralio.livesafesdk.chat.ChatActivity;
import com.dorralio.livesafesdk.tip.Tip;
import com.google.firebase.messaging.RemoteMessage;
import com.welbemex.zensarix.ZensaRixService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import welbemex.kurogo.activity.ModuleActivity;
import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.notifications.KurogoFirebaseListenerService;

@RunWith(RobolectricTestRunner.class)
public class PushDispatchTest {
    @Rule
    public final SessionRun run = new SessionRun();
    private KurogoFirebaseListenerService fcm;
    private ShadowNotificationManager notifications;

    /** The app as started: its ZensaRix plug-in service bound and in session, as in ZensaRixServiceTest. */
    @Before
    public void start() throws Exception {
        shadowOf(run.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(ModuleActivity.class).setup();
        // Reset after the activity starts, so the wait below ends only once the bound service sets
        // the flag.
        ZensaRixService.sInitialized = false;
        Intent bound = shadowOf(run.app).getNextStartedService();
        // Skips other started services until the ZensaRix one; if none was started, the null from
        // getNextStartedService ends this loop with a NullPointerException.
        while (!bound.getComponent().getClassName().equals(ZensaRixService.class.getName())) {
            bound = shadowOf(run.app).getNextStartedService();
        }
        Robolectric.buildService(ZensaRixService.class, bound).create().bind();
        SdkRun.waitFor(() -> ZensaRixService.sInitialized);
        // Created only after initialisation, so the pushes it receives reach a service in session.
        fcm = Robolectric.buildService(KurogoFirebaseListenerService.class).create().get();
        notifications = shadowOf((NotificationManager) run.app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void stop() throws Exception {
        // The service's push receiver stays registered with the process-wide LocalBroadcastManager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Hands FCM's message to the shell's messaging service. */
    private void push(String... pairs) {
        Bundle bundle = new Bundle();
        // Each message gets the shell's sender id and the zensarix source; the pairs then add keys
        // or replace these.
        bundle.putString("from", KurogoApplication.gcmSenderId());
        bundle.putString("source", "zensarix");
        // Pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        fcm.onMessageReceived(new RemoteMessage(bundle));
        ShadowLooper.idleMainLooper();
    }

    private static Intent opens(Notification n) {
        // The shadow exposes the intent that the notification's PendingIntent starts.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * A broadcast becomes a notification opening its details; a chat goes to the open chat of its
     * tip, else to a notification; a message for another app is dropped.
     */
    @Test
    public void dispatchesByNewsType() throws Exception {
        // A broadcast push (type 120) with the marker [[1]] is posted as notification 500 on the
        // primary channel. It shows the text without the marker and opens the details of event
        // 500.
        push("newstypeid", "120", "broadcastid", "500", "eventid", "500", "senderusername", "Northside Campus",
                "message", "Power outage. [[1]]");
        Notification broadcast = notifications.getNotification(500);
        assertEquals(NotificationChannel.getPRIMARY_CHANNEL(), broadcast.getChannelId());
        assertEquals("Power outage. ", shadowOf(broadcast).getContentText().toString());
        assertEquals(BroadcastDetailsActivity.class.getName(), opens(broadcast).getComponent().getClassName());
        assertEquals(500, opens(broadcast).getIntExtra("broadcastEventId", -1));

        // A new tip opened in the chat screen, whose only row is its details.
        int tipId = run.tip(2, "followed home");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatActivity.createIntent(run.app, new Tip.Builder().setId(tipId).tip)).setup().get();
        RecyclerView list = chat.findViewById(R.id.chat_message_historyList);
        SdkRun.waitFor(() -> list.getAdapter().getItemCount() == 1);
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        // A chat push (type 100) for the open tip becomes a second row in that chat, and no
        // notification is posted under its chat id 71.
        push("newstypeid", "100", "eventchatid", "71", "eventid", String.valueOf(tipId), "etid", "2",
                "message", "On our way", "userid", "999", "edatecreated", now);
        SdkRun.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertNull(notifications.getNotification(71));
        // The same kind of push for tip 4242, which no chat screen shows, becomes notification 72,
        // opening ChatActivity with a tip of that id.
        push("newstypeid", "100", "eventchatid", "72", "eventid", "4242", "etid", "2",
                "message", "About your other report", "senderusername", "Officer", "userid", "999", "edatecreated", now);
        Notification other = notifications.getNotification(72);
        assertEquals(ChatActivity.class.getName(), opens(other).getComponent().getClassName());
        assertEquals(4242, ((Tip) opens(other).getParcelableExtra("tip")).id);

        // A targetPackage naming another app drops the push, so the count stays the same. At least
        // two earlier notifications exist, which makes the unchanged count meaningful.
        int shown = notifications.size();
        push("targetPackage", "com.example.other", "newstypeid", "120", "broadcastid", "501", "eventid", "501",
                "message", "Drill");
        assertEquals(shown, notifications.size());
        assertTrue(shown >= 2);
    }

    /** A broadcast whose text has "]]" before its tip-type marker shows that text, the marker taken out. */
    @Test
    public void closingMarkerBeforeTipTypesStaysInText() {
        // Only the [[1,2]] marker is cut, so the earlier stray "]]" stays in the shown text.
        push("newstypeid", "120", "broadcastid", "502", "eventid", "502", "senderusername", "Northside Campus",
                "message", "Library closed ]] tell us what you see: [[1,2]]");
        assertEquals("Library closed ]] tell us what you see: ",
                shadowOf(notifications.getNotification(502)).getContentText().toString());
    }

    /** Two published reports with the same chat id: the one notification shown opens the newer report. */
    @Test
    public void publishedReportOpensTheNewest() {
        // Two published-report pushes (type 110) share chat id 80, so the second replaces the
        // first notification and opens ChatActivity on report 602, the newer one.
        push("newstypeid", "110", "reportid", "601", "eventchatid", "80", "message", "Your report was published");
        push("newstypeid", "110", "reportid", "602", "eventchatid", "80", "message", "Your report was published");
        Notification published = notifications.getNotification(80);
        assertEquals(ChatActivity.class.getName(), opens(published).getComponent().getClassName());
        assertEquals(602, ((Tip) opens(published).getParcelableExtra("tip")).id);
    }
}
