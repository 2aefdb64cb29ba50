/*
 * Writes a TipType as just its numeric value field, so a type with value 4 becomes the JSON number
 * 4, which TipTypeDeserializer turns back into a TipType by table lookup.
 */
package com.dorralio.livesafesdk.rest.converters;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.dorralio.livesafesdk.tip.TipType;

import java.lang.reflect.Type;

public final class TipTypeSerializer implements JsonSerializer<TipType> {
    @Override
    public JsonElement serialize(TipType src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(Integer.valueOf(src.value));
    }
}
