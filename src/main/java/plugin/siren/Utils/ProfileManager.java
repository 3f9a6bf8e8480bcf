package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.ProfileEvents;
import plugin.siren.API.ProgressionProvider;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.GrandDao.GrandDaoManager;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;

/**
 * Stateless manager for the multi-character {@link CultivationProfilesComponent}.
 */
public final class ProfileManager {

    /** Name given to the test profile. */
    public static final String TEST_PROFILE_NAME = "Test";

    /**
     * Holds static methods only and is never instantiated.
     */
    private ProfileManager() {}

    // ── Profiles container ────────────────────────────────────────────────────
    public enum Result {
        SUCCESS,
        FULL,
        NO_SUCH_PROFILE,
        ALREADY_ACTIVE,
        CANNOT_DELETE,
        PROVIDER_ACTIVE,
        NOT_READY,
        /** The active profile is not the test profile. */
        NOT_TEST_PROFILE,
        /** A test profile needs an expiry duration but none was given. */
        DURATION_REQUIRED,
        /** A plugin cancelled the operation via a cancellable profile event. */
        BLOCKED
    }

    /**
     * Returns the player's profiles container, creating it — and seeding the first
     * profile from the player's current (single-player) state — if absent.
     */
    @Nonnull
    public static CultivationProfilesComponent getOrCreate(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {

        // The lookup and the count check are separate steps, so a container that exists but holds
        // no profiles is seeded the same way as a missing one.
        var profiles = store.getComponent(ref, CultivationProfilesComponent.getComponentType());
        if (profiles == null) {
            profiles = new CultivationProfilesComponent();
            store.putComponent(ref,
                    CultivationProfilesComponent.getComponentType(), profiles);
        }
        // After this block every caller can rely on at least one profile and an active index that
        // points at it.
        if (profiles.getProfileCount() == 0) {
            CultivationProfilesComponent.Profile first =
                    new CultivationProfilesComponent.Profile(defaultName(0));
            // The snapshot is taken from live state, so existing single-character progress becomes
            // profile 0 instead of starting empty.
            snapshotInto(store, ref, first);            // seed from current live state
            profiles.addProfile(first);
            profiles.setActiveIndex(0);
        }
        return profiles;
    }

    /**
     * Writes the player's current live progression state into the active profile.
     */
    public static void save(@Nonnull Store<EntityStore> store,
                            @Nonnull Ref<EntityStore> ref) {
        CultivationProfilesComponent profiles = store.getComponent(ref, CultivationProfilesComponent.getComponentType());
        // Save never creates the container; with no container or no profiles it does nothing.
        if (profiles == null || profiles.getProfileCount() == 0) return;
        CultivationProfilesComponent.Profile active = profiles.getActiveProfile();
        if (active == null) return;
        snapshotInto(store, ref, active);
    }

    /**
     * Saves the current profile, creates a fresh cultivator profile (a true
     * reset), makes it active, and applies it.
     * Returns {@link Result#FULL} when the {@link CultivationAPI#getMaxProfiles} cap is hit.
     */
    @Nonnull
    public static Result createAndSwitch(@Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull PlayerRef playerRef,
                                         @Nullable String name) {
        // Checked before the event, so pre-create listeners never fire while a provider has
        // profiles turned off.
        if (!providerAllowsProfiles()) return Result.PROVIDER_ACTIVE;

        // Pre-create is cancellable — bail out before mutating anything.
        if (!ProfileEvents.firePreProfileCreate(new ProfileEvents.PreProfileCreateEvent(ref, playerRef))) {
            return Result.BLOCKED;
        }

        // This call may seed the first profile, and that profile is included in the count below.
        CultivationProfilesComponent profiles = getOrCreate(store, ref);
        // Cap counts only real profiles — a test profile never consumes a slot.
        if (profiles.getRealProfileCount() >= CultivationAPI.getMaxProfiles()) return Result.FULL;

        // Must run before applyProfile overwrites the live components, or the outgoing profile's
        // progress is lost.
        save(store, ref);                               // preserve current progression

        String cleaned = sanitise(name);
        CultivationProfilesComponent.Profile fresh =
                new CultivationProfilesComponent.Profile(cleaned.isEmpty()
                        ? defaultName(profiles.getRealProfileCount()) : cleaned);
        fresh.setCreatedAtMillis(System.currentTimeMillis());

        int index = profiles.addProfile(fresh);
        // Current progress has already been saved, so this early return loses nothing.
        if (index < 0) return Result.FULL;

        // Snapshot the outgoing active profile so the switch event can report what left.
        CultivationProfilesComponent.Profile from =
                profiles.getProfile(profiles.getActiveIndex());
        profiles.setActiveIndex(index);
        // The fresh profile holds no components, so applyProfile installs empty ones for all of
        // them.
        applyProfile(store, ref, playerRef, fresh);

        // Create fires before switch; listeners for both see the same fresh profile object.
        ProfileEvents.fireProfileCreate(new ProfileEvents.ProfileCreateEvent(ref, playerRef, fresh));
        ProfileEvents.fireProfileSwitch(new ProfileEvents.ProfileSwitchEvent(ref, playerRef, from, fresh));
        return Result.SUCCESS;
    }

    // ── Test profile ──────────────────────────────────────────────────────────

    /**
     * Enters the throw-away {@link #TEST_PROFILE_NAME} test profile for
     * {@code durationMillis} ms. The first entry saves the current slot and
     * keeps it stored while the player works inside the test copy. A second
     * entry just extends the duration.
     *
     * <p>Applying the profile abandons any in-progress breakthrough ritual and
     * stops meditation, since the live cultivation state is not part of a
     * profile.
     */
    @Nonnull
    public static Result enterTest(@Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef,
                                   long durationMillis) {
        // A test profile must expire — a non-positive duration is meaningless.
        if (durationMillis <= 0L) return Result.DURATION_REQUIRED;

        CultivationProfilesComponent profiles = getOrCreate(store, ref);

        // ── Already in a test → extend its duration in place ─────────────
        int existing = profiles.getTestProfileIndex();
        // The expiry restarts from now rather than adding to the time left: 60000 ms entered at t
        // gives t + 60000 whatever remained.
        if (existing >= 0) {
            CultivationProfilesComponent.Profile current = profiles.getProfile(existing);
            if (current != null) current.setExpiresAtMillis(System.currentTimeMillis() + durationMillis);
            // No save and no apply here, so the live state inside the test is left as it is.
            if (existing == profiles.getActiveIndex()) return Result.SUCCESS;   // already inside it
            // Extended while out of the test — drop into it, saving the slot we leave.
            save(store, ref);
            // Must follow save, because save writes into whichever profile is active at that
            // moment.
            profiles.setActiveIndex(existing);
            applyProfile(store, ref, playerRef, current);
            return Result.SUCCESS;
        }

        // ── First entry → save the current slot, then build a fresh test from defaults ──
        save(store, ref);                               // preserve current progression
        // Marked as a test profile with an absolute expiry; it is not counted against the
        // real-profile cap.
        CultivationProfilesComponent.Profile test = new CultivationProfilesComponent.Profile(
                TEST_PROFILE_NAME, true, System.currentTimeMillis() + durationMillis);
        int index = profiles.addProfile(test);
        // The outgoing slot was already saved, so refusing here still leaves the player where they
        // were.
        if (index < 0) return Result.FULL;
        profiles.setActiveIndex(index);
        applyProfile(store, ref, playerRef, test);
        return Result.SUCCESS;
    }

    /**
     * Resets the active test profile back to its default (absent) components
     * without exiting the test, then re-applies it.
     */
    @Nonnull
    public static Result resetTest(@Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef) {
        CultivationProfilesComponent profiles = getOrCreate(store, ref);
        // Only works while inside the test; a stored test the player is not currently in gives
        // NOT_TEST_PROFILE.
        if (!profiles.isTestActive()) return Result.NOT_TEST_PROFILE;
        CultivationProfilesComponent.Profile test = profiles.getActiveProfile();
        if (test == null) return Result.NOT_TEST_PROFILE;

        // Nulling these makes applyProfile install fresh empty components. The name, test flag and
        // expiry stay unchanged.
        test.setCultivation(null);
        test.setRace(null);
        test.setDao(null);
        test.setSkillTree(null);
        test.setTechnique(null);
        test.setPillEffects(null);

        applyProfile(store, ref, playerRef, test);
        return Result.SUCCESS;
    }

    /**
     * Removes the test profile once its duration has elapsed. If the player is
     * currently in it, they are first bounced back to their first real profile
     * before the test is dropped.
     *
     * @return {@code true} if a test profile was actually removed.
     */
    public static boolean expireTest(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PlayerRef playerRef,
                                     long nowMillis) {
        CultivationProfilesComponent profiles = store.getComponent(ref, CultivationProfilesComponent.getComponentType());
        if (profiles == null) return false;
        int testIndex = profiles.getTestProfileIndex();
        if (testIndex < 0) return false;

        CultivationProfilesComponent.Profile test = profiles.getProfile(testIndex);
        // Expiry is judged against the caller's clock value, not the current time.
        if (test == null || !test.isExpired(nowMillis)) return false;

        // Record whether the player was inside the test before switching them out.
        boolean wasActive = testIndex == profiles.getActiveIndex();
        // Player is inside the expiring test → return them to a real profile first.
        if (wasActive) {
            // This is the first real profile in the list, not necessarily the one the player left
            // when entering the test.
            int home = profiles.getFirstRealProfileIndex();
            // Returns without removing anything, so the test stays active and a later call tries
            // again.
            if (home < 0) return false;                         // no real profile to fall back to
            CultivationProfilesComponent.Profile target = profiles.getProfile(home);
            // Switches without save, so progress made inside the test is discarded.
            profiles.setActiveIndex(home);
            applyProfile(store, ref, playerRef, target);
        }
        profiles.removeProfile(profiles.getTestProfileIndex());
        // Fires after removal. wasActive tells listeners whether the player was moved out of the
        // test.
        ProfileEvents.fireProfileExpire(new ProfileEvents.ProfileExpireEvent(ref, playerRef, test, wasActive));

        return true;
    }

    /** Profiles are available when no provider is set or the provider supports them. */
    private static boolean providerAllowsProfiles() {
        // No provider means the built-in progression is in use, which supports profiles.
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        return provider == null || provider.supportsProfiles();
    }

    /**
     * Order of checks: a missing index gives NO_SUCH_PROFILE even if it equals the active index.
     * Switching is then cancellable, and nothing is saved until the event allows it.
     */
    @Nonnull
    public static Result switchTo(@Nonnull Store<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef,
                                  int index) {
        if (!providerAllowsProfiles()) return Result.PROVIDER_ACTIVE;
        CultivationProfilesComponent profiles = getOrCreate(store, ref);
        CultivationProfilesComponent.Profile target = profiles.getProfile(index);
        if (target == null) return Result.NO_SUCH_PROFILE;
        if (index == profiles.getActiveIndex()) return Result.ALREADY_ACTIVE;

        // Captured before the pre-switch event so listeners see both the outgoing and the incoming
        // profile.
        CultivationProfilesComponent.Profile from = profiles.getActiveProfile();
        // Pre-switch is cancellable — the active profile is left untouched.
        if (!ProfileEvents.firePreProfileSwitch(
                new ProfileEvents.PreProfileSwitchEvent(ref, playerRef, from, target))) {
            return Result.BLOCKED;
        }

        // Must precede setActiveIndex so the outgoing profile, not the target, receives the live
        // state.
        save(store, ref);                               // persist outgoing profile
        profiles.setActiveIndex(index);
        applyProfile(store, ref, playerRef, target);

        ProfileEvents.fireProfileSwitch(new ProfileEvents.ProfileSwitchEvent(ref, playerRef, from, target));
        return Result.SUCCESS;
    }

    /**
     * Has no provider check. Events fire only when the entity has a valid PlayerRef; otherwise
     * deletion proceeds silently.
     */
    @Nonnull
    public static Result delete(@Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref,
                                int index) {
        CultivationProfilesComponent profiles = getOrCreate(store, ref);
        CultivationProfilesComponent.Profile target = profiles.getProfile(index);
        if (target == null) return Result.NO_SUCH_PROFILE;

        // Looked up here because delete is not given a PlayerRef by its caller.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());

        // Pre-delete is cancellable — only honored when a live PlayerRef exists.
        if (playerRef != null && playerRef.isValid()
                && !ProfileEvents.firePreProfileDelete(new ProfileEvents.PreProfileDeleteEvent(ref, playerRef, target))) {
            return Result.BLOCKED;
        }

        // The pre-delete event has already fired, so listeners can see a request that then ends as
        // CANNOT_DELETE.
        if (!profiles.removeProfile(index)) return Result.CANNOT_DELETE;

        if (playerRef != null && playerRef.isValid()) {
            ProfileEvents.fireProfileDelete(new ProfileEvents.ProfileDeleteEvent(ref, playerRef, target));
        }
        return Result.SUCCESS;
    }

    /**
     * A null or blank name falls back to the index-based default, so index 0 becomes "Profile 1".
     * Fires no events.
     */
    @Nonnull
    public static Result rename(@Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref,
                                int index, @Nullable String name) {
        CultivationProfilesComponent profiles = getOrCreate(store, ref);
        CultivationProfilesComponent.Profile profile = profiles.getProfile(index);
        if (profile == null) return Result.NO_SUCH_PROFILE;
        String cleaned = sanitise(name);
        profile.setName(cleaned.isEmpty() ? defaultName(index) : cleaned);
        return Result.SUCCESS;
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    /** Copies each progression component currently on {@code ref} into {@code profile}. */
    private static void snapshotInto(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull CultivationProfilesComponent.Profile profile) {
        // A new instance is built from each live component, so the profile never holds the live
        // object itself.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // A missing component is stored as null, which applyProfile later turns into a fresh empty
        // one.
        profile.setCultivation(cultivation == null ? null : new CultivationComponent(cultivation));

        RaceComponent race = store.getComponent(ref, RaceComponent.getComponentType());
        profile.setRace(race == null ? null : new RaceComponent(race));

        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        profile.setDao(dao == null ? null : new DaoComponent(dao));

        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        profile.setSkillTree(tree == null ? null : new SkillTreeComponent(tree));

        TechniqueComponent technique = store.getComponent(ref, TechniqueComponent.getComponentType());
        profile.setTechnique(technique == null ? null : new TechniqueComponent(technique));

        PillEffectComponent pills = store.getComponent(ref, PillEffectComponent.getComponentType());
        profile.setPillEffects(pills == null ? null : new PillEffectComponent(pills));

        // Remember the player's current sect name on the profile.
        PlayerRef ownerRef = store.getComponent(ref, PlayerRef.getComponentType());
        Sect sect = ownerRef == null
                ? null : SectManager.getSectOf(ownerRef.getUuid());
        // Stores the sect name, or an empty string when there is no PlayerRef or no sect.
        profile.setSectNameAtLastActive(sect == null ? "" : sect.getName());
    }

    /**
     * Overwrites the player's progression components from {@code profile}
     * (or installs fresh empties for any the profile never had), resets the
     * live cultivation state, then refreshes stats, HUD and granted techniques.
     */
    private static void applyProfile(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PlayerRef playerRef,
                                     @Nonnull CultivationProfilesComponent.Profile profile) {
        // Kept in a local because the stat and HUD refresh below must use this same instance.
        CultivationComponent cultivation = profile.getCultivation() == null
                ? new CultivationComponent()
                : new CultivationComponent(profile.getCultivation());
        // Every component is put even when empty, so nothing of the previous character stays on
        // the entity.
        store.putComponent(ref, CultivationComponent.getComponentType(), cultivation);

        store.putComponent(ref, RaceComponent.getComponentType(),
                profile.getRace() == null ? new RaceComponent()
                        : new RaceComponent(profile.getRace()));

        store.putComponent(ref, DaoComponent.getComponentType(),
                profile.getDao() == null ? new DaoComponent()
                        : new DaoComponent(profile.getDao()));

        store.putComponent(ref, SkillTreeComponent.getComponentType(),
                profile.getSkillTree() == null ? new SkillTreeComponent()
                        : new SkillTreeComponent(profile.getSkillTree()));

        store.putComponent(ref, TechniqueComponent.getComponentType(),
                profile.getTechnique() == null ? new TechniqueComponent()
                        : new TechniqueComponent(profile.getTechnique()));

        store.putComponent(ref, PillEffectComponent.getComponentType(),
                profile.getPillEffects() == null ? new PillEffectComponent()
                        : new PillEffectComponent(profile.getPillEffects()));

        // Reset the live state. CultivationStateComponent is not part of the
        // profile, so it is replaced with a fresh one on every switch.
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // With no state component, none is added.
        if (state != null) {
            // Switching characters abandons any in-progress breakthrough ritual.
            CultivationManager.abandonBreakthroughRitual(store, ref, state);
            // Stop meditation and its animation for the outgoing character.
            if (state.isMeditating()) {
                state.setMeditating(false);
                CultivationManager.setMeditationAnimation(store, ref, false);
            }
            // Replaced only after ritual and meditation teardown have used the old state.
            store.putComponent(ref, CultivationStateComponent.getComponentType(), new CultivationStateComponent());
        }

        // Align stats with the incoming character's realm.
        CultivationManager.applyRealmStats(store, ref, cultivation);

        CultivationManager.refreshHud(store, ref, cultivation);

        // Restore techniques earned outside the profile.
        if (QuestManager.hasCompleted(store, ref, "cultivation:rootsOfRuinCh5")) {
            TechniqueUnlockManager.grantSanctioned(
                    store, ref, null, Technique.VOIDSCAR_RECLAMATION, null);
        }

        // Restore Transcendent Reckoning whenever the player is Transcendent.
        AscensionComponent ascension = store.getComponent(ref, AscensionComponent.getComponentType());
        // Ascension is not stored in a profile, so it carries across switches and the technique
        // follows it.
        if (ascension != null && AscensionManager.isTranscendent(ascension)) {
            TechniqueUnlockManager.grantSanctioned(
                    store, ref, null, Technique.TRANSCENDENT_RECKONING, null);
        }

        // Grand Dao technique: grant and announce it if it applies to this character.
        GrandDaoManager.maybeGrantAndAnnounce(store, ref, playerRef);
    }

    @Nonnull
    private static String defaultName(int index) {
        // One-based: index 0 gives "Profile 1".
        return "Profile " + (index + 1);
    }

    @Nonnull
    private static String sanitise(@Nullable String name) {
        // An empty result tells callers to use the default name.
        if (name == null) return "";
        String trimmed = name.trim();
        // Trims first, then cuts to 24 characters, so a 30-character name keeps its first 24.
        return trimmed.length() > 24 ? trimmed.substring(0, 24) : trimmed;
    }
}
