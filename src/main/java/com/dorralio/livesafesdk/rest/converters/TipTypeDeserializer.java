/*
 * Turns a TipType JSON value into a TipType in one of three ways. A full object is built field by
 * field; an object without displayName, or a bare number, is resolved by code through
 * TipTypeTable. Anything else is logged and replaced by a placeholder with code -1.
 * TipTypeSerializer writes only the numeric code, so reading back what it wrote always goes
 * through the table lookup.
 */
package com.dorralio.livesafesdk.rest.converters;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.dorralio.livesafesdk.base.ZensaRixSDK;
import com.dorralio.livesafesdk.base.TipTypeTable;
import com.dorralio.livesafesdk.tip.TipType;

import java.lang.reflect.Type;

public final class TipTypeDeserializer implements JsonDeserializer<TipType> {
    private final String TAG = TipTypeDeserializer.class.getSimpleName();

    /**
     * Initialises the tip-type table with the SDK singleton's context on every lookup; what comes
     * back for an unknown code is up to TipTypeTable.
     */
    private static TipType getFromDB(int code){
        return TipTypeTable.init(ZensaRixSDK.getInstance().getContext()).get(code);
    }

    /**
     * Builds the TipType from a full object, or looks it up in the DB when only its
     * eventTypeId is present.
     * @param json the element that needs to be deserialized
     * @return the TipType representation of the desired object
     * @throws JsonParseException
     */
    @Override
    public TipType deserialize(final JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json instanceof JsonObject) {
            final JsonObject jsonObject = json.getAsJsonObject();
            // eventTypeId is required: if it is absent, getAsJsonPrimitive returns null and
            // getAsInt then throws a NullPointerException.
            final int eventTypeId = jsonObject.getAsJsonPrimitive("eventTypeId").getAsInt();
            // An object holding only the id is treated like a bare id, so {"eventTypeId": 4} is
            // looked up as code 4.
            if (!jsonObject.has("displayName")){
                return getFromDB(eventTypeId);
            }
            // Once displayName is present, imageName and mapImageName must be present too, for the
            // same null reason as eventTypeId.
            final String name = jsonObject.getAsJsonPrimitive("displayName").getAsString();
            final String imageName = jsonObject.getAsJsonPrimitive("imageName").getAsString();
            final String mapImageName = jsonObject.getAsJsonPrimitive("mapImageName").getAsString();

            String hintText = "";
            String chatText = "";
            // hintText decides for both texts: chatText is read only when hintText exists and must
            // then exist too; otherwise both stay empty.
            if (jsonObject.has("hintText")){
                hintText = jsonObject.getAsJsonPrimitive("hintText").getAsString();
                chatText = jsonObject.getAsJsonPrimitive("chatText").getAsString();
            }

            final JsonPrimitive pIsAnonymousDisabled = jsonObject.getAsJsonPrimitive("isAnonymousDisabled");
            final JsonPrimitive pVisible = jsonObject.getAsJsonPrimitive("visible");
            // Missing flags default to anonymous tips allowed and the type visible.
            final boolean isAnonymousDisabled = pIsAnonymousDisabled != null ? pIsAnonymousDisabled.getAsBoolean() : false;
            final boolean visible = pVisible != null ? pVisible.getAsBoolean() : true;
            return new TipType(eventTypeId, name, imageName, mapImageName, hintText, chatText, isAnonymousDisabled, visible);

        }
        else if (json instanceof JsonPrimitive) {
            JsonPrimitive primitive = json.getAsJsonPrimitive();
            return getFromDB(primitive.getAsInt());
        } else {
            Log.e(TAG, "invalid TipType response! " + json.toString());
            // Reached by, for example, a JSON array; this uses the six-argument constructor.
            return new TipType(-1, "", "", "", "", "");
        }
    }
}
