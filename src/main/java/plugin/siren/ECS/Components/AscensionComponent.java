/*
 * Tracks a player's ascension in two layers. Persisted history (count, true-ascension flag,
 * cooldown deadline, starting-technique grant, unspent legacy motes) goes through CODEC. Transient
 * attempt state (attempting flag, prestige and legacy requests, beneficiary, progress, vein
 * notice) lives only in memory. An attempt begins with startAttempt or startLegacyAttempt,
 * accumulates time through addProgress and ends with resetAttempt. clone keeps only the persisted
 * layer, so a copy is never mid-attempt.
 */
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
 * Durable record of a player's ascension history and in-flight ascension
 * ritual progress.
 */
public class AscensionComponent implements Component<EntityStore> {

    /**
     * Names who receives the legacy in a legacy attempt. The field holding it is null outside one.
     */
    public enum LegacyBeneficiary {
        SECT,
        SELF
    }

    /**
     * Saves and loads only the five history fields, so a reloaded component comes back with no
     * attempt in flight. UnspentLegacyMotes is written straight to the field here, without the
     * zero clamp in setUnspentLegacyMotes.
     */
    public static final BuilderCodec<AscensionComponent> CODEC = BuilderCodec.builder(
            AscensionComponent.class,
            AscensionComponent::new)
            .append(new KeyedCodec<>("AscensionCount", Codec.INTEGER),
                    (component, value) -> component.ascensionCount = value,
                    component -> component.ascensionCount)
            .add()
            .append(new KeyedCodec<>("TrueAscension", Codec.BOOLEAN),
                    (component, value) -> component.trueAscension = value,
                    component -> component.trueAscension)
            .add()
            .append(new KeyedCodec<>("CooldownUntilMillis", Codec.LONG),
                    (component, value) -> component.cooldownUntilMillis = value,
                    component -> component.cooldownUntilMillis)
            .add()
            .append(new KeyedCodec<>("StartingTechniqueGranted", Codec.BOOLEAN),
                    (component, value) -> component.startingTechniqueGranted = value,
                    component -> component.startingTechniqueGranted)
            .add()
            .append(new KeyedCodec<>("UnspentLegacyMotes", Codec.INTEGER),
                    (component, value) -> component.unspentLegacyMotes = value,
                    component -> component.unspentLegacyMotes)
            .add()
            .build();

    public static ComponentType<EntityStore, AscensionComponent> getComponentType() {
        return Cultivation.get().getAscensionComponentType();
    }

    private int ascensionCount;
    private boolean trueAscension;
    private long cooldownUntilMillis;
    private boolean startingTechniqueGranted;
    private int unspentLegacyMotes;
    private boolean attempting;
    private boolean prestigeRequested;
    private boolean legacyRequested;
    private LegacyBeneficiary legacyBeneficiary;
    private float progressSeconds;
    
    private int veinBlockNotice = 0;

    /**
     * Attempt fields start at Java defaults: not attempting, no requests, null beneficiary and
     * zero progress.
     */
    public AscensionComponent() {
        this.ascensionCount = 0;
        this.trueAscension = false;
        this.cooldownUntilMillis = 0L;
    }

    /** Copies only the persisted fields; attempt state starts fresh. */
    public AscensionComponent(AscensionComponent other) {
        // Legacy motes are copied raw, bypassing the clamp in setUnspentLegacyMotes.
        this.ascensionCount = other.ascensionCount;
        this.trueAscension = other.trueAscension;
        this.cooldownUntilMillis = other.cooldownUntilMillis;
        this.startingTechniqueGranted = other.startingTechniqueGranted;
        this.unspentLegacyMotes = other.unspentLegacyMotes;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new AscensionComponent(this);
    }

    public int getAscensionCount() {
        return ascensionCount;
    }

    public void setAscensionCount(int ascensionCount) {
        this.ascensionCount = ascensionCount;
    }

    public boolean isTrueAscension() {
        return trueAscension;
    }

    public void setTrueAscension(boolean trueAscension) {
        this.trueAscension = trueAscension;
    }

    public long getCooldownUntilMillis() {
        return cooldownUntilMillis;
    }

    public void setCooldownUntilMillis(long cooldownUntilMillis) {
        this.cooldownUntilMillis = cooldownUntilMillis;
    }

    public boolean isStartingTechniqueGranted() {
        return startingTechniqueGranted;
    }

    public void setStartingTechniqueGranted(boolean startingTechniqueGranted) {
        this.startingTechniqueGranted = startingTechniqueGranted;
    }

    public int getUnspentLegacyMotes() {
        return unspentLegacyMotes;
    }

    public void setUnspentLegacyMotes(int unspentLegacyMotes) {
        // Negative input clamps to zero, so -3 stores 0.
        this.unspentLegacyMotes = Math.max(0, unspentLegacyMotes);
    }

    public void addUnspentLegacyMote() {
        // This increment is unbounded and skips the setter's clamp, so past Integer.MAX_VALUE it
        // wraps negative.
        this.unspentLegacyMotes++;
    }

    public boolean isAttempting() {
        return attempting;
    }

    public boolean isPrestigeRequested() {
        return prestigeRequested;
    }

    public boolean isLegacyRequested() {
        return legacyRequested;
    }

    @Nullable
    public LegacyBeneficiary getLegacyBeneficiary() {
        return legacyBeneficiary;
    }

    public float getProgressSeconds() {
        return progressSeconds;
    }

    /**
     * Returns the new total so a caller can compare it with a duration in one step: 4.5 plus 0.5
     * returns 5.0.
     */
    public float addProgress(float seconds) {
        this.progressSeconds += seconds;
        return this.progressSeconds;
    }
    
    public int getVeinBlockNotice() {
        return veinBlockNotice;
    }

    public void setVeinBlockNotice(int veinBlockNotice) {
        this.veinBlockNotice = veinBlockNotice;
    }

    /**
     * Starts a plain attempt, clearing any leftover legacy request and beneficiary and restarting
     * progress and the vein notice.
     */
    public void startAttempt(boolean prestigeRequested) {
        this.attempting = true;
        this.prestigeRequested = prestigeRequested;
        this.legacyRequested = false;
        this.legacyBeneficiary = null;
        this.progressSeconds = 0.0f;
        this.veinBlockNotice = 0;
    }

    /**
     * A legacy attempt always sets prestigeRequested to true alongside the legacy flag and
     * beneficiary.
     */
    public void startLegacyAttempt(@Nonnull LegacyBeneficiary beneficiary) {
        this.attempting = true;
        this.prestigeRequested = true;
        this.legacyRequested = true;
        this.legacyBeneficiary = beneficiary;
        this.progressSeconds = 0.0f;
        this.veinBlockNotice = 0;
    }

    /**
     * Returns every transient field to its idle value and leaves history, including the cooldown,
     * unchanged.
     */
    public void resetAttempt() {
        this.attempting = false;
        this.prestigeRequested = false;
        this.legacyRequested = false;
        this.legacyBeneficiary = null;
        this.progressSeconds = 0.0f;
        this.veinBlockNotice = 0;
    }
}
