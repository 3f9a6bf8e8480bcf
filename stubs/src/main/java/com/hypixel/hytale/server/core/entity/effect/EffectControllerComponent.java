/*
 * Keeps running effects in insertion order by effect index and counts the finite ones down in
 * tick, dropping each at zero or below. Adding a new effect, removing one, clearing all, or having
 * one expire reruns applyModel. applyModel puts on the model change of the newest effect that has
 * one, saving the entity's model the first time and restoring it once none is left. A repeat of a
 * running effect is extended, overwritten or refused as OverlapBehavior says; extending an
 * infinite one leaves it unchanged.
 */
package com.hypixel.hytale.server.core.entity.effect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.modules.entity.component.Model;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.universe.ServerComponentTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * The entity effects running on an entity, by effect index, each with its remaining seconds
 * (or infinite). An effect with a ModelChange swaps the entity's {@link ModelComponent} model
 * while it runs. The world ticks the durations ({@link #tick}).
 */
public class EffectControllerComponent implements Component<EntityStore> {

	private final Map<Integer, ActiveEntityEffect> active = new LinkedHashMap<>();
	/** Model before the first model-changing effect, restored when the last one ends. */
	@Nullable
	private Model originalModel;
	private boolean modelChanged;
	private boolean invulnerable;

	public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() {
		return ServerComponentTypes.entity(EffectControllerComponent.class, EffectControllerComponent::new);
	}

	public boolean addEffect(Ref<EntityStore> ref, EntityEffect effect, float durationSeconds, OverlapBehavior overlap,
			ComponentAccessor<EntityStore> accessor) {
		return addEffect(ref, EntityEffect.getAssetMap().getIndex(effect.getId()), effect, durationSeconds, overlap, accessor);
	}

	/** Adds the effect, or combines it with the running one as {@code overlap} says. */
	public boolean addEffect(Ref<EntityStore> ref, int effectIndex, EntityEffect effect, float durationSeconds,
			OverlapBehavior overlap, ComponentAccessor<EntityStore> accessor) {
		ActiveEntityEffect running = active.get(effectIndex);
		if (running != null) {
			if (overlap == OverlapBehavior.EXTEND) {
				if (!running.infinite) running.remainingSeconds += durationSeconds;
			} else if (overlap == OverlapBehavior.OVERWRITE) {
				running.infinite = false;
				running.remainingSeconds = durationSeconds;
			} else {
				return false;
			}
			return true;
		}
		active.put(effectIndex, new ActiveEntityEffect(effectIndex, effect, durationSeconds, false));
		applyModel(ref, accessor);
		return true;
	}

	public boolean addInfiniteEffect(Ref<EntityStore> ref, int effectIndex, EntityEffect effect,
			ComponentAccessor<EntityStore> accessor) {
		ActiveEntityEffect running = active.get(effectIndex);
		if (running != null) {
			running.infinite = true;
			return true;
		}
		active.put(effectIndex, new ActiveEntityEffect(effectIndex, effect, 0f, true));
		applyModel(ref, accessor);
		return true;
	}

	public void removeEffect(Ref<EntityStore> ref, int effectIndex, ComponentAccessor<EntityStore> accessor) {
		if (active.remove(effectIndex) != null) {
			applyModel(ref, accessor);
		}
	}

	public void clearEffects(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
		active.clear();
		applyModel(ref, accessor);
	}

	public boolean hasEffect(int effectIndex) {
		return active.containsKey(effectIndex);
	}

	public Collection<ActiveEntityEffect> getActiveEffects() {
		return Collections.unmodifiableCollection(active.values());
	}

	/** Effect-granted invulnerability (set by whatever grants it, e.g. the host). */
	public boolean isInvulnerable() {
		return invulnerable;
	}

	public void setInvulnerable(boolean invulnerable) {
		this.invulnerable = invulnerable;
	}

	/** Counts the running effects down and ends the expired ones. */
	public void tick(Ref<EntityStore> ref, float dtSeconds, ComponentAccessor<EntityStore> accessor) {
		boolean ended = false;
		for (Iterator<ActiveEntityEffect> it = active.values().iterator(); it.hasNext(); ) {
			ActiveEntityEffect e = it.next();
			if (e.infinite) continue;
			e.remainingSeconds -= dtSeconds;
			if (e.remainingSeconds <= 0f) {
				it.remove();
				ended = true;
			}
		}
		if (ended) applyModel(ref, accessor);
	}

	/** Puts the model of the latest model-changing effect on the entity, or restores the original. */
	private void applyModel(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
		ModelComponent modelComponent = accessor.getComponent(ref, ModelComponent.getComponentType());
		if (modelComponent == null) return;
		String change = null;
		List<ActiveEntityEffect> effects = new ArrayList<>(active.values());
		// Walks from the newest entry back: with A (no change) then B (change), B's model is used.
		for (int i = effects.size() - 1; i >= 0 && change == null; i--) {
			change = effects.get(i).effect.getModelChange();
		}
		if (change != null) {
			if (!modelChanged) {
				originalModel = modelComponent.getModel();
				modelChanged = true;
			}
			modelComponent.setModel(new Model(change));
		} else if (modelChanged) {
			modelComponent.setModel(originalModel);
			originalModel = null;
			modelChanged = false;
		}
	}

	@Override
	public EffectControllerComponent clone() {
		EffectControllerComponent copy = new EffectControllerComponent();
		for (ActiveEntityEffect e : active.values()) {
			copy.active.put(e.index, new ActiveEntityEffect(e.index, e.effect, e.remainingSeconds, e.infinite));
		}
		copy.originalModel = originalModel;
		copy.modelChanged = modelChanged;
		copy.invulnerable = invulnerable;
		return copy;
	}

	/** One running effect. */
	public static final class ActiveEntityEffect {
		private final int index;
		private final EntityEffect effect;
		private float remainingSeconds;
		private boolean infinite;

		ActiveEntityEffect(int index, EntityEffect effect, float remainingSeconds, boolean infinite) {
			this.index = index;
			this.effect = effect;
			this.remainingSeconds = remainingSeconds;
			this.infinite = infinite;
		}

		public int getEntityEffectIndex() {
			return index;
		}

		public EntityEffect getEntityEffect() {
			return effect;
		}

		public float getRemainingDuration() {
			return remainingSeconds;
		}

		public boolean isInfinite() {
			return infinite;
		}
	}
}
