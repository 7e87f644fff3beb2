/*
 * Keeps a JSON document as a tree of JsonObject and JsonArray holding plain Java values, and uses
 * Gson only to parse and to write. Parsing turns each Gson element into null, Boolean, Long,
 * Double, String, JsonObject or JsonArray. Writing walks the same tree back onto a Gson
 * JsonWriter. Typed getters look up a key, throw JsonException when it is absent, and also accept
 * some string forms of numbers and booleans. Members stay in the order in which their keys were
 * first put.
 */
package com.norvabex.io.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: named values that are strings, numbers, booleans, <code>null</code>,
 * {@link JsonObject}s or {@link JsonArray}s. Other values are written as their text.
 */
public class JsonObject {

    /**
     * Casts a value, or tells what was found instead.
     */
    static <T> T as(Object value, Class<T> type, String where) {
        // isInstance is false for null, so a stored null fails here too: getJsonObject on
        // {"a":null} reports "JSON value a is not a JsonObject: null".
        if (!type.isInstance(value)) {
            throw new JsonException("JSON value " + where + " is not a " + type.getSimpleName() + ": " + value);
        }
        return type.cast(value);
    }

    private static Object fromElement(JsonElement element) {
        if (element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                object.map.put(entry.getKey(), fromElement(entry.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                array.values.add(fromElement(item));
            }
            return array;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            // Numbers that fit a long exactly become Long and all others become Double: 3 and 3.0
            // give Long 3, while 2.5 and 1e20 give Double.
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                return number.longValueExact();
            } catch (ArithmeticException ex) {
                return number.doubleValue();
            }
        }
        return primitive.getAsString();
    }

    /**
     * Parses JSON text into a {@link JsonObject}, {@link JsonArray} or plain value.
     */
    static Object parse(String json) {
        try {
            return fromElement(JsonParser.parseString(json));
        } catch (JsonParseException ex) {
            // Text callers get an unchecked JsonException, while read reports IOException to
            // stream callers.
            throw new JsonException("Malformed JSON", ex);
        }
    }

    /**
     * Reads the next value of a JSON stream.
     */
    public static Object read(JsonReader jr) throws IOException {
        try {
            return fromElement(JsonParser.parseReader(jr));
        } catch (JsonParseException ex) {
            throw new IOException("Malformed JSON", ex);
        }
    }

    static String toText(Object value) {
        StringWriter sw = new StringWriter();
        try (JsonWriter jw = new JsonWriter(sw)) {
            // Keeps null members as "name":null; a writer with this setting off drops both the
            // name and its null.
            jw.setSerializeNulls(true);
            write(jw, value);
        } catch (IOException ex) {
            throw new JsonException("Couldn't write JSON", ex);
        }
        return sw.toString();
    }

    /**
     * Writes a value to a JSON stream.
     */
    public static void write(JsonWriter jw, Object value) throws IOException {
        if (value == null) {
            jw.nullValue();
        } else if (value instanceof JsonObject object) {
            jw.beginObject();
            for (Map.Entry<String, Object> entry : object.map.entrySet()) {
                jw.name(entry.getKey());
                write(jw, entry.getValue());
            }
            jw.endObject();
        } else if (value instanceof JsonArray array) {
            jw.beginArray();
            for (Object item : array.values) {
                write(jw, item);
            }
            jw.endArray();
        } else if (value instanceof Boolean b) {
            jw.value(b.booleanValue());
        } else if (value instanceof Number n) {
            jw.value(n);
        } else {
            // A value of any other type, such as a Character or an enum, is written as its
            // toString text, as a JSON string.
            jw.value(value.toString());
        }
    }

    /**
     * Putting a new value for a key that is already present keeps that key's first position.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();

    public JsonObject() {
    }

    /**
     * Parses JSON text that holds an object.
     */
    public JsonObject(String json) {
        map.putAll(as(parse(json), JsonObject.class, "text").map);
    }

    /**
     * Adds a value under a name: the first is stored as it is, further ones collect in an array.
     */
    public JsonObject accumulate(String key, Object value) {
        Object old = map.get(key);
        // The containsKey check tells an absent key from one stored as null; a stored null then
        // becomes [null, value].
        if (old == null && !map.containsKey(key)) {
            map.put(key, value);
        } else if (old instanceof JsonArray array) {
            array.put(value);
        } else {
            map.put(key, new JsonArray().put(old).put(value));
        }
        return this;
    }

    public Object get(String key) {
        if (!map.containsKey(key)) {
            throw new JsonException("JsonObject[\"" + key + "\"] not found.");
        }
        // A key that is present with a null value returns null rather than throwing.
        return map.get(key);
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        // The text "true" or "TRUE" is accepted as well; any other string fails in as.
        if (value instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
            return Boolean.parseBoolean(s);
        }
        return as(value, Boolean.class, key);
    }

    public int getInt(String key) {
        // The long is narrowed by a cast: 4294967297 (2^32 + 1) gives 1.
        return (int) getLong(key);
    }

    public JsonArray getJsonArray(String key) {
        return as(get(key), JsonArray.class, key);
    }

    public JsonObject getJsonObject(String key) {
        return as(get(key), JsonObject.class, key);
    }

    public long getLong(String key) {
        Object value = get(key);
        if (value instanceof String s) {
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException ex) {
                throw new JsonException("JsonObject[\"" + key + "\"] is not a number: " + s);
            }
        }
        // A Double is truncated toward zero, so 2.9 gives 2; a string must be a whole decimal
        // number such as "42".
        return as(value, Number.class, key).longValue();
    }

    /**
     * @return the value's text; numbers, booleans and other values are converted
     */
    public String getString(String key) {
        Object value = get(key);
        // Nested objects, arrays and null are refused; Long 5 gives "5" and Boolean true gives
        // "true".
        if (value == null || value instanceof JsonObject || value instanceof JsonArray) {
            throw new JsonException("JsonObject[\"" + key + "\"] is not a string.");
        }
        return value.toString();
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public Enumeration<String> keys() {
        // Keys come in insertion order.
        return Collections.enumeration(map.keySet());
    }

    public int length() {
        return map.size();
    }

    public JsonObject put(String key, Object value) {
        if (key == null) {
            // A null value is allowed and is written as JSON null; only the key must be non-null.
            throw new JsonException("Null key.");
        }
        map.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return toText(this);
    }
}
