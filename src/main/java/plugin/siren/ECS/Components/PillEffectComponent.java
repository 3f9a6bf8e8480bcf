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
 * The lasting effects of consumed pills: two timed multipliers (Qi gain from the Qi Gathering
 * Pill, ritual duration from the Clarity Pill), each with an absolute expiry in millis, and two
 * banked charge counts (tribulation shield charges from the Ward Pill, composure charges from the
 * Clear-Mind Pill) that last until spent.
 */
public class PillEffectComponent implements Component<EntityStore> {
    /**
     * All six fields are persisted. Expiries are saved as absolute timestamps, so a buff keeps
     * running down while the player is offline. Charges are floored at 0 on decode.
     */
    public static final BuilderCodec<PillEffectComponent> CODEC = BuilderCodec.builder(PillEffectComponent.class, PillEffectComponent::new)
            .append(new KeyedCodec<>("QiMultiplier", Codec.FLOAT), (c, v) -> c.qiMultiplier = v, c -> c.qiMultiplier).add()
            .append(new KeyedCodec<>("QiExpiresAtMillis", Codec.LONG), (c, v) -> c.qiExpiresAtMillis = v, c -> c.qiExpiresAtMillis).add()
            .append(new KeyedCodec<>("RitualMultiplier", Codec.FLOAT), (c, v) -> c.ritualMultiplier = v, c -> c.ritualMultiplier).add()
            .append(new KeyedCodec<>("RitualExpiresAtMillis", Codec.LONG), (c, v) -> c.ritualExpiresAtMillis = v, c -> c.ritualExpiresAtMillis).add()
            .append(new KeyedCodec<>("TribulationShieldCharges", Codec.INTEGER), (c, v) -> c.tribulationShieldCharges = Math.max(0, v), c -> c.tribulationShieldCharges).add()
            .append(new KeyedCodec<>("ClearMindCharges", Codec.INTEGER), (c, v) -> c.clearMindCharges = Math.max(0, v), c -> c.clearMindCharges).add()
            .build();

    private float qiMultiplier;
    private long qiExpiresAtMillis;
    private float ritualMultiplier;
    private long ritualExpiresAtMillis;
    private int tribulationShieldCharges;
    private int clearMindCharges;

    public static ComponentType<EntityStore, PillEffectComponent> getComponentType() {
        return Cultivation.get().getPillEffectComponentType();
    }

    /**
     * Multipliers start at the neutral 1 with expiries at 0, so both timed getters return 1 until
     * a pill sets a future expiry.
     */
    public PillEffectComponent() {
        this.qiMultiplier = 1.0f;
        this.ritualMultiplier = 1.0f;
    }

    public PillEffectComponent(PillEffectComponent other) {
        this.qiMultiplier = other.qiMultiplier;
        this.qiExpiresAtMillis = other.qiExpiresAtMillis;
        this.ritualMultiplier = other.ritualMultiplier;
        this.ritualExpiresAtMillis = other.ritualExpiresAtMillis;
        this.tribulationShieldCharges = other.tribulationShieldCharges;
        this.clearMindCharges = other.clearMindCharges;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new PillEffectComponent(this);
    }

    /**
     * The Qi-gain multiplier in force at {@code nowMillis}, or 1 once it has expired. Expiry is
     * exclusive, and a stored negative multiplier reads as 0 rather than flipping the sign.
     */
    public float getActiveQiMultiplier(long nowMillis) {
        if (nowMillis >= this.qiExpiresAtMillis) {
            return 1.0f;
        }
        return Math.max(0.0f, this.qiMultiplier);
    }

    /** Replaces any running Qi buff outright; re-consuming refreshes the timer rather than stacking. */
    public void setQiBuff(float multiplier, long expiresAtMillis) {
        this.qiMultiplier = multiplier;
        this.qiExpiresAtMillis = expiresAtMillis;
    }

    /**
     * The ritual-duration multiplier in force at {@code nowMillis} (below 1 = faster), or 1 once
     * it has expired. Same expiry and clamping rule as the Qi multiplier.
     */
    public float getActiveRitualMultiplier(long nowMillis) {
        if (nowMillis >= this.ritualExpiresAtMillis) {
            return 1.0f;
        }
        return Math.max(0.0f, this.ritualMultiplier);
    }

    /** Replaces any running ritual buff outright. */
    public void setRitualBuff(float multiplier, long expiresAtMillis) {
        this.ritualMultiplier = multiplier;
        this.ritualExpiresAtMillis = expiresAtMillis;
    }

    public int getTribulationShieldCharges() {
        return tribulationShieldCharges;
    }

    /**
     * Banks {@code charges} more shield charges, capped at {@code maxStored}. A bank already at or
     * above the cap is left unchanged, which callers read as "full". Example: 2 banked, 2 added,
     * cap 3 gives 3.
     */
    public void addTribulationShieldCharges(int charges, int maxStored) {
        if (charges <= 0 || tribulationShieldCharges >= maxStored) {
            return;
        }
        this.tribulationShieldCharges = Math.min(maxStored, tribulationShieldCharges + charges);
    }

    /** Spends one shield charge; false when none is banked. */
    public boolean consumeTribulationShieldCharge() {
        if (tribulationShieldCharges <= 0) {
            return false;
        }
        tribulationShieldCharges--;
        return true;
    }

    public int getClearMindCharges() {
        return clearMindCharges;
    }

    /** Banks {@code charges} more Clear-Mind charges, capped at {@code maxStored} like the shield. */
    public void addClearMindCharges(int charges, int maxStored) {
        if (charges <= 0 || clearMindCharges >= maxStored) {
            return;
        }
        this.clearMindCharges = Math.min(maxStored, clearMindCharges + charges);
    }

    /** Spends one Clear-Mind charge; false when none is banked. */
    public boolean consumeClearMindCharge() {
        if (clearMindCharges <= 0) {
            return false;
        }
        clearMindCharges--;
        return true;
    }
}
