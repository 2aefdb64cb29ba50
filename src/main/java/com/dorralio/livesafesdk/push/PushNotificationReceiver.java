package com.dorralio.livesafesdk.push;

import android.content.Context;
import android.util.Log;

import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.common.Result;
import com.dorralio.livesafesdk.utils.AnalyticsUtils;

import org.json.JSONObject;

/**
 * This class receives push notifications from the operating system and creates / displays notifications
 * based on the type of push notification it is.
 */

public final class PushNotificationReceiver extends ZensaRixBroadcastReceiver {
    private static final String TAG = "PushNotificationReceiver";
    private Context context;
    private PushObservable pushObservable;

    public final void onReceive(final Context context, final String targetPackage,
                          final JSONObject dataObject) {
        // Pushes aimed at another package are dropped before any state changes.
        if (!isForOurPackage(context, targetPackage)) {
            return;
        }
        this.context = context;
        if (dataObject == null) {
            AnalyticsUtils.trackEvent(ZensaRixSDK.getInstance(), "non-fatal", "pushDataNull", targetPackage);
            return;
        }
        // Without a session, the push is handled again by re-entering onReceive once the session
        // starts; if startup fails, the push is dropped.
        if (!ZensaRixSDK.isSessionStarted()) {
            ZensaRixSDK.getInstance().startSession(new Result() {
                                      @Override
                                      public void call(final Object o) {
                                          onReceive(context, targetPackage, dataObject);
                                      }
                                  }, new Result() {
                                      @Override
                                      public void call(final Object o) {
                                        // nothing to do when the session cannot be started
                                      }
                                  },
                    null
            );
            return;
        }
        pushObservable = PushObservable.Companion.getInstance();

        // Order matters because the checks run first-match: a payload is handled only as the first
        // type it matches.
        if (isChat(dataObject)) {
            sendChatOrderedBroadcast(dataObject);
        } else if (isBroadcast(dataObject)) {
            sendBroadcastOrderedBroadcast(dataObject);
        } else if (isBroadcastCheckIn(dataObject)) {
            sendBroadcastCheckInOrderedBroadcast(dataObject);
        } else if (isPublishedTip(dataObject)) {
            sendPublishedTipOrderedBroadcast(dataObject);
        } else if (isBroadcastCheckInDrill(dataObject)) {
            sendBroadcastCheckInDrillOrderedBroadcast(dataObject);
        } else {
            Log.e(TAG, "invalid push notification! " + dataObject.toString());
        }
    }

    /**
     * Send the chat push to the registered active chat observer or return false to return the push
     * that will fire a notification.
     */
    private void sendChatOrderedBroadcast(JSONObject dataObject) {
        // skip messages sent by the current user, unless the payload comes from ZensaRix
        if (dataObject.has(USER_ID) && dataObject.optInt(USER_ID, -1) == ZensaRixSDK.getInstance().user.id && !isSourceZensaRix(dataObject)) {
            return;
        }
        // An observer that consumes the push, such as an open chat screen, returns true and no
        // system notification is shown.
        if (!pushObservable.notifyChatObservers(dataObject)) {
            new PushNotificationFactory(context).showChatNotification(dataObject);
        }
    }

    private static boolean isSourceZensaRix(final JSONObject dataObject) {
        return dataObject.has("source") && dataObject.optString("source").equals("zensarix");
    }

    /**
     * Send the broadcast push to the registered active broadcast observer or return false to return the push
     * that will fire a notification.
     */
    private void sendBroadcastOrderedBroadcast(JSONObject dataObject) {

        if (!pushObservable.notifyBroadcastObservers(dataObject)) {
            new PushNotificationFactory(context).showBroadcastNotification(dataObject);
        }
    }

    /**
     * Send the check-in push to the registered active check-in observer or return false to return the push
     * that will fire a notification.
     */
    private void sendBroadcastCheckInOrderedBroadcast(JSONObject dataObject) {
        if (!pushObservable.notifyCheckInObservers(dataObject)) {
            new PushNotificationFactory(context).showBroadcastCheckInNotification(dataObject);
        }
    }

    /**
     * Drill check-ins use the same observers and notification as live check-ins.
     */
    private void sendBroadcastCheckInDrillOrderedBroadcast(JSONObject dataObject) {
        if (!pushObservable.notifyCheckInObservers(dataObject)) {
            new PushNotificationFactory(context).showBroadcastCheckInNotification(dataObject);
        }
    }

    /**
     * Send the report published push to the registered active chat observer or return false to
     * return the push that will fire a notification.
     */
    private void sendPublishedTipOrderedBroadcast(JSONObject dataObject) {
        if (!pushObservable.notifyPublishObservers(dataObject)) {
            new PushNotificationFactory(context).showPublishedNotification(dataObject);
        }
    }
}
