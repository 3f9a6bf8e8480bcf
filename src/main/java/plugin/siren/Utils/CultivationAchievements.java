package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.API.ForgingEvents;
import plugin.siren.API.FormationEvents;
import plugin.siren.API.TechniqueEvents;
import plugin.siren.API.WeaponSpiritEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationAchievementsComponent;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.GrandDao.GrandDaoManager;

/**
 * Milestone titles unlocked by cumulative feats. Each achievement keeps a cumulative
 * count on {@link CultivationAchievementsComponent} and unlocks its registered
 * {@link CultivationTitle} once the threshold is crossed.
 *
 * <p>{@link #registerHooks} subscribes to {@link TechniqueEvents}, {@link FormationEvents},
 * {@link ForgingEvents} and {@link WeaponSpiritEvents}. The remaining feats are fed by
 * their callers (see {@link #onTribulationEndured}, {@link #onBeastBound}, {@link
 * #onRetreatCompleted}, {@link #onBecameSectLeader}).
 */
public final class CultivationAchievements {
    /**
     * Only static entry points; this class is never instantiated.
     */
    private CultivationAchievements() {}

    // \u2500 achievement_stormtempered \u2014 endured a heavenly tribulation \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    public static final String TITLE_TRIBULATIONS = "cultivation:achievement:stormTempered";
    /**
     * Each threshold is read in two places: the live unlock check in its feed method and the
     * title's unlocked predicate in registerTitles. Changing the constant moves both, and the
     * hint's count too.
     */
    public static final int THRESHOLD_TRIBULATIONS = 10;

    // \u2500 achievement_beastwhisperer \u2014 bound soul spirits \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    public static final String TITLE_BEASTS = "cultivation:achievement:beastWhisperer";
    public static final int THRESHOLD_BEASTS = 5;

    // \u2500 achievement_sectfounder \u2014 times appointed sect leader \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    public static final String TITLE_SECT_LEADER = "cultivation:achievement:sectFounder";
    /**
     * With a threshold of 1, the first appointment unlocks the title.
     */
    public static final int THRESHOLD_SECT_LEADER = 1;

    // \u2500 achievement_grandmasterofarts \u2014 masteries brought to their top stage \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    public static final String TITLE_TECHNIQUES = "cultivation:achievement:grandmasterOfArts";
    public static final int THRESHOLD_TECHNIQUES = 3;

    // \u2500 achievement_arraymaster \u2014 formation pieces placed \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    public static final String TITLE_FORMATIONS = "cultivation:achievement:arrayMaster";
    public static final int THRESHOLD_FORMATIONS = 10;

    /** Whether cultivation achievement tracking is active (the component type is registered). */
    public static boolean isEnabled() {
        // The check is against the component type being registered, not any one entity having the
        // component.
        return Cultivation.get().getCultivationAchievementsComponentType() != null;
    }

    /** The achievements component, or {@code null} when the entity has none. Non-creating. */
    @Nullable
    public static CultivationAchievementsComponent getIfPresent(
            @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        // Never adds the component. An entity without it is skipped by every feed method, so its
        // feats are not counted at all.
        return accessor.getComponent(ref, CultivationAchievementsComponent.getComponentType());
    }

    // \u2500 feed API \u2014 called by the feats' completion sites \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    /** A tribulation was endured. */
    public static void onTribulationEndured(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
        // A player without the component gets nothing: no count and no title.
        CultivationAchievementsComponent c = getIfPresent(accessor, ref);
        if (c == null) return;
        // Increment before the check so the feat that crosses the line unlocks it. With a
        // threshold of 10, counts 9 to 10 unlock on the tenth tribulation.
        c.incrementTribulationsSurvived();
        // Called on every feat past the threshold too. The banner only fires when
        // markTitleUnlocked reports a first unlock.
        checkUnlock(playerRef, c, TITLE_TRIBULATIONS,
                c.getTribulationsSurvived() >= THRESHOLD_TRIBULATIONS,
                "server.customUI.cultivation.title.achievement.stormTempered",
                "server.cultivation.achievement.playerMsg.unlockedStormTempered");
    }

