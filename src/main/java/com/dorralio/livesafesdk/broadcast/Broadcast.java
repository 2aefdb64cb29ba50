/*
 * Holds one broadcast event as the server sends it; the check-in screen reads it to show the
 * message, sender logo, time and any earlier check-in.
 */
package com.dorralio.livesafesdk.broadcast;

import com.google.gson.annotations.SerializedName;
import com.dorralio.livesafesdk.tip.TipType;

import java.util.Date;

public final class Broadcast {

    @SerializedName(value = "eventId")
    int eventId;

    @SerializedName(value = "body")
    String details;

    @SerializedName(value = "organizationId")
    int orgId;

    @SerializedName(value = "organizationName")
    String sender;

    @SerializedName(value = "eventTypeId")
    TipType type;

    @SerializedName(value = "dateCreated")
    private long dateCreatedInSeconds;

    @SerializedName(value = "checkinResponse")
    CheckInResponse checkInResponse;

    public final Date getDateCreated() {
        // The server sends seconds, so they are scaled to milliseconds: 1500000000 becomes
        // 1500000000000.
        return new Date(dateCreatedInSeconds * 1000L);
    }

}
