package com.hypixel.hytale.codec;

// Stand-in for the game server's primitive codecs (see stubs/README.md).

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.function.Function;

/**
 * A codec for one JSON primitive, built from a reader and a writer. Wrong-shaped input (an
 * object where a number belongs, an unparsable number) fails with a {@link CodecException}.
 */
public final class SimpleCodec<T> implements Codec<T> {

	/** What the codec reads, with its article: "an integer". */
	private final String name;
	private final Class<T> type;
	private final Function<JsonElement, T> reader;
	private final Function<T, JsonElement> writer;

	public SimpleCodec(String name, Class<T> type, Function<JsonElement, T> reader, Function<T, JsonElement> writer) {
		this.name = name;
		this.type = type;
		this.reader = reader;
		this.writer = writer;
	}

	@Override
	public T decode(JsonElement json) {
		if (Codec.isAbsent(json)) {
			return null;
		}
		if (!json.isJsonPrimitive()) {
			throw new CodecException("expected " + name + " but found " + json);
		}
		try {
			return reader.apply(json);
		} catch (RuntimeException e) {
			throw new CodecException("expected " + name + " but found " + json, e);
		}
	}

	@Override
	public JsonElement encode(T value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		return writer.apply(type.cast(value));
	}

	@Override
	public String toString() {
		return "Codec[" + name + "]";
	}
}