    /** A soul spirit was bound to the player. */
    public static void onBeastBound(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
        CultivationAchievementsComponent c = getIfPresent(accessor, ref);
        if (c == null) return;
        // Same increment-then-check order. With a threshold of 5, the fifth binding unlocks.
        c.incrementBeastsBound();
        checkUnlock(playerRef, c, TITLE_BEASTS, c.getBeastsBound() >= THRESHOLD_BEASTS,
                "server.customUI.cultivation.title.achievement.beastWhisperer",
                "server.cultivation.achievement.playerMsg.unlockedBeastWhisperer");
    }

    /** A seclusion completed. No title hangs off this count; it is only tracked on the
     *  component. */
    public static void onRetreatCompleted(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
        CultivationAchievementsComponent c = getIfPresent(accessor, ref);
        if (c == null) return;
        // playerRef is unused here because no title or message follows from this count.
        c.incrementRetreatsCompleted();
    }

    /** The player became sect leader. Looks up the online player and updates the
     *  component on their world thread. */
    public static void onBecameSectLeader(@Nonnull UUID leader) {
        // Takes only a UUID, so the caller need not be on the player's world thread. An offline or
        // invalid player's appointment is dropped, not queued.
        PlayerRef playerRef = Universe.get().getPlayer(leader);
        if (playerRef == null || !playerRef.isValid()) return;
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // The world serves as the executor, so the component is read and mutated on that world's
        // thread, not the caller's.
        CompletableFuture.runAsync(() -> {
            // Looked up again inside the task because the entity may have lost the component or
            // gone away before the task runs.
            CultivationAchievementsComponent c = getIfPresent(store, ref);
            if (c == null) return;
            c.incrementTimesSectLeader();
            checkUnlock(playerRef, c, TITLE_SECT_LEADER,
                    c.getTimesSectLeader() >= THRESHOLD_SECT_LEADER,
                    "server.customUI.cultivation.title.achievement.sectFounder",
                    "server.cultivation.achievement.playerMsg.unlockedSectFounder");
        }, world);
    }

    // \u2500 observer hookups \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    /**
     * Subscribe to the technique, formation, forging and weapon-spirit events.
     */
    public static void registerHooks() {
        // Of all the feeds, only these four arrive through event subscriptions. Tribulation,
        // beast, retreat and sect-leader counts depend on their callers invoking the public
        // methods.
        TechniqueEvents.onTechniqueMasteryAdvance(CultivationAchievements::onTechniqueMasteryAdvance);
        FormationEvents.onFormationPlace(CultivationAchievements::onFormationPlace);
        ForgingEvents.onForgeComplete(CultivationAchievements::onForgeComplete);
        WeaponSpiritEvents.onWeaponSpiritAwaken(CultivationAchievements::onWeaponSpiritAwaken);
    }

    /**
     * Unlike the formation and weapon-spirit handlers, this one touches the component directly in
     * the event callback without a hop to the world thread.
     */
    private static void onTechniqueMasteryAdvance(@Nonnull TechniqueEvents.TechniqueMasteryAdvanceEvent event) {
        // Cheap early-out before the component lookup: only the advance that BRINGS a
        // technique to its top stage counts as a mastered art.
        if (event.stage() < TechniqueMasteryManager.getMaxStageIndex()) return;
        Ref<EntityStore> ref = event.ref();
        // The event's ref can be null or stale. Either way, the advance is ignored.
        if (ref == null || !ref.isValid()) return;
        CultivationAchievementsComponent c = getIfPresent(ref.getStore(), ref);
        if (c == null) return;
        c.incrementTechniquesMasteredMax();
        checkUnlock(event.player(), c, TITLE_TECHNIQUES,
                c.getTechniquesMasteredMax() >= THRESHOLD_TECHNIQUES,
                "server.customUI.cultivation.title.achievement.grandmasterOfArts",
                "server.cultivation.achievement.playerMsg.unlockedGrandmasterOfArts");
    }

