package com.hypixel.hytale.server.core.modules.entitystats;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * One stat of an entity: its value, kept between its minimum and maximum, where both bounds are
 * the stat type's base bounds with the keyed modifiers applied. Changed through {@link EntityStatMap}.
 */
public class EntityStatValue {
	private final int index;
	private final String id;
	private final float baseMin;
	private final float baseMax;
	private float value;
	private final Map<String, Modifier> modifiers = new LinkedHashMap<>();
	private final Set<StatChangeDirection> suppressed = EnumSet.noneOf(StatChangeDirection.class);

	public EntityStatValue(int index, String id, float baseMin, float baseMax, float value) {
		this.index = index;
		this.id = id;
		this.baseMin = baseMin;
		this.baseMax = baseMax;
		this.value = value;
	}

	EntityStatValue copy() {
		EntityStatValue copy = new EntityStatValue(this.index, this.id, this.baseMin, this.baseMax, this.value);
		copy.modifiers.putAll(this.modifiers);
		copy.suppressed.addAll(this.suppressed);
		return copy;
	}

	public int getIndex() {
		return this.index;
	}

	public String getId() {
		return this.id;
	}

	public float get() {
		return this.value;
	}

	public float getMin() {
		return this.bound(Modifier.ModifierTarget.MIN, this.baseMin);
	}

	public float getMax() {
		return Math.max(this.getMin(), this.bound(Modifier.ModifierTarget.MAX, this.baseMax));
	}

	public Map<String, Modifier> getModifiers() {
		return Collections.unmodifiableMap(this.modifiers);
	}

	private float bound(Modifier.ModifierTarget target, float base) {
		float sum = base;
		float factor = 1.0f;
		for (Modifier modifier : this.modifiers.values()) {
			if (modifier.getTarget() != target || !(modifier instanceof StaticModifier s)) continue;
			if (s.getCalculationType() == StaticModifier.CalculationType.ADDITIVE) sum += s.getAmount();
			else factor *= s.getAmount();
		}
		return sum * factor;
	}

	/** Sets the value (clamped), unless the change goes in a suppressed direction; returns the value after. */
	float set(float newValue) {
		float clamped = Math.max(this.getMin(), Math.min(this.getMax(), newValue));
		if (clamped != this.value && !this.suppressed.contains(StatChangeDirection.of(this.value, clamped))) {
			this.value = clamped;
		}
		return this.value;
	}

	/** Re-clamps the value after a bound changed (not subject to suppression). */
	void clamp() {
		this.value = Math.max(this.getMin(), Math.min(this.getMax(), this.value));
	}

	@Nullable
	Modifier putModifier(String key, Modifier modifier) {
		Modifier old = this.modifiers.put(key, modifier);
		this.clamp();
		return old;
	}

	@Nullable
	Modifier removeModifier(String key) {
		Modifier old = this.modifiers.remove(key);
		this.clamp();
		return old;
	}

	void setSuppressed(StatChangeDirection direction, boolean suppressed) {
		if (suppressed) this.suppressed.add(direction);
		else this.suppressed.remove(direction);
	}

	boolean isSuppressed(StatChangeDirection direction) {
		return this.suppressed.contains(direction);
	}

	/** Restores a saved value without clamping rules or suppression. */
	void restore(float value) {
		this.value = value;
		this.clamp();
	}

	@Override
	public String toString() {
		return this.id + "=" + this.value + " [" + this.getMin() + ".." + this.getMax() + "]";
	}
}
