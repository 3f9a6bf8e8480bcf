package com.hypixel.hytale.codec;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * A codec bound to the key it is stored under in a JSON object. A key is optional unless made
 * with {@code required = true}: a missing optional key leaves the field as it was.
 */
public class KeyedCodec<T> {

	private final String key;
	private final Codec<T> codec;
	private final boolean required;

	public KeyedCodec(String key, Codec<T> codec) {
		this(key, codec, false);
	}

	public KeyedCodec(String key, Codec<T> codec, boolean required) {
		if (key == null || codec == null) {
			throw new IllegalArgumentException("KeyedCodec needs a key and a codec");
		}
		this.key = key;
		this.codec = codec;
		this.required = required;
	}

	public boolean isRequired() {
		return required;
	}

	public String getKey() {
		return key;
	}

	public Codec<T> getChildCodec() {
		return codec;
	}

	/**
	 * The decoded value under this key, or {@code null} when the key is absent or null.
	 *
	 * @throws CodecException when a required key is absent or the value does not decode
	 */
	public T getOrNull(JsonObject object) {
		JsonElement element = object == null ? null : object.get(key);
		if (Codec.isAbsent(element)) {
			if (required) {
				throw new CodecException("missing required key " + key);
			}
			return null;
		}
		try {
			return codec.decode(element);
		} catch (RuntimeException e) {
			throw CodecException.at(key, e);
		}
	}

	/** Writes {@code value} under this key; a {@code null} value removes the key. */
	public void put(JsonObject object, T value) {
		if (value == null) {
			object.remove(key);
		} else {
			object.add(key, codec.encode(value));
		}
	}

	@Override
	public String toString() {
		return "KeyedCodec[" + key + "]";
	}
}
