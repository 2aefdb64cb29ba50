package com.welbemex.zensarix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorralio.livesafesdk.auth.ZensaRixAuth;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.featuretoggle.FeatureToggle;
import com.dorralio.livesafesdk.push.ZensaRixPushReceiver;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import welbemex.kurogo.application.KurogoApplication;
import welbemex.kurogo.plugin.ServicePluginBinder;

/**
 * ZensaRixService is a relatively simple service that ensures the ZensaRix SDK is created and its
 * session started, and passes ZensaRix push messages on to the SDK.
 */
public class ZensaRixService extends Service {

    public static final String TAG = "ZensaRixService";

    // Boolean to know if session is running and for broadcast receiver to check
    public static boolean sInitialized;

    private boolean mGoogleApiClientConnected = false;
    private boolean mLocationListenActive = false;
    private BroadcastReceiver mPushReceiver;

    /********************** Lifecycle Methods **********************/

    @Override
    public void onCreate() {
        super.onCreate();

        final KurogoApplication application =
                (KurogoApplication) getApplication();
        String accessKey = application.getValueFromMetadata("accessKey").trim();
        String secretKey = application.getValueFromMetadata("secretKey").trim();

        // The receiver is registered on every onCreate and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mPushReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // This throws if the broadcast has no extras or the payload is not a JSON
                        // object with a source field.
                        String message = intent.getExtras().getString("default");
                        JsonObject msgObj = new JsonParser().parse(new StringReader(message)).getAsJsonObject();
                        String messageSource = msgObj.get("source").getAsString();

                        // Only payloads whose source is zensarix are passed on, wrapped in a map
                        // under the same default key.
                        if (messageSource.equals("zensarix")) {
                            Map<String, String> data = new HashMap<>();
                            data.put("default", message);
                            ZensaRixPushReceiver.handleMessage(getApplicationContext(), data);
                        }
                    }
                }, new IntentFilter(KurogoApplication.gcmSenderId()));

        // Ensure ZensaRix SDK is set up
        // (FeatureToggle keeps the organisation's toggles in the store the app gives it)
        FeatureToggle.INSTANCE.setFeatureTogglePrefs(getSharedPreferences("featureToggles", MODE_PRIVATE));
        ZensaRixSDK.create(this, new ZensaRixAuth(accessKey, secretKey));

        // The application check always passes, because the cast value has already been
        // dereferenced above.
        if (application != null && application.sFirebaseApp != null) {
            FirebaseInstanceId firebaseInst =
                    FirebaseInstanceId.getInstance(application.sFirebaseApp);
            // The token is requested, and the session started, whether or not an activity is in
            // the foreground, as after a restart in the background.
            if (firebaseInst != null) {
                firebaseInst.getInstanceId().addOnSuccessListener(
                        new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                String token = instanceIdResult.getToken();
                                // Start ZensaRix SDK session
                                ZensaRixSDK.getInstance().startSession(new Result() {
                                    @Override
                                    public void call(Object o) {
                                        sInitialized = true;
                                    }
                                }, new Result() {
                                    @Override
                                    public void call(Object o) {
                                        // session start failed; nothing to do
                                    }
                                }, token);
                            }
                        });
            }
        }

    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mPushReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServicePluginBinder(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

}
