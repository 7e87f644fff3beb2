/*
 * A JSON array whose values come from and go to JsonObject's parser and writer, so parsed text
 * yields the same Long, Double, Boolean, String, null, JsonObject and JsonArray values.
 */
package com.norvabex.io.json;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of JSON values.
 */
public class JsonArray {

    /**
     * Package-visible so that JsonObject can fill it while parsing and walk it while writing.
     */
    final List<Object> values = new ArrayList<>();

    public JsonArray() {
    }

    /**
     * Parses JSON text that holds an array.
     */
    public JsonArray(String json) {
        Object value = JsonObject.parse(json);
        if (!(value instanceof JsonArray)) {
            throw new JsonException("Not a JSON array: " + json);
        }
        values.addAll(((JsonArray) value).values);
    }

    public Object get(int index) {
        // An index out of range throws JsonException, not IndexOutOfBoundsException.
        if (index < 0 || index >= values.size()) {
            throw new JsonException("JsonArray[" + index + "] not found.");
        }
        return values.get(index);
    }

    public JsonObject getJSONObject(int index) {
        return JsonObject.as(get(index), JsonObject.class, "[" + index + "]");
    }

    public JsonObject getJsonObject(int index) {
        return getJSONObject(index);
    }

    public String getString(int index) {
        // A null element yields the text "null" here.
        return String.valueOf(get(index));
    }

    public int length() {
        return values.size();
    }

    public JsonArray put(Object value) {
        values.add(value);
        return this;
    }

    @Override
    public String toString() {
        return JsonObject.toText(this);
    }
}
