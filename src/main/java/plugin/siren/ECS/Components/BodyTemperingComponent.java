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
 * A player's Body Tempering: the level reached (starting at 1), the XP banked toward the next
 * level, and all the XP ever earned.
 */
public class BodyTemperingComponent implements Component<EntityStore> {

    /**
     * Level is floored at 1 and the XP amounts at 0 on load.
     */
    public static final BuilderCodec<BodyTemperingComponent> CODEC = BuilderCodec.builder(BodyTemperingComponent.class, BodyTemperingComponent::new)
            .append(new KeyedCodec<>("Level", Codec.INTEGER),
                    (comp, value) -> comp.level = Math.max(1, value),
                    comp -> comp.level).add()
            .append(new KeyedCodec<>("Xp", Codec.FLOAT),
                    (comp, value) -> comp.xp = Math.max(0f, value),
                    comp -> comp.xp).add()
            .append(new KeyedCodec<>("LifetimeXp", Codec.FLOAT),
                    (comp, value) -> comp.lifetimeXp = Math.max(0f, value),
                    comp -> comp.lifetimeXp).add()
            .build();

    private int level = 1;
    private float xp;
    private float lifetimeXp;

    /**
     * Not persisted: when chip damage last earned XP.
     */
    private long lastAttritionXpMillis;

    public static ComponentType<EntityStore, BodyTemperingComponent> getComponentType() {
        return Cultivation.get().getBodyTemperingComponentType();
    }

    public BodyTemperingComponent() {
    }

    public BodyTemperingComponent(BodyTemperingComponent other) {
        this.level = other.level;
        this.xp = other.xp;
        this.lifetimeXp = other.lifetimeXp;
        this.lastAttritionXpMillis = other.lastAttritionXpMillis;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new BodyTemperingComponent(this);
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = Math.max(1, level);
    }

    /** True at or above the configured max level, which can be lowered below a saved level. */
    public boolean isMaxLevel() {
        return level >= Cultivation.getBodyTemperingConfig().get().getMaxLevel();
    }

    /** XP banked toward the next level. */
    public float getXp() {
        return xp;
    }

    public void setXp(float xp) {
        this.xp = Math.max(0f, xp);
    }

    public float getLifetimeXp() {
        return lifetimeXp;
    }

    public void addLifetimeXp(float amount) {
        this.lifetimeXp += Math.max(0f, amount);
    }

    public long getLastAttritionXpMillis() {
        return lastAttritionXpMillis;
    }

    public void setLastAttritionXpMillis(long millis) {
        this.lastAttritionXpMillis = millis;
    }
}
