package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * A cultivator's place on the alchemy-mastery ladder: the level, the XP banked toward the next
 * level and the XP earned over the whole lifetime. AlchemyMasteryManager applies the level curve.
 */
public class AlchemyMasteryComponent implements Component<EntityStore> {

    /**
     * Level is floored at 1 and both XP values at 0 on decode, so a damaged file never loads a
     * level-0 or negative ladder.
     */
    public static final BuilderCodec<AlchemyMasteryComponent> CODEC = BuilderCodec.builder(
            AlchemyMasteryComponent.class,
            AlchemyMasteryComponent::new)
            .append(new KeyedCodec<>("Level", Codec.INTEGER),
                    (component, value) -> component.level = Math.max(1, value),
                    component -> component.level)
            .add()
            .append(new KeyedCodec<>("Xp", Codec.FLOAT),
                    (component, value) -> component.xp = Math.max(0f, value),
                    component -> component.xp)
            .add()
            .append(new KeyedCodec<>("LifetimeXp", Codec.FLOAT),
                    (component, value) -> component.lifetimeXp = Math.max(0f, value),
                    component -> component.lifetimeXp)
            .add()
            .build();

    public static ComponentType<EntityStore, AlchemyMasteryComponent> getComponentType() {
        return Cultivation.get().getAlchemyMasteryComponentType();
    }

    /** Every ladder starts at level 1 with nothing banked. */
    private int level = 1;
    private float xp;
    private float lifetimeXp;

    public AlchemyMasteryComponent() {
    }

    public AlchemyMasteryComponent(AlchemyMasteryComponent other) {
        this.level = other.level;
        this.xp = other.xp;
        this.lifetimeXp = other.lifetimeXp;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = Math.max(1, level);
    }

    /** XP banked toward the next level; surplus from a level-up carries over here. */
    public float getXp() {
        return xp;
    }

    public void setXp(float xp) {
        this.xp = Math.max(0f, xp);
    }

    /** Every XP ever gained, never reduced by a level-up. Zero means the player never refined. */
    public float getLifetimeXp() {
        return lifetimeXp;
    }

    /** Banks {@code amount} toward the next level and the lifetime total. */
    public void addXp(float amount) {
        this.xp += amount;
        this.lifetimeXp += amount;
    }

    /**
     * Read against the live config, so lowering Mastery-Max-Level makes a ladder above it count
     * as maxed at once.
     */
    public boolean isMaxLevel() {
        return level >= Cultivation.getAlchemyConfig().get().getMasteryMaxLevel();
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new AlchemyMasteryComponent(this);
    }
}
