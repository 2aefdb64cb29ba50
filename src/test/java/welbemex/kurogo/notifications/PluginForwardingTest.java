/*
 * Checks that messages the service does not show as notifications are passed on as local
 * broadcasts. A receiver is registered on LocalBroadcastManager for two actions, the configured
 * sender id and "plugin-sender". Three messages then go through MessageNotificationTest.deliver,
 * and the main looper is idled so the queued broadcasts reach the receiver. The collected intents
 * are checked in delivery order, and the notification manager must stay empty.
 */
package welbemex.kurogo.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welbemex.kurogo.application.KurogoApplication;

@RunWith(RobolectricTestRunner.class)
public class PluginForwardingTest {

    /**
     * A message that is not a modo-communicate message from the sender is re-sent as a local
     * broadcast whose action is its sender, with its data as JSON under "default".
     */
    @Test
    public void otherMessagesAreBroadcastLocally() throws Exception {
        KurogoFirebaseListenerService service = Robolectric.setupService(KurogoFirebaseListenerService.class);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Gives the application a current activity; the receivers below are registered on that
        // same activity's LocalBroadcastManager.
        KurogoApplication.getApplication().sCurrentActivity = activity;
        final List<Intent> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.registerReceiver(receiver, new IntentFilter(KurogoApplication.gcmSenderId()));
        broadcasts.registerReceiver(receiver, new IntentFilter("plugin-sender"));

        // From the sender but with another source: forwarded, not shown.
        MessageNotificationTest.deliver(service, KurogoApplication.gcmSenderId(), "source", "zensarix", "title", "Tip", "id", "7");
        // Right source but another sender: also forwarded, under the action "plugin-sender".
        MessageNotificationTest.deliver(service, "plugin-sender", "source", "modo-communicate", "title", "Hi");
        MessageNotificationTest.deliver(service, "plugin-sender", "body", "no source");
        // LocalBroadcastManager hands broadcasts sent from another thread to receivers through the
        // main looper, so it is idled before counting.
        shadowOf(Looper.getMainLooper()).idle();

        // All three messages arrive, in the order they were delivered.
        assertEquals(3, received.size());
        assertEquals(KurogoApplication.gcmSenderId(), received.get(0).getAction());
        JSONObject data = new JSONObject(received.get(0).getStringExtra("default"));
        assertEquals("zensarix", data.getString("source"));
        assertEquals("Tip", data.getString("title"));
        assertEquals("7", data.getString("id"));
        assertEquals("plugin-sender", received.get(1).getAction());
        assertEquals("Hi", new JSONObject(received.get(1).getStringExtra("default")).getString("title"));
        // Without "source" the data is not handed on.
        assertNull(received.get(2).getStringExtra("default"));
        // None of the three produced a notification.
        assertEquals(0, shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }
}
