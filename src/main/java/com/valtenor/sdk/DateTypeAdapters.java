/*
 * Two stateless Gson adapters, shared as constants. Both go through the same pair of date helpers,
 * so a date written out reads back as the same text form. They apply only after they are
 * registered for Date on a GsonBuilder.
 */
package com.valtenor.sdk;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Gson adapters that write and read dates in the API's text form (BCAccountManagerUtils.formatDate).
 */
final class DateTypeAdapters {

    static final JsonSerializer<Date> SERIALIZER = new JsonSerializer<Date>() {
        @Override
        public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(BCAccountManagerUtils.formatDate(src));
        }
    };

    static final JsonDeserializer<Date> DESERIALIZER = new JsonDeserializer<Date>() {
        @Override
        public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // JSON that is not a primitive, such as an object or an array, makes getAsString
            // throw.
            return BCAccountManagerUtils.parseDate(json.getAsString());
        }
    };
}
