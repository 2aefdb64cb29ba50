/*
 * Builds an Organization by hand from its JSON object. It reads id and name as primitives, reads
 * cartel through the Gson context, and deserializes each element of the "eventTypes" array as a
 * TipType. The same TipType objects are shared by both lists, and eventTypes keeps the server
 * order of the visible ones.
 */
package com.dorralio.livesafesdk.base;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.dorralio.livesafesdk.tip.TipType;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Reads an organization: id, name, cartel and its "eventTypes". Every tip type goes to
 * allTipTypes, the visible ones also to eventTypes.
 */
public final class OrganizationDeSerializer implements JsonDeserializer<Organization> {
    @Override
    public Organization deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();
        Organization organization = new Organization();
        // id and name are required. When either is missing, getAsJsonPrimitive yields null and
        // reading from it throws.
        organization.id = jsonObject.getAsJsonPrimitive("id").getAsInt();
        organization.name = jsonObject.getAsJsonPrimitive("name").getAsString();
        organization.cartel = context.deserialize(jsonObject.get("cartel"), Organization.Cartel.class);
        // Both lists start empty, so an organization without "eventTypes" ends with two empty
        // lists, never null ones.
        organization.allTipTypes = new ArrayList<>();
        organization.eventTypes = new ArrayList<>();
        if (jsonObject.has("eventTypes")) {
            for (JsonElement element : jsonObject.getAsJsonArray("eventTypes")) {
                TipType tipType = context.deserialize(element, TipType.class);
                organization.allTipTypes.add(tipType);
                // Example: types A (visible), B (hidden) and C (visible) give allTipTypes [A, B,
                // C] and eventTypes [A, C].
                if (tipType.visible) {
                    organization.eventTypes.add(tipType);
                }
            }
        }
        return organization;
    }
}
