/*
 * Carries a check-in answer in both directions: a server reply fills responseCode and the creation
 * time, while the check-in screen fills statusCode and latLng before posting it.
 */
package com.dorralio.livesafesdk.broadcast;

import com.google.gson.annotations.SerializedName;
import com.dorralio.livesafesdk.location.LatLng;

import java.util.Date;

class CheckInResponse {

    /**
     * Gson writes and reads these as the capitalized strings given in the annotations.
     */
    public enum StatusCode {
        @SerializedName(value = "Ok")
        OK,

        @SerializedName(value = "Help")
        HELP,

        @SerializedName(value = "Location")
        LOCATION,

        @SerializedName(value = "None")
        NONE
    }

    @SerializedName(value = "responseCode")
    StatusCode responseCode;

    @SerializedName(value = "statusCodeType")
    StatusCode statusCode;

    @SerializedName(value = "dateCreated") private long dateCreatedInSeconds;

    @SerializedName(value = "location")
    LatLng latLng;

    /**
     * Only creates an empty response, which the caller fills in field by field.
     */
    static class Builder {

        CheckInResponse checkInResponse;

        Builder() {
            checkInResponse = new CheckInResponse();
        }

    }

    public final Date getDateCreated() {
        return new Date(dateCreatedInSeconds * 1000L);
    }

}
