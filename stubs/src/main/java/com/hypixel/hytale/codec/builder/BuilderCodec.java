package com.hypixel.hytale.codec.builder;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.CodecException;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Codec for an object made of keyed fields. Decoding starts from a fresh object made by the
 * supplier and sets only the keys present in the JSON, so a missing key keeps the value the
 * new object was constructed with. Encoding writes every field whose getter returns non-null.
 * A codec built with a parent carries the parent's fields first.
 */
public class BuilderCodec<T> implements Codec<T> {

	private final Class<T> type;
	private final Supplier<? extends T> supplier;
	private final List<Field<?>> fields;
	private final String documentation;

	private BuilderCodec(Builder<T> builder) {
		this.type = builder.type;
		this.supplier = builder.supplier;
		this.fields = List.copyOf(builder.fields);
		this.documentation = builder.documentation;
	}

	public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier) {
		return new Builder<>(type, supplier, null);
	}

	/** A builder whose codec also reads and writes every field of {@code parent}. */
	public static <T> Builder<T> builder(Class<T> type, Supplier<T> supplier, BuilderCodec<? super T> parent) {
		return new Builder<>(type, supplier, parent);
	}

	/** A builder for a type that is never decoded on its own, only used as a parent. */
	public static <T> Builder<T> abstractBuilder(Class<T> type) {
		return new Builder<>(type, null, null);
	}

	public static <T> Builder<T> abstractBuilder(Class<T> type, BuilderCodec<? super T> parent) {
		return new Builder<>(type, null, parent);
	}

	public Class<T> getType() {
		return type;
	}

	/** A new object as the supplier makes it: the values a missing key decodes to. */
	public T getDefaultValue() {
		if (supplier == null) {
			throw new CodecException("no default value: " + type.getName() + " is built by an abstract codec");
		}
		return supplier.get();
	}

	public String getDocumentation() {
		return documentation;
	}

	/** The keys this codec reads and writes, parent keys first. */
	public List<String> getKeys() {
		List<String> keys = new ArrayList<>(fields.size());
		for (Field<?> field : fields) {
			keys.add(field.key.getKey());
		}
		return Collections.unmodifiableList(keys);
	}

	@Override
	public T decode(JsonElement json) {
		if (Codec.isAbsent(json)) {
			return null;
		}
		if (!json.isJsonObject()) {
			throw new CodecException("expected an object for " + type.getSimpleName() + " but found " + json);
		}
		T value = getDefaultValue();
		decodeInto(json.getAsJsonObject(), value);
		return value;
	}

	/** Sets on {@code target} every field whose key is present (and not null) in {@code json}. */
	public void decodeInto(JsonObject json, T target) {
		for (Field<?> field : fields) {
			field.read(json, target);
		}
	}

	@Override
	public JsonElement encode(T value) {
		if (value == null) {
			return JsonNull.INSTANCE;
		}
		JsonObject json = new JsonObject();
		for (Field<?> field : fields) {
			field.write(value, json);
		}
		return json;
	}

	@Override
	public String toString() {
		return "BuilderCodec[" + type.getSimpleName() + "]";
	}

	/**
	 * One keyed field. The owner type is erased here so a parent's fields (declared for a
	 * supertype) can sit in the same list as the child's.
	 */
	private static final class Field<F> {
		final KeyedCodec<F> key;
		final BiConsumer<Object, F> setter;
		final Function<Object, F> getter;

		@SuppressWarnings("unchecked")
		Field(KeyedCodec<F> key, BiConsumer<?, F> setter, Function<?, F> getter) {
			this.key = key;
			this.setter = (BiConsumer<Object, F>) setter;
			this.getter = (Function<Object, F>) getter;
		}

		void read(JsonObject json, Object target) {
			F value = key.getOrNull(json);
			if (value != null) {
				setter.accept(target, value);
			}
		}

		void write(Object source, JsonObject json) {
			F value = getter.apply(source);
			if (value != null) {
				json.add(key.getKey(), key.getChildCodec().encode(value));
			}
		}
	}

	/** Collects the fields of a {@link BuilderCodec}, in the order they are written. */
	public static class Builder<T> {
		private final Class<T> type;
		private final Supplier<? extends T> supplier;
		private final List<Field<?>> fields = new ArrayList<>();
		private String documentation;

		Builder(Class<T> type, Supplier<? extends T> supplier, BuilderCodec<? super T> parent) {
			this.type = type;
			this.supplier = supplier;
			if (parent != null) {
				fields.addAll(parent.fields);
			}
		}

		/** Starts a field; {@link FieldBuilder#add()} puts it on this builder. */
		public <F> FieldBuilder<T, F> append(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
			return new FieldBuilder<>(this, key, setter, getter);
		}

		/** Adds a field in one step, like {@code append(...).add()}. */
		public <F> Builder<T> addField(KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
			return append(key, setter, getter).add();
		}

		public Builder<T> documentation(String text) {
			this.documentation = text;
			return this;
		}

		public BuilderCodec<T> build() {
			return new BuilderCodec<>(this);
		}
	}

	/** A field being appended to a {@link Builder}. */
	public static class FieldBuilder<T, F> {
		private final Builder<T> owner;
		private final KeyedCodec<F> key;
		private final BiConsumer<T, F> setter;
		private final Function<T, F> getter;

		FieldBuilder(Builder<T> owner, KeyedCodec<F> key, BiConsumer<T, F> setter, Function<T, F> getter) {
			if (key == null || setter == null || getter == null) {
				throw new IllegalArgumentException("a codec field needs a key, a setter and a getter");
			}
			this.owner = owner;
			this.key = key;
			this.setter = setter;
			this.getter = getter;
		}

		public Builder<T> add() {
			owner.fields.add(new Field<>(key, setter, getter));
			return owner;
		}
	}
}