    private static void onFormationPlace(@Nonnull FormationEvents.FormationPlaceEvent event) {
        // The event carries only the owner's UUID. Placements by an owner who is not online are
        // not counted.
        PlayerRef playerRef = Universe.get().getPlayer(event.owner());
        if (playerRef == null || !playerRef.isValid()) return;
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // Update the component on the owner's world thread.
        CompletableFuture.runAsync(() -> {
            CultivationAchievementsComponent c = getIfPresent(store, ref);
            if (c == null) return;
            c.incrementFormationsPlaced();
            checkUnlock(playerRef, c, TITLE_FORMATIONS,
                    c.getFormationsPlaced() >= THRESHOLD_FORMATIONS,
                    "server.customUI.cultivation.title.achievement.arrayMaster",
                    "server.cultivation.achievement.playerMsg.unlockedArrayMaster");
        }, world);
    }

    /**
     * No title is checked here. Forging only feeds the two forge counters and the Grand Dao check.
     */
    private static void onForgeComplete(@Nonnull ForgingEvents.ForgeCompleteEvent event) {
        // Only a successful forge on a live entity counts.
        if (event.outcome() != ForgingEvents.ForgeOutcome.SUCCESS) return;
        Ref<EntityStore> ref = event.ref();
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        CultivationAchievementsComponent c = getIfPresent(store, ref);
        if (c == null) return;
        // Every successful forge counts, whatever its tier. The max-tier count below is a subset
        // of this one.
        c.incrementTimesForged();
        // The max tier is read from the forging config on each event, so a config change applies
        // to later forges. A target above the max also counts as max tier.
        if (event.targetTier() >= Cultivation.getForgingConfig().get().getForgeMaxTier()) {
            c.incrementTimesForgedAtMaxTier();
            // A max-tier forge may grant the Grand Dao; check that on the world thread.
            PlayerRef playerRef = event.player();
            World world = store.getExternalData().getWorld();
            // Queued after both increments, so the Grand Dao check sees the updated max-tier
            // count.
            CompletableFuture.runAsync(
                    () -> GrandDaoManager.maybeGrantAndAnnounce(store, ref, playerRef), world);
        }
    }

    private static void onWeaponSpiritAwaken(@Nonnull WeaponSpiritEvents.WeaponSpiritAwakenEvent event) {
        // No title hangs off this count; the bond is only tracked on the component.
        PlayerRef playerRef = event.owner();
        // Unlike the formation event, the owner arrives as a PlayerRef, so no Universe lookup is
        // needed.
        if (playerRef == null || !playerRef.isValid()) return;
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        CompletableFuture.runAsync(() -> {
            CultivationAchievementsComponent c = getIfPresent(store, ref);
            if (c == null) return;
            c.incrementWeaponSpiritsBonded();
        }, world);
    }

    // \u2500 shared unlock plumbing \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500

    /**
     * Marks the achievement's title unlocked once its threshold is reached and, on the
     * first unlock, shows the event-title banner plus a chat line to the player if they
     * are still valid. Repeats are silent no-ops.
     */
    private static void checkUnlock(@Nullable PlayerRef playerRef,
            @Nonnull CultivationAchievementsComponent c, @Nonnull String titleId,
            boolean thresholdReached, @Nonnull String titleNameKey, @Nonnull String playerMsgKey) {
        // The threshold test short-circuits first, so markTitleUnlocked is only called once the
        // count qualifies. The title is marked even when the player is offline; only the banner
        // and chat line are skipped.
        if (!thresholdReached || !c.markTitleUnlocked(titleId)) return;
        // A null or invalid player still keeps the unlock. There is no later retry of the
        // announcement.
        if (playerRef == null || !playerRef.isValid()) return;

        EventTitleUtil.showEventTitleToPlayer(
                playerRef,
                Text.of("server.cultivation.achievement.title.unlocked"),
                Text.of("server.cultivation.achievement.title.unlockedSub")
                        .param("title", Text.of(titleNameKey)),
                true);
        playerRef.sendMessage(Text.of(playerMsgKey));
    }

