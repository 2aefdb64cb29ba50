/*
 * Checks how KurogoFirebaseListenerService turns incoming Firebase messages into notifications
 * under Robolectric. The static deliver helper builds a RemoteMessage from a Bundle of alternating
 * keys and values and runs onMessageReceived on its own thread. It joins that thread before
 * returning, so each assertion sees finished work. The first test counts what the shadow
 * NotificationManager holds as messages arrive; the second starts from a token already stored in
 * the global preferences rather than calling onNewToken. PluginForwardingTest reuses deliver.
 */
package welbemex.kurogo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import welbemex.kurogo.application.AppConfig;
import welbemex.kurogo.application.KurogoApplication;

@RunWith(RobolectricTestRunner.class)
public class MessageNotificationTest {

    /** Hands a message to the service on a worker thread, as FCM does. */
    static void deliver(KurogoFirebaseListenerService service, String from, String... pairs) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        // pairs alternates key then value, stepping by two; an odd count would make pairs[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        // join blocks until onMessageReceived has returned, so callers read the notification
        // manager only after delivery; an exception thrown inside the worker is not rethrown by
        // join.
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(bundle)));
        worker.start();
        worker.join();
    }

    /**
     * Messages from the sender with source modo-communicate become notifications (big text, or big
     * picture with image_url); from the fourth one on, the group summary (id 1) is added.
     */
    @Test
    public void messagesBecomeNotificationsWithSummary() throws Exception {
        KurogoFirebaseListenerService service = Robolectric.setupService(KurogoFirebaseListenerService.class);
        // Gives the service a token first, as after a fresh registration;
        // keptTokenMessageGetsChannel covers the start without this call.
        service.onNewToken("token-1");
        ShadowNotificationManager manager = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE));
        // Only messages whose "from" equals this sender id and whose source is modo-communicate
        // are expected to become notifications.
        String sender = KurogoApplication.gcmSenderId();

        deliver(service, sender, "source", "modo-communicate", "id", "11", "title", "Snow day", "body", "Campus closed");
        // The notification is posted under the message's id field, here 11, and read back by that
        // number.
        Notification text = manager.getNotification(11);
        assertNotNull(text);
        assertEquals("Snow day", text.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Campus closed", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(KurogoApplication.kurogoURL(), text.getChannelId());
        assertEquals("1", text.getGroup());

        // A file: URI to a drawable in the source tree, so image_url loads from disk; the relative
        // path resolves against the directory the tests run in.
        String image = new File("src/main/res/drawable/notification_icon.png").getAbsoluteFile().toURI().toString();
        deliver(service, sender, "source", "modo-communicate", "id", "12", "title", "Game", "body", "Tonight", "image_url", image);
        Notification picture = manager.getNotification(12);
        assertEquals("Game", picture.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(picture.extras.get(Notification.EXTRA_PICTURE));

        // Not from the sender, or another source: no notification.
        deliver(service, "someone-else", "source", "modo-communicate", "id", "13", "title", "x");
        deliver(service, sender, "source", "other", "id", "14", "title", "x");
        // Only ids 11 and 12 are posted; 13 and 14 added nothing.
        assertEquals(2, manager.size());

        deliver(service, sender, "source", "modo-communicate", "id", "15", "title", "Third", "body", "c");
        // Three message notifications (11, 12, 15) are shown, and that is still too few for the
        // summary.
        assertNull(manager.getNotification(1));
        deliver(service, sender, "source", "modo-communicate", "id", "16", "title", "Fourth", "body", "d");
        Notification summary = manager.getNotification(1);
        assertNotNull(summary);
        assertTrue((summary.flags & Notification.FLAG_GROUP_SUMMARY) != 0);
        assertEquals("1", summary.getGroup());
        // Four message notifications (11, 12, 15, 16) plus the summary with id 1 make 5.
        assertEquals(5, manager.size());
    }

    /** A token kept from an earlier start (no onNewToken in this one): the first message still gets its channel. */
    @Test
    public void keptTokenMessageGetsChannel() throws Exception {
        // Stores the token directly, as an earlier run would have left it, so the channel cannot
        // come from an onNewToken call in this test.
        AppConfig.setGlobalPreference("notifications.gcm.token", "token-1");
        KurogoFirebaseListenerService service = Robolectric.setupService(KurogoFirebaseListenerService.class);
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        deliver(service, KurogoApplication.gcmSenderId(), "source", "modo-communicate", "id", "21", "title", "Snow day", "body", "Campus closed");
        assertEquals(KurogoApplication.kurogoURL(), shadowOf(manager).getNotification(21).getChannelId());
        assertNotNull(manager.getNotificationChannel(KurogoApplication.kurogoURL()));
        // Starting the service and delivering a message leave the kept token as it was.
        assertEquals("token-1", AppConfig.getGlobalPreference("notifications.gcm.token"));
    }
}
