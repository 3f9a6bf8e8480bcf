package com.hypixel.hytale.server.core.modules.entity.damage;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * Damage about to be dealt to an entity: the event the damage pipeline's systems see (they may
 * change the amount or cancel it), then the death info of a killing blow.
 */
public class Damage extends CancellableEcsEvent {
	/** Set on damage from a client-predicted hit (a melee blow); absent on damage from code. */
	public static final MetaKey<Boolean> CAN_BE_PREDICTED = new MetaKey<>("CanBePredicted");
	/** Source of damage no entity dealt. */
	public static final Source NULL_SOURCE = new Source() {
		@Override
		public String toString() {
			return "NULL_SOURCE";
		}
	};

	private final Source source;
	private final int damageCauseIndex;
	private final float initialAmount;
	private float amount;
	private final Map<MetaKey<?>, Object> meta = new HashMap<>();

	public Damage(@Nonnull Source source, int damageCauseIndex, float amount) {
		this.source = source;
		this.damageCauseIndex = damageCauseIndex;
		this.initialAmount = amount;
		this.amount = amount;
	}

	public Damage(@Nonnull Source source, @Nonnull DamageCause cause, float amount) {
		this(source, DamageCause.getAssetMap().getIndex(cause.getId()), amount);
	}

	@Nonnull
	public Source getSource() {
		return this.source;
	}

	public int getDamageCauseIndex() {
		return this.damageCauseIndex;
	}

	@Nullable
	public DamageCause getCause() {
		return DamageCause.getAssetMap().getAsset(this.damageCauseIndex);
	}

	public float getAmount() {
		return this.amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getInitialAmount() {
		return this.initialAmount;
	}

	@Nullable
	public Object getMetaObject(@Nonnull MetaKey<?> key) {
		return this.meta.get(key);
	}

	public <T> void putMetaObject(@Nonnull MetaKey<T> key, @Nullable T value) {
		if (value == null) this.meta.remove(key);
		else this.meta.put(key, value);
	}

	@Override
	public String toString() {
		DamageCause cause = this.getCause();
		return "Damage[" + this.amount + " " + (cause == null ? "#" + this.damageCauseIndex : cause.getId()) + " from "
				+ this.source + (this.isCancelled() ? ", cancelled" : "") + "]";
	}

	/** Who or what dealt the damage. */
	public interface Source {
	}

	/** Damage dealt by an entity. */
	public static class EntitySource implements Source {
		private final Ref<EntityStore> ref;

		public EntitySource(@Nonnull Ref<EntityStore> ref) {
			this.ref = ref;
		}

		@Nonnull
		public Ref<EntityStore> getRef() {
			return this.ref;
		}

		@Override
		public String toString() {
			return "EntitySource[" + this.ref + "]";
		}
	}

	/** Key of a typed entry in the damage's meta data. */
	public static final class MetaKey<T> {
		private final String name;

		public MetaKey(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}

		@Override
		public String toString() {
			return this.name;
		}
	}
}
