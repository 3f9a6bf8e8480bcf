package com.hypixel.hytale.codec;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import java.util.UUID;

/**
 * Turns a value into JSON and back. A {@code null} value encodes as JSON null, and JSON null
 * (or a missing element) decodes as {@code null}.
 */
public interface Codec<T> {

	Codec<Boolean> BOOLEAN = new SimpleCodec<>("a boolean", Boolean.class,
			json -> json.getAsJsonPrimitive().isBoolean() ? json.getAsBoolean()
					: Boolean.parseBoolean(json.getAsString().trim()),
			JsonPrimitive::new);
	Codec<Integer> INTEGER = new SimpleCodec<>("an integer", Integer.class,
			json -> json.getAsJsonPrimitive().isNumber() ? json.getAsInt()
					: Integer.parseInt(json.getAsString().trim()),
			JsonPrimitive::new);
	Codec<Long> LONG = new SimpleCodec<>("a long", Long.class,
			json -> json.getAsJsonPrimitive().isNumber() ? json.getAsLong()
					: Long.parseLong(json.getAsString().trim()),
			JsonPrimitive::new);
	Codec<Float> FLOAT = new SimpleCodec<>("a float", Float.class,
			json -> Float.parseFloat(json.getAsString().trim()),
			JsonPrimitive::new);
	Codec<Double> DOUBLE = new SimpleCodec<>("a double", Double.class,
			json -> Double.parseDouble(json.getAsString().trim()),
			JsonPrimitive::new);
	Codec<String> STRING = new SimpleCodec<>("a string", String.class,
			JsonElement::getAsString,
			JsonPrimitive::new);
	/** A UUID; written to JSON in its canonical string form. */
	Codec<UUID> UUID_BINARY = new SimpleCodec<>("a UUID", UUID.class,
			json -> UUID.fromString(json.getAsString().trim()),
			uuid -> new JsonPrimitive(uuid.toString()));

	/**
	 * @throws CodecException when the JSON has the wrong shape for this codec
	 */
	T decode(JsonElement json);

	JsonElement encode(T value);

	/** JSON null for a missing value, shared by the codecs here. */
	static boolean isAbsent(JsonElement json) {
		return json == null || json instanceof JsonNull;
	}
}
