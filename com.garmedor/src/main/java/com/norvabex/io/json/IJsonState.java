package com.norvabex.io.json;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * An object that saves its state into a {@link JsonObject} (or {@link JsonArray}) and restores it
 * from one. It is a {@link com.norvabex.interfaces.IJsonState} too: on a JSON stream it writes and
 * reads the same object.
 */
public interface IJsonState extends com.norvabex.interfaces.IJsonState {

    void fromJson(Object json) throws JsonException;

    void toJson(Object json) throws JsonException;

    @Override
    default void fromJson(JsonReader jr) throws IOException {
        fromJson(JsonObject.read(jr));
    }

    @Override
    default void toJson(JsonWriter jw) throws IOException {
        JsonObject json = new JsonObject();
        toJson(json);
        JsonObject.write(jw, json);
    }
}
