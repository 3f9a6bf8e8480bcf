/*
 * keeps a reincarnation cooldown timestamp plus an in-progress attempt made of a flag and
 * accumulated seconds. only the cooldown is saved by CODEC and copied by the copy constructor, so
 * a loaded or cloned component starts with no attempt running and zero progress.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

public class ReincarnationComponent implements Component<EntityStore> {
	public static final BuilderCodec<ReincarnationComponent> CODEC = BuilderCodec.builder(ReincarnationComponent.class, ReincarnationComponent::new)
		.append(new KeyedCodec<>("CooldownUntilMillis", Codec.LONG), (c, v) -> c.cooldownUntilMillis = v, c -> c.cooldownUntilMillis).add()
		.build();

	private long cooldownUntilMillis;
	/**
	 * set only by startAttempt and resetAttempt; progressSeconds also grows through addProgress.
	 */
	private boolean attempting;
	private float progressSeconds;

	public static ComponentType<EntityStore, ReincarnationComponent> getComponentType() {
		return Cultivation.get().getReincarnationComponentType();
	}

	public ReincarnationComponent() {
		this.cooldownUntilMillis = 0L;
	}

	public ReincarnationComponent(ReincarnationComponent other) {
		this.cooldownUntilMillis = other.cooldownUntilMillis;
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		return new ReincarnationComponent(this);
	}

	public long getCooldownUntilMillis() {
		return this.cooldownUntilMillis;
	}

	public void setCooldownUntilMillis(long cooldownUntilMillis) {
		this.cooldownUntilMillis = cooldownUntilMillis;
	}

	public boolean isAttempting() {
		return this.attempting;
	}

	public float getProgressSeconds() {
		return this.progressSeconds;
	}

	/**
	 * adds to the running total and returns it, e.g. two calls with 0.5 return 0.5 then 1.0; it
	 * does not check attempting, so callers decide when time counts.
	 */
	public float addProgress(float deltaSeconds) {
		this.progressSeconds += deltaSeconds;
		return this.progressSeconds;
	}

	/**
	 * starting always zeroes progress, so a second start discards time already gathered.
	 */
	public void startAttempt() {
		this.attempting = true;
		this.progressSeconds = 0f;
	}

	public void resetAttempt() {
		this.attempting = false;
		this.progressSeconds = 0f;
	}
}
