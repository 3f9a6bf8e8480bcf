package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * A cultivator's fist-art level and the XP banked toward the next one. Levels start at 1; the top
 * of the ladder is FistConfig's Max-Level, read live, so lowering it caps existing fighters too.
 */
public class FistComponent implements Component<EntityStore> {

	/** A saved level below 1 loads as 1, and negative XP as 0. */
	public static final BuilderCodec<FistComponent> CODEC = BuilderCodec.builder(FistComponent.class, FistComponent::new)
		.append(new KeyedCodec<>("Level", Codec.INTEGER), (c, v) -> c.setLevel(v), c -> c.level).add()
		.append(new KeyedCodec<>("Xp", Codec.FLOAT), (c, v) -> c.setXp(v), c -> c.xp).add()
		.build();

	private int level = 1;
	private float xp;

	public static ComponentType<EntityStore, FistComponent> getComponentType() {
		return Cultivation.get().getFistComponentType();
	}

	public FistComponent() {
	}

	public FistComponent(@Nonnull FistComponent other) {
		this.level = other.level;
		this.xp = other.xp;
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		return new FistComponent(this);
	}

	public int getLevel() {
		return this.level;
	}

	/** Stored never below 1. */
	public void setLevel(int level) {
		this.level = Math.max(1, level);
	}

	public float getXp() {
		return this.xp;
	}

	/** Stored never below 0. */
	public void setXp(float xp) {
		this.xp = Math.max(0f, xp);
	}

	public void addXp(float amount) {
		setXp(this.xp + amount);
	}

	/** At or above the configured top of the ladder. */
	public boolean isMaxLevel() {
		return this.level >= Cultivation.getFistConfig().get().getMaxLevel();
	}
}
