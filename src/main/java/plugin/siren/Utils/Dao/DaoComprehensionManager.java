package plugin.siren.Utils.Dao;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DaoComprehensionEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceManager;
import plugin.siren.Utils.Text;

/**
 * The registry of Personal Daos (Ways) and the rules of comprehending them: gaining comprehension,
 * manifesting a Way once it crosses its threshold, setting one aside, and the Heavenly Dao
 * fraction other systems scale on. Enlightenment rolls are delegated to the roller installed at
 * start-up, so this class does not depend on how enlightenment works.
 */
public final class DaoComprehensionManager {

    /** Rolls a Dao Enlightenment after {@code gained} comprehension of {@code dao}. */
    @FunctionalInterface
    public interface EnlightenmentRoller {
        void tryRoll(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                     @Nullable PlayerRef playerRef, @Nonnull PersonalDao dao, float gained);
    }

    /** Outcome of {@link #setAside} and {@link #manifest}. */
    public enum ChangeResult {
        SUCCESS,
        DISABLED,
        UNKNOWN,
        NOT_MANIFESTED,
        ALREADY_MANIFESTED,
        BELOW_THRESHOLD,
        NO_FREE_SLOT,
        ON_COOLDOWN
    }

    /** Registration order is display order. */
    private static final Map<String, PersonalDao> PERSONAL_DAOS = new LinkedHashMap<>();

    private static final long MILLIS_PER_HOUR = 3_600_000L;

    @Nullable
    private static volatile EnlightenmentRoller enlightenmentRoller;

    private DaoComprehensionManager() {
    }

    @Nonnull
    private static DaoComprehensionConfig config() {
        return Cultivation.getDaoComprehensionConfig().get();
    }

    // ── Registry ─────────────────────────────────────────────────────────

    /** Registers a Way; a later registration under the same key replaces the earlier one. */
    public static synchronized void register(@Nonnull PersonalDao dao) {
        PERSONAL_DAOS.put(dao.getKey(), dao);
    }

    @Nullable
    public static synchronized PersonalDao getPersonalDao(@Nullable String key) {
        return key == null ? null : PERSONAL_DAOS.get(key);
    }

    /** A snapshot of the registered Ways in registration order. */
    @Nonnull
    public static synchronized Collection<PersonalDao> getPersonalDaos() {
        return Collections.unmodifiableCollection(new ArrayList<>(PERSONAL_DAOS.values()));
    }

    /** Installs the roller every comprehension gain consults; null turns enlightenment off. */
    public static void setEnlightenmentRoller(@Nullable EnlightenmentRoller roller) {
        enlightenmentRoller = roller;
    }

    // ── Component access ─────────────────────────────────────────────────

    @Nullable
    public static DaoComprehensionComponent getIfPresent(@Nonnull ComponentAccessor<EntityStore> store,
                                                         @Nonnull Ref<EntityStore> ref) {
        return store.getComponent(ref, DaoComprehensionComponent.getComponentType());
    }

