package welbemex.kurogo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/*
 * Opened when a user hits a notification.
 * Sends the notification URL on to the ModuleActivity.
 */

public class NotificationActivity extends AppCompatActivity {
    
    /**
     * Also used as the extra key for the notification URL passed on to ModuleActivity.
     */
    public static final String TAG = NotificationActivity.class.getSimpleName();

    @Override
    public void onResume() {

        super.onResume();
        Intent moduleActivity;
        Bundle extras = getIntent().getExtras();
        String notificationUrl = null;

        if (extras != null) {
            // A missing url gives "", which is treated the same as no URL and opens ModuleActivity
            // plainly.
            notificationUrl = extras.getString("url", "");
        }

        if (extras != null && notificationUrl != null && !notificationUrl.isEmpty()) {
            moduleActivity = ModuleActivity.newInstance(this, notificationUrl);
            moduleActivity.putExtra(TAG, notificationUrl);

            // let module activity know we launched because of a notification
            moduleActivity.putExtra("STATE", "STATE_NOTIFICATION_RECEIVED");
            startActivity(moduleActivity);
        } else {
            moduleActivity = new Intent(this, ModuleActivity.class);
            Log.w(TAG, "notification activity did not send url to open");
            startActivity(moduleActivity);
        }
        // Finishes at once, so this trampoline never stays on the back stack.
        finish();

    }
}
