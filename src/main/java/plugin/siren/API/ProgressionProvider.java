package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;

/**
 * Hands a cultivator's progression to another mod. While one is set through
 * {@link CultivationAPI#setProgressionProvider}, levels, progress, costs, rank labels and rank-ups
 * come from it instead of the realm and stage ladder; the plugin still runs its rituals and maps the
 * provider's state onto an equivalent realm for every realm gate.
 */
public interface ProgressionProvider {

    /** The cultivator's current level, 0-based. */
    int getLevel(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref);

    /** The highest level the provider knows. */
    int getMaxLevel();

    boolean isMaxLevel(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref);

    /** Progress toward the next level, in the provider's own unit (shown where qi would be). */
    float getProgress(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref);

    /** Progress still needed for the next level. */
    float getProgressRequiredForNext(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref);

    /** Adds progress earned by meditation and other qi sources. */
    void addProgress(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                     float amount, @Nullable PlayerRef playerRef);

    /** The realm the cultivator's level counts as, for every realm gate and realm-scaled value. */
    @Nonnull
    CultivationRealm getEquivalentRealm(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref);

    @Nonnull
    Message getRankLabel(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref);

    /** The sub-rank shown next to the rank label, or null when the provider has none. */
    @Nullable
    Message getSubRankLabel(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref);

    /**
     * The rank label for a stored level, used by leaderboards for offline players. Null (the
     * default) makes them show the realm name instead.
     */
    @Nullable
    default Message getRankLabelForLevel(int level) {
        return null;
    }

    /** The sub-rank label for a stored level, or null when there is none. */
    @Nullable
    default Message getSubRankLabelForLevel(int level) {
        return null;
    }

    /** Whether the next rank-up is a major one, run as a breakthrough ritual. */
    boolean isReadyForBreakthrough(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref);

    /** Whether the next rank-up is a minor one, run as an advancement ritual. */
    boolean isReadyForAdvancement(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref);

    float getBreakthroughDurationSeconds(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref);

    float getAdvancementDurationSeconds(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref);

    /** Performs the major rank-up once a breakthrough ritual succeeds. */
    void completeBreakthrough(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                              @Nullable PlayerRef playerRef);

    /** Performs the minor rank-up once an advancement ritual succeeds. */
    void completeAdvancement(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                             @Nullable PlayerRef playerRef);

    /** Steps the cultivator back after a failed ritual. */
    void demote(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                @Nullable PlayerRef playerRef, boolean wasBreakthrough);

    /** Flat max-health bonus for the cultivator's level, given the configured health per level. */
    float getHealthBonus(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                         float configuredHealthPerLevel);

    /** Damage multiplier for the cultivator's level, given the configured percent per level. */
    float getDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                              float configuredDamagePercentPerLevel);

    /**
     * Whether multiple cultivation profiles may be used with this provider. Off by default, since
     * a provider keeps its own state that profile switching cannot snapshot.
     */
    default boolean supportsProfiles() {
        return false;
    }
}
