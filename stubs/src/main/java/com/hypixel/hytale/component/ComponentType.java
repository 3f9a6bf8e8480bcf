package com.hypixel.hytale.component;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * A component kind registered in a {@link ComponentRegistry}. It is also the query matching the
 * entities that hold it.
 */
public final class ComponentType<ECS_TYPE, T extends Component<ECS_TYPE>> implements Query<ECS_TYPE> {

	private final Class<? super T> typeClass;
	@Nullable
	private final String id;
	@Nullable
	private final Codec<T> codec;
	private final Supplier<T> supplier;

	ComponentType(Class<? super T> typeClass, @Nullable String id, @Nullable Codec<T> codec, Supplier<T> supplier) {
		this.typeClass = typeClass;
		this.id = id;
		this.codec = codec;
		this.supplier = supplier;
	}

	public Class<? super T> getTypeClass() {
		return typeClass;
	}

	/** The id the component is saved under, or null for a component that is never saved. */
	@Nullable
	public String getId() {
		return id;
	}

	@Nullable
	public Codec<T> getCodec() {
		return codec;
	}

	/** A fresh component with default values. */
	public T newInstance() {
		return supplier.get();
	}

	@Override
	public boolean test(Archetype<ECS_TYPE> archetype) {
		return archetype.contains(this);
	}

	@Override
	public String toString() {
		return "ComponentType{" + (id != null ? id : typeClass.getSimpleName()) + "}";
	}
}