    @Nonnull
    public static DaoComprehensionComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> store,
                                                        @Nonnull Ref<EntityStore> ref) {
        DaoComprehensionComponent component = getIfPresent(store, ref);
        if (component == null) {
            component = new DaoComprehensionComponent();
            store.putComponent(ref, DaoComprehensionComponent.getComponentType(), component);
        }
        return component;
    }

    // ── Heavenly Dao ─────────────────────────────────────────────────────

    /** Heavenly Dao as a fraction of its max, 0..1; 0 while it is switched off. */
    public static float getHeavenlyFraction(@Nonnull ComponentAccessor<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref) {
        DaoComprehensionConfig config = config();
        if (!config.isHeavenlyDaoEnabled()) {
            return 0f;
        }
        DaoComprehensionComponent component = getIfPresent(store, ref);
        if (component == null) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, component.getHeavenly() / config.getHeavenlyDaoMax()));
    }

    // ── Personal Daos ────────────────────────────────────────────────────

    public static boolean isPersonalDaoManifested(@Nonnull ComponentAccessor<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  @Nonnull String key) {
        if (!config().isPersonalDaoEnabled()) {
            return false;
        }
        DaoComprehensionComponent component = getIfPresent(store, ref);
        return component != null && component.isManifested(key);
    }

    /**
     * How strong a manifested Way is: its comprehension as a fraction of its max, 0..1. An
     * unmanifested Way (or the system switched off) has no strength at all.
     */
    public static float getManifestedFraction(@Nonnull ComponentAccessor<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nonnull String key) {
        if (!isPersonalDaoManifested(store, ref, key)) {
            return 0f;
        }
        PersonalDao dao = getPersonalDao(key);
        DaoComprehensionComponent component = getIfPresent(store, ref);
        if (dao == null || component == null) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, component.getPersonalComprehension(key) / dao.getMaxComprehension()));
    }

    /**
     * Adds comprehension of the Way {@code key} (scaled by the player's Dao Inheritance bonus,
     * capped at its max), reports it to listeners, manifests the Way if it now qualifies, and lets
     * the enlightenment roller have its chance.
     *
     * @return the comprehension actually added
     */
    public static float gain(@Nonnull ComponentAccessor<EntityStore> store,
                             @Nonnull Ref<EntityStore> ref,
                             @Nullable PlayerRef playerRef,
                             @Nonnull String key,
                             float amount) {
        // A Dao Inheritance web speeds every member's comprehension.
        if (playerRef != null) {
            amount *= DaoInheritanceManager.getComprehensionMultiplier(playerRef.getUuid());
        }
        float added = add(store, ref, playerRef, key, amount);
        EnlightenmentRoller roller = enlightenmentRoller;
        PersonalDao dao = getPersonalDao(key);
        if (added > 0f && roller != null && dao != null) {
            roller.tryRoll(store, ref, playerRef, dao, added);
        }
        return added;
    }

    /**
     * {@link #gain} without the enlightenment roll, for comprehension an enlightenment itself
     * grants (a roll there could chain forever).
     */
    public static float add(@Nonnull ComponentAccessor<EntityStore> store,
                            @Nonnull Ref<EntityStore> ref,
                            @Nullable PlayerRef playerRef,
                            @Nonnull String key,
                            float amount) {
        if (amount <= 0f || !config().isPersonalDaoEnabled()) {
            return 0f;
        }
        PersonalDao dao = getPersonalDao(key);
        if (dao == null) {
            return 0f;
        }
        DaoComprehensionComponent component = getOrCreate(store, ref);
        float before = component.getPersonalComprehension(key);
        float after = Math.min(dao.getMaxComprehension(), before + amount);
        float added = after - before;
        if (added <= 0f) {
            return 0f;
        }
        component.setPersonalComprehension(key, after);
        DaoComprehensionEvents.firePersonalDaoComprehension(
                new DaoComprehensionEvents.PersonalDaoComprehensionEvent(playerRef, dao, added, after));
        if (before < dao.getMaxComprehension() && after >= dao.getMaxComprehension() && isOnline(playerRef)) {
            playerRef.sendMessage(Text.of("server.cultivation.daoComprehension.playerMsg.mastered")
                    .param("dao", dao.getName()));
        }
        tryAutoManifest(component, dao, playerRef);
        DaoMasteryLeaderboard.record(store, ref, playerRef, component);
        return added;
    }

    /**
     * Takes comprehension away (the Devil Dao's hunger); never below 0. A manifested Way that
     * falls under its threshold stops being manifested.
     */
    public static void drain(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             @Nonnull DaoComprehensionComponent component, @Nonnull PersonalDao dao,
                             float amount, @Nullable PlayerRef playerRef) {
        if (amount <= 0f) {
            return;
        }
        String key = dao.getKey();
        float after = Math.max(0f, component.getPersonalComprehension(key) - amount);
        component.setPersonalComprehension(key, after);
        // Fading is not a choice, so the Way is not marked set aside: once fed again it
        // manifests on its own.
        if (after < dao.getManifestThreshold() && component.unmanifest(key) && isOnline(playerRef)) {
            playerRef.sendMessage(Text.of("server.cultivation.daoComprehension.playerMsg.faded")
                    .param("dao", dao.getName()));
        }
        DaoMasteryLeaderboard.record(store, ref, playerRef, component);
    }

    /**
     * Manifests a Way that has crossed its threshold, provided it was not set aside, a slot is
     * free and no set-aside cooldown is running.
     */
    private static void tryAutoManifest(@Nonnull DaoComprehensionComponent component, @Nonnull PersonalDao dao,
                                        @Nullable PlayerRef playerRef) {
        String key = dao.getKey();
        if (component.isManifested(key) || component.isSetAside(key)) {
            return;
        }
        if (canManifest(component, dao) == ChangeResult.SUCCESS) {
            doManifest(component, dao, playerRef);
        }
    }

    @Nonnull
    private static ChangeResult canManifest(@Nonnull DaoComprehensionComponent component, @Nonnull PersonalDao dao) {
        String key = dao.getKey();
        if (component.isManifested(key)) {
            return ChangeResult.ALREADY_MANIFESTED;
        }
        if (component.getPersonalComprehension(key) < dao.getManifestThreshold()) {
            return ChangeResult.BELOW_THRESHOLD;
        }
        if (component.getManifestedKeys().size() >= config().getPersonalDaoMaxManifested()) {
            return ChangeResult.NO_FREE_SLOT;
        }
        if (System.currentTimeMillis() < component.getSetAsideCooldownUntilMillis()) {
            return ChangeResult.ON_COOLDOWN;
        }
        return ChangeResult.SUCCESS;
    }

    private static void doManifest(@Nonnull DaoComprehensionComponent component, @Nonnull PersonalDao dao,
                                   @Nullable PlayerRef playerRef) {
        component.manifest(dao.getKey());
        if (isOnline(playerRef)) {
            playerRef.sendMessage(Text.of("server.cultivation.daoComprehension.playerMsg.manifested")
                    .param("dao", dao.getName()));
            if (config().isDaoEnlightenmentBroadcastManifestations()) {
                broadcast(Text.of("server.cultivation.daoComprehension.broadcast.manifested")
                        .param("player", playerRef.getUsername())
                        .param("dao", dao.getName()), playerRef);
            }
        }
    }

    /**
     * Puts a manifested Way down: it keeps its comprehension but stops working, and for the
     * set-aside cooldown no Way can take the freed slot.
     */
    @Nonnull
    public static ChangeResult setAside(@Nonnull ComponentAccessor<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nullable PlayerRef playerRef,
                                        @Nonnull String key) {
        DaoComprehensionConfig config = config();
        if (!config.isPersonalDaoEnabled()) {
            return ChangeResult.DISABLED;
        }
        PersonalDao dao = getPersonalDao(key);
        if (dao == null) {
            return ChangeResult.UNKNOWN;
        }
        DaoComprehensionComponent component = getOrCreate(store, ref);
        if (!component.setAside(key)) {
            return ChangeResult.NOT_MANIFESTED;
        }
        long cooldownMillis = (long) (config.getPersonalDaoSetAsideCooldownHours() * MILLIS_PER_HOUR);
        component.setSetAsideCooldownUntilMillis(System.currentTimeMillis() + cooldownMillis);
        DaoMasteryLeaderboard.record(store, ref, playerRef, component);
        return ChangeResult.SUCCESS;
    }

    /** Manifests a Way by the cultivator's own choice, set-aside ones included. */
    @Nonnull
    public static ChangeResult manifest(@Nonnull ComponentAccessor<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nullable PlayerRef playerRef,
                                        @Nonnull String key) {
        if (!config().isPersonalDaoEnabled()) {
            return ChangeResult.DISABLED;
        }
        PersonalDao dao = getPersonalDao(key);
        if (dao == null) {
            return ChangeResult.UNKNOWN;
        }
        DaoComprehensionComponent component = getOrCreate(store, ref);
        ChangeResult result = canManifest(component, dao);
        if (result == ChangeResult.SUCCESS) {
            doManifest(component, dao, playerRef);
            DaoMasteryLeaderboard.record(store, ref, playerRef, component);
        }
        return result;
    }

    private static boolean isOnline(@Nullable PlayerRef playerRef) {
        return playerRef != null && playerRef.isValid();
    }

    private static void broadcast(@Nonnull Message message, @Nonnull PlayerRef except) {
        Universe universe = Universe.get();
        if (universe == null) {
            return;
        }
        for (PlayerRef other : universe.getPlayers()) {
            if (other != null && other.isValid() && !other.getUuid().equals(except.getUuid())) {
                other.sendMessage(message);
            }
        }
    }
}