    /** Registers one permanent title per feat. */
    public static void registerTitles() {
        // The predicate derives unlock status from the counter alone. It agrees with checkUnlock
        // because both compare against the same constant.
        CultivationAPI.registerTitle(CultivationTitle.builder(TITLE_TRIBULATIONS)
                .name("server.customUI.cultivation.title.achievement.stormTempered")
                .section("server.customUI.cultivation.title.section.achievement")
                .unlocked((store, ref, p) -> statAtLeast(store, ref,
                        CultivationAchievementsComponent::getTribulationsSurvived,
                        THRESHOLD_TRIBULATIONS))
                .hint(() -> Text.of("server.customUI.cultivation.title.hint.achievement.stormTempered")
                        .param("count", THRESHOLD_TRIBULATIONS))
                .build());

        CultivationAPI.registerTitle(CultivationTitle.builder(TITLE_BEASTS)
                .name("server.customUI.cultivation.title.achievement.beastWhisperer")
                .section("server.customUI.cultivation.title.section.achievement")
                .unlocked((store, ref, p) -> statAtLeast(store, ref,
                        CultivationAchievementsComponent::getBeastsBound, THRESHOLD_BEASTS))
                .hint(() -> Text.of("server.customUI.cultivation.title.hint.achievement.beastWhisperer")
                        .param("count", THRESHOLD_BEASTS))
                .build());

        // No count parameter in this hint, unlike the others. It takes the plain key form.
        CultivationAPI.registerTitle(CultivationTitle.builder(TITLE_SECT_LEADER)
                .name("server.customUI.cultivation.title.achievement.sectFounder")
                .section("server.customUI.cultivation.title.section.achievement")
                .unlocked((store, ref, p) -> statAtLeast(store, ref,
                        CultivationAchievementsComponent::getTimesSectLeader, THRESHOLD_SECT_LEADER))
                .hint("server.customUI.cultivation.title.hint.achievement.sectFounder")
                .build());

        CultivationAPI.registerTitle(CultivationTitle.builder(TITLE_TECHNIQUES)
                .name("server.customUI.cultivation.title.achievement.grandmasterOfArts")
                .section("server.customUI.cultivation.title.section.achievement")
                .unlocked((store, ref, p) -> statAtLeast(store, ref,
                        CultivationAchievementsComponent::getTechniquesMasteredMax,
                        THRESHOLD_TECHNIQUES))
                .hint(() -> Text.of("server.customUI.cultivation.title.hint.achievement.grandmasterOfArts")
                        .param("count", THRESHOLD_TECHNIQUES))
                .build());

        CultivationAPI.registerTitle(CultivationTitle.builder(TITLE_FORMATIONS)
                .name("server.customUI.cultivation.title.achievement.arrayMaster")
                .section("server.customUI.cultivation.title.section.achievement")
                .unlocked((store, ref, p) -> statAtLeast(store, ref,
                        CultivationAchievementsComponent::getFormationsPlaced, THRESHOLD_FORMATIONS))
                .hint(() -> Text.of("server.customUI.cultivation.title.hint.achievement.arrayMaster")
                        .param("count", THRESHOLD_FORMATIONS))
                .build());
    }

    /** Reads one achievement counter. */
    private interface StatGetter {
        /**
         * Lets statAtLeast stay generic over which counter each title reads.
         */
        int get(@Nonnull CultivationAchievementsComponent component);
    }

    /**
     * {@code true} when the entity's achievements component exists and the read stat has
     * reached {@code threshold}. An absent component is simply "not met".
     */
    private static boolean statAtLeast(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull StatGetter getter, int threshold) {
        CultivationAchievementsComponent c = store.getComponent(ref,
                CultivationAchievementsComponent.getComponentType());
        // A missing component reads as "not met" rather than as a zero stat passing a zero
        // threshold.
        return c != null && getter.get(c) >= threshold;
    }
}
