/*
 * Classifies a push payload by comparing its newstypeid string with a numeric code and requiring a
 * positive id field. Ids are read with optString and parsed, so a missing key gives -1. The keys
 * and counters are mutable statics that subclasses share.
 */
package com.dorralio.livesafesdk.push;

import android.content.Context;

import org.json.JSONObject;

/**
 * Shared payload keys and helpers that decide which kind of push notification a payload is.
 */
public abstract class ZensaRixBroadcastReceiver {

    public static String BROADCAST_SENDER = "senderusername";
    public static String BROADCAST_MESSAGE = "message";
    static String NEWS_ID = "newstypeid";
    static String CHAT_ID = "eventchatid";
    static String USER_ID = "userid";
    static String CHAT_TYPE = "chatType";
    static String DATE = "edatecreated";
    static String BODY = "body";
    static String BROADCAST_ID = "broadcastid";
    static String TIP_ID = "eventid"; // same key as EVENT_ID
    static String REPORT_ID = "reportid";
    static String EVENT_ID = "eventid";
    static String ORGANIZATION_ID = "orgid";
    static String DATA_EXTRA = "data";
    static int CHAT_NEWS_ID = 100;
    static int PUBLISHED_ID = 110;
    static int BROADCAST_NEWS_ID = 120;
    /**
     * The subclass increments this shared static before each chat notification, so every chat
     * PendingIntent gets a new request code.
     */
    static int PENDING_INTENT_REQUEST_CODE = 0;

    /**
     * For example, a JSON number 42 gives "42", which parses to 42, and a missing key gives -1. A
     * non-numeric value such as "abc" makes parseInt throw NumberFormatException.
     */
    public static int getEventId(JSONObject jsonObject) {
        return Integer.parseInt(jsonObject.optString(EVENT_ID, "-1"));
    }

    static int getChatId(JSONObject jsonObject) {
        return Integer.parseInt(jsonObject.optString(CHAT_ID, "-1"));
    }

    public static boolean isBroadcast(JSONObject jsonObject) {
        // For example, newstypeid "120" with broadcastid 7 is true. A missing broadcastid gives 0
        // from optInt and fails the > 0 check.
        return jsonObject.optString(NEWS_ID).equals(Integer.toString(BROADCAST_NEWS_ID))
                && jsonObject.optInt(BROADCAST_ID) > 0;
    }

    public static boolean isChat(JSONObject jsonObject) {
        // A chat needs both a positive chat id and a positive event id, because the event id
        // identifies the tip the chat opens.
        return jsonObject.optString(NEWS_ID).equals(Integer.toString(CHAT_NEWS_ID))
                && jsonObject.optInt(CHAT_ID) > 0
                && jsonObject.optInt(TIP_ID) > 0;
    }

    static boolean isPublishedTip(JSONObject jsonObject) {
        return jsonObject.optString(NEWS_ID).equals(Integer.toString(PUBLISHED_ID))
                && jsonObject.optInt(REPORT_ID) > 0;
    }

    public static boolean isBroadcastCheckIn(JSONObject jsonObject) {
        return jsonObject.optString(NEWS_ID).equals(Integer.toString(150))
                && jsonObject.optInt(BROADCAST_ID) > 0;
    }

    static boolean isBroadcastCheckInDrill(JSONObject jsonObject) {
        return jsonObject.optString(NEWS_ID).equals(Integer.toString(160))
                && jsonObject.optInt(BROADCAST_ID) > 0;
    }

    static boolean isForOurPackage(Context context, String targetPackage) {
        // A null target package is treated as addressed to this app.
        return targetPackage == null || targetPackage.equals(context.getPackageName());
    }
}
