/*
 * Checks that a JsonObject survives conversion to text and back with its typed getters, and that
 * an IJsonState's toJson and fromJson carry a name and a long date through a Gson JsonWriter and
 * JsonReader.
 */
package com.norvabex.io.json;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class JsonObjectTest {

    /** State kept through the io.json interface, saved on a JSON stream. */
    static class State implements IJsonState {
        String name;
        long date;

        @Override
        public void fromJson(Object json) {
            JsonObject o = (JsonObject) json;
            name = o.getString("nm");
            date = o.getLong("dt");
        }

        @Override
        public void toJson(Object json) {
            ((JsonObject) json).put("nm", name).put("dt", date);
        }
    }

    @Test
    void roundTrip() {
        JsonObject o = new JsonObject();
        o.put("s", "a\"b").put("n", 42).put("b", true).put("o", new JsonObject().put("x", 1.5));
        // Accumulating twice under one key makes list an array of both objects, in the order
        // added.
        o.accumulate("list", new JsonObject().put("i", 1));
        o.accumulate("list", new JsonObject().put("i", 2));
        // Parses the text that toString produced, so every value checked below has gone through
        // serialization.
        JsonObject back = new JsonObject(o.toString());
        assertEquals("a\"b", back.getString("s"));
        assertEquals(42, back.getInt("n"));
        assertTrue(back.getBoolean("b"));
        // The double read through getString comes back as its text, 1.5.
        assertEquals("1.5", back.getJsonObject("o").getString("x"));
        JsonArray list = back.getJsonArray("list");
        assertEquals(2, list.length());
        // getLong on the second element reads back the 2 stored as an int.
        assertEquals(2, list.getJSONObject(1).getLong("i"));
        assertThrows(JsonException.class, () -> back.getString("missing"));
        // A missing key and malformed text both raise JsonException rather than returning null.
        assertThrows(JsonException.class, () -> new JsonObject("{oops"));
    }

    @Test
    void stateOnJsonStream() throws Exception {
        State s = new State();
        s.name = "session";
        s.date = 1234567890123L;
        StringWriter sw = new StringWriter();
        s.toJson(new JsonWriter(sw));
        State read = new State();
        read.fromJson(new JsonReader(new StringReader(sw.toString())));
        assertEquals("session", read.name);
        assertEquals(1234567890123L, read.date);
    }
}
