/*
 * Keeps a player's lifetime achievement tallies and the set of unlocked title ids, and serializes
 * both through CODEC. Counters change in memory only through their increment methods, and the
 * codec clamps loaded values to at least zero. Titles live in an insertion-ordered set and are
 * saved as one "|"-joined string that setUnlockedTitlesString splits back apart on load. The copy
 * constructor fills a fresh set, so clones never share title storage.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Durable per-player achievement counters and unlocked title ids.
 * Title ids are persisted as a single "|"-separated string.
 */
public class CultivationAchievementsComponent implements Component<EntityStore> {
    /**
     * Each counter's loader wraps the value in Math.max(0, value), so a stored -2 loads as 0,
     * while saving writes the raw field.
     */
    public static final BuilderCodec<CultivationAchievementsComponent> CODEC = BuilderCodec.builder(
            CultivationAchievementsComponent.class,
            CultivationAchievementsComponent::new)
            .append(new KeyedCodec<>("TribulationsSurvived", Codec.INTEGER),
                    (component, value) -> component.tribulationsSurvived = Math.max(0, value),
                    component -> component.tribulationsSurvived)
            .add()
            .append(new KeyedCodec<>("BeastsBound", Codec.INTEGER),
                    (component, value) -> component.beastsBound = Math.max(0, value),
                    component -> component.beastsBound)
            .add()
            .append(new KeyedCodec<>("TimesSectLeader", Codec.INTEGER),
                    (component, value) -> component.timesSectLeader = Math.max(0, value),
                    component -> component.timesSectLeader)
            .add()
            .append(new KeyedCodec<>("TechniquesMasteredMax", Codec.INTEGER),
                    (component, value) -> component.techniquesMasteredMax = Math.max(0, value),
                    component -> component.techniquesMasteredMax)
            .add()
            .append(new KeyedCodec<>("FormationsPlaced", Codec.INTEGER),
                    (component, value) -> component.formationsPlaced = Math.max(0, value),
                    component -> component.formationsPlaced)
            .add()
            .append(new KeyedCodec<>("TimesForged", Codec.INTEGER),
                    (component, value) -> component.timesForged = Math.max(0, value),
                    component -> component.timesForged)
            .add()
            .append(new KeyedCodec<>("TimesForgedAtMaxTier", Codec.INTEGER),
                    (component, value) -> component.timesForgedAtMaxTier = Math.max(0, value),
                    component -> component.timesForgedAtMaxTier)
            .add()
            .append(new KeyedCodec<>("WeaponSpiritsBonded", Codec.INTEGER),
                    (component, value) -> component.weaponSpiritsBonded = Math.max(0, value),
                    component -> component.weaponSpiritsBonded)
            .add()
            .append(new KeyedCodec<>("RetreatsCompleted", Codec.INTEGER),
                    (component, value) -> component.retreatsCompleted = Math.max(0, value),
                    component -> component.retreatsCompleted)
            .add()
            .append(new KeyedCodec<>("UnlockedTitles", Codec.STRING),
                    (component, value) -> component.setUnlockedTitlesString(value),
                    component -> component.getUnlockedTitlesString())
            .add()
            .build();

    public static ComponentType<EntityStore, CultivationAchievementsComponent> getComponentType() {
        return Cultivation.get().getCultivationAchievementsComponentType();
    }

    private int tribulationsSurvived;
    private int beastsBound;
    private int timesSectLeader;
    private int techniquesMasteredMax;
    private int formationsPlaced;
    private int timesForged;
    private int timesForgedAtMaxTier;
    private int weaponSpiritsBonded;
    private int retreatsCompleted;

    /**
     * LinkedHashSet drops duplicate ids and keeps first-unlock order, so the saved string lists
     * titles in the order they were unlocked.
     */
    private final Set<String> unlockedTitleIds = new LinkedHashSet<>();

    public CultivationAchievementsComponent() {}

    /**
     * Adds the other's titles into this instance's own final set, so later unlocks on one
     * component do not appear in the other.
     */
    public CultivationAchievementsComponent(@Nonnull CultivationAchievementsComponent other) {
        this.tribulationsSurvived = other.tribulationsSurvived;
        this.beastsBound = other.beastsBound;
        this.timesSectLeader = other.timesSectLeader;
        this.techniquesMasteredMax = other.techniquesMasteredMax;
        this.formationsPlaced = other.formationsPlaced;
        this.timesForged = other.timesForged;
        this.timesForgedAtMaxTier = other.timesForgedAtMaxTier;
        this.weaponSpiritsBonded = other.weaponSpiritsBonded;
        this.retreatsCompleted = other.retreatsCompleted;
        this.unlockedTitleIds.addAll(other.unlockedTitleIds);
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new CultivationAchievementsComponent(this);
    }

    public int getTribulationsSurvived() { return tribulationsSurvived; }
    /**
     * Increments are unchecked: Integer.MAX_VALUE plus one wraps negative, and the codec would
     * then load that back as 0.
     */
    public void incrementTribulationsSurvived() { tribulationsSurvived++; }

    public int getBeastsBound() { return beastsBound; }
    public void incrementBeastsBound() { beastsBound++; }

    public int getTimesSectLeader() { return timesSectLeader; }
    public void incrementTimesSectLeader() { timesSectLeader++; }

    public int getTechniquesMasteredMax() { return techniquesMasteredMax; }
    public void incrementTechniquesMasteredMax() { techniquesMasteredMax++; }

    public int getFormationsPlaced() { return formationsPlaced; }
    public void incrementFormationsPlaced() { formationsPlaced++; }

    public int getTimesForged() { return timesForged; }
    public void incrementTimesForged() { timesForged++; }

    public int getTimesForgedAtMaxTier() { return timesForgedAtMaxTier; }
    public void incrementTimesForgedAtMaxTier() { timesForgedAtMaxTier++; }

    public int getWeaponSpiritsBonded() { return weaponSpiritsBonded; }
    public void incrementWeaponSpiritsBonded() { weaponSpiritsBonded++; }

    public int getRetreatsCompleted() { return retreatsCompleted; }
    public void incrementRetreatsCompleted() { retreatsCompleted++; }

    public boolean hasUnlockedTitle(@Nonnull String titleId) {
        return unlockedTitleIds.contains(titleId);
    }

    /** Marks a title unlocked; returns true if newly unlocked. */
    public boolean markTitleUnlocked(@Nonnull String titleId) {
        // Set.add returns false for an id already present, which gives the "newly unlocked"
        // signal. Ids must not contain "|" to survive a save: "a|b" reloads as the two ids "a" and
        // "b".
        return unlockedTitleIds.add(titleId);
    }

    @Nonnull
    private String getUnlockedTitlesString() {
        // An empty set joins to an empty string, which the loader reads back as no titles;
        // {"first", "elder"} becomes "first|elder".
        return String.join("|", unlockedTitleIds);
    }

    private void setUnlockedTitlesString(@Nullable String value) {
        // Clears first so that loading replaces the current titles rather than merging with them.
        unlockedTitleIds.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        // split takes a regex, so the pipe is escaped. Tokens are not trimmed, and blank ones are
        // skipped, so "a||b" yields "a" and "b" while " a" keeps its leading space.
        for (String token : value.split("\\|")) {
            if (!token.isBlank()) {
                unlockedTitleIds.add(token);
            }
        }
    }
}
