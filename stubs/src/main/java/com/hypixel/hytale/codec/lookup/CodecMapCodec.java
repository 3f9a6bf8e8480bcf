package com.hypixel.hytale.codec.lookup;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Codec for a family of types chosen by id. The JSON object names its type under
 * {@code "Type"} (or the key given to the constructor); the rest of the object is read by the
 * codec registered for that id. Registering an id again replaces the earlier entry.
 */
public class CodecMapCodec<T> implements Codec<T> {

	public static final String DEFAULT_TYPE_KEY = "Type";

	private final String typeKey;
	private final Map<String, Entry<T>> entries = new LinkedHashMap<>();

	public CodecMapCodec() {
		this(DEFAULT_TYPE_KEY);
	}

	public CodecMapCodec(String typeKey) {
		this.typeKey = typeKey;
	}

	public synchronized CodecMapCodec<T> register(String id, Class<? extends T> type, Codec<? extends T> codec) {
		if (id == null || type == null || codec == null) {
			throw new IllegalArgumentException("register needs an id, a class and a codec");
		}
		entries.put(id, new Entry<>(id, type, codec));
		return this;
	}

	public synchronized Codec<? extends T> getCodec(String id) {
		Entry<T> entry = entries.get(id);
		return entry == null ? null : entry.codec;
	}

	public synchronized Class<? extends T> getType(String id) {
		Entry<T> entry = entries.get(id);
		return entry == null ? null : entry.type;
	}

	/** The id registered for {@code type}, or for its nearest registered supertype; null if none. */
	public synchronized String getId(Class<?> type) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Entry<T> entry : entries.values()) {
				if (entry.type == c) {
					return entry.id;
				}
			}
		}
		return null;
	}

	public synchronized Set<String> getIds() {
		return Collections.unmodifiableSet(new LinkedHashSet<>(entries.keySet()));
	}

	public String getTypeKey() {
		return typeKey;
	}

	/** Decodes {@code json} with the codec registered for {@code id}. */
	public T decode(String id, JsonElement json) {
		Codec<? extends T> codec = getCodec(id);
		if (codec == null) {
			throw new CodecException("unknown " + typeKey + " '" + id + "'");
		}
		return codec.decode(json == null ? new JsonObject() : json);
	}

	@Override
	public T decode(JsonElement json) {
		if (Codec.isAbsent(json)) {
			return null;
		}
		if (!json.isJsonObject()) {
			throw new CodecException("expected an object with a " + typeKey + " but found " + json);
		}
		JsonElement id = json.getAsJsonObject().get(typeKey);
		if (Codec.isAbsent(id) || !id.isJsonPrimitive()) {
			throw new CodecException("missing " + typeKey + " in " + json);
		}
		return decode(id.getAsString(), json);
	}

	@Override
	public JsonElement encode(T value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		String id = getId(value.getClass());
		if (id == null) {
			throw new CodecException("no codec registered for " + value.getClass().getName());
		}
		Entry<T> entry;
		synchronized (this) {
			entry = entries.get(id);
		}
		JsonElement json = entry.encodeUnchecked(value);
		JsonObject object = json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
		object.addProperty(typeKey, id);
		return object;
	}

	private record Entry<T>(String id, Class<? extends T> type, Codec<? extends T> codec) {
		@SuppressWarnings("unchecked")
		JsonElement encodeUnchecked(Object value) {
			return ((Codec<Object>) codec).encode(type.cast(value));
		}
	}
}
