package com.hypixel.hytale.codec.codecs.array;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.function.IntFunction;

/**
 * Codec for an array, written as a JSON array of the element codec's output.
 */
public class ArrayCodec<T> implements Codec<T[]> {

	private final Codec<T> elementCodec;
	private final IntFunction<T[]> arrayFactory;

	public ArrayCodec(Codec<T> elementCodec, IntFunction<T[]> arrayFactory) {
		this.elementCodec = elementCodec;
		this.arrayFactory = arrayFactory;
	}

	public static <T> ArrayCodec<T> ofBuilderCodec(BuilderCodec<T> elementCodec, IntFunction<T[]> arrayFactory) {
		return new ArrayCodec<>(elementCodec, arrayFactory);
	}

	public Codec<T> getElementCodec() {
		return elementCodec;
	}

	@Override
	public T[] decode(JsonElement json) {
		if (Codec.isAbsent(json)) {
			return null;
		}
		if (!json.isJsonArray()) {
			throw new CodecException("expected an array but found " + json);
		}
		JsonArray array = json.getAsJsonArray();
		T[] result = arrayFactory.apply(array.size());
		for (int i = 0; i < result.length; i++) {
			try {
				result[i] = elementCodec.decode(array.get(i));
			} catch (RuntimeException e) {
				throw CodecException.at("[" + i + "]", e);
			}
		}
		return result;
	}

	@Override
	public JsonElement encode(T[] value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		JsonArray array = new JsonArray(value.length);
		for (T element : value) {
			array.add(elementCodec.encode(element));
		}
		return array;
	}
}
