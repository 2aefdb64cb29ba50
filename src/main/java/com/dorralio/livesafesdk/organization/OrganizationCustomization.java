/*
 * Maps the organization's JSON texts and anonymity flag onto fields through Gson. getEmergencyText
 * falls back to a bundled string resource when the server value is null or empty.
 */
package com.dorralio.livesafesdk.organization;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.dorralio.livesafesdk.R;
import com.dorralio.livesafesdk.base.ZensaRixSDK;

public class OrganizationCustomization {
    @SerializedName("chatText")
    public String chatText;

    @SerializedName("hintText")
    public String hintText;

    /**
     * The JSON key is addEventResponseMessage, but it fills a field with a different name.
     */
    @SerializedName("addEventResponseMessage")
    public String tipSubmittedPopupMessage;

    @SerializedName("emergencyText")
    private String emergencyText;

    @SerializedName("isAnonymousDisabled")
    public boolean isAnonymousDisabled;

    public final String getEmergencyText() {
        if (TextUtils.isEmpty(emergencyText)) {
            // The fallback is written back into the field, so later calls skip the resource
            // lookup.
            emergencyText = ZensaRixSDK.getInstance().getContext().getString(R.string.message_police_hint_text);
        }
        return emergencyText;
    }
}
