package com.norvabex.interfaces;

import java.io.IOException;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/**
 * An object that saves its state as JSON and restores it from JSON.
 */
public interface IJsonState {

	void toJson(JsonWriter jw) throws IOException;

	void fromJson(JsonReader jr) throws IOException;
}
