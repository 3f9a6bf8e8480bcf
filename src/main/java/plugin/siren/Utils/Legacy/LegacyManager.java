/*
 * Keeps a map of which heir each benefactor has chosen, an index from each heir back to its
 * benefactors, and a queue of pending grants, and writes all of it to the LegacyData config file
 * after each change. init loads that state from the file and register hooks profile deletion. When
 * a non-test profile is deleted and its owner has an heir, requestPayout works out a reduction
 * percent from the retiring realm and lets a pre-event adjust or cancel it. The grant is then
 * applied on the heir's world thread or queued for deliverPendingGrants. Both ways of applying a
 * grant scale it by how new the heir's profile is, and neither replaces an active buff that is
 * equal or stronger.
 */
package plugin.siren.Utils.Legacy;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.LegacyEvents;
import plugin.siren.API.ProfileEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.Utils.Config.LegacyConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceManager;
import plugin.siren.Utils.Text;

public final class LegacyManager {

    /**
     * Stays null until init runs, and persist, deliverPendingGrants and mutateAndPersist do
     * nothing while it is null.
     */
    private static Config<LegacyData> dataFile;

    /**
     * SELF means a player tried to name themselves as heir, and DISABLED means the legacy config
     * switch is off.
     */
    public enum Result {
        SUCCESS,
        DISABLED,
        SELF
    }

    /**
     * Each benefactor has at most one heir here, while REVERSE_HEIRS lists every benefactor per
     * heir. indexReverse and unindexReverse keep the two in step. Emptied reverse lists stay in
     * the map, and readers treat them as having no benefactors.
     */
    private static final Map<UUID, UUID> HEIRS = new ConcurrentHashMap<>();
    private static final Map<UUID, List<UUID>> REVERSE_HEIRS = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so pendingGrantCountFor can iterate without the class lock while synchronized
     * methods add or remove grants.
     */
    private static final List<LegacyData.PendingGrant> PENDING = new CopyOnWriteArrayList<>();

    // Guards against paying out twice for the same deleted profile on this thread.
    private static final ThreadLocal<CultivationProfilesComponent.Profile> LAST_PAYOUT_PROFILE = new ThreadLocal<>();

    private LegacyManager() {
    }

    /**
     * Clears all in-memory state before loading, so calling init again does not duplicate reverse
     * entries. Designations with a null UUID and grants with no heir are skipped. Nothing is
     * written back here.
     */
    public static void init(@Nonnull Config<LegacyData> file) {
        dataFile = file;
        HEIRS.clear();
        REVERSE_HEIRS.clear();
        PENDING.clear();
        for (LegacyData.HeirDesignation d : file.get().getHeirDesignations()) {
            if (d.getBenefactorUuid() == null || d.getHeirUuid() == null) continue;
            HEIRS.put(d.getBenefactorUuid(), d.getHeirUuid());
            indexReverse(d.getBenefactorUuid(), d.getHeirUuid());
        }
        for (LegacyData.PendingGrant g : file.get().getPendingGrants()) {
            if (g.getHeirUuid() == null) continue;
            PENDING.add(g);
        }
    }

    public static void register() {
        ProfileEvents.onProfileDelete(LegacyManager::onProfileDelete);
    }

    public static boolean isEnabled() {
        return Cultivation.getLegacyConfig().get().isLegacyEnabled();
    }

    /**
     * Checks the enabled switch and self-designation before touching state. Naming the same heir
     * again still persists but neither re-indexes nor notifies DaoInheritanceManager. Example: A→B
     * then A→C removes A from B's reverse list, adds it under C and fires the change hook.
     */
    public static synchronized Result designateHeir(@Nonnull UUID benefactorUuid, @Nonnull UUID heirUuid) {
        if (!isEnabled()) return Result.DISABLED;
        if (benefactorUuid.equals(heirUuid)) return Result.SELF;
        UUID previous = HEIRS.get(benefactorUuid);
        boolean changed = previous == null || !previous.equals(heirUuid);
        if (previous != null && changed) {
            unindexReverse(benefactorUuid, previous);
        }
        HEIRS.put(benefactorUuid, heirUuid);
        if (changed) {
            indexReverse(benefactorUuid, heirUuid);
            DaoInheritanceManager.onHeirDesignationChanged(benefactorUuid);
        }
        persist();
        return Result.SUCCESS;
    }

    /**
     * Unlike designateHeir, this ignores the enabled switch. It persists and notifies only when a
     * designation was actually removed.
     */
    public static synchronized boolean clearHeir(@Nonnull UUID benefactorUuid) {
        UUID removed = HEIRS.remove(benefactorUuid);
        boolean changed = removed != null;
        if (changed) {
            unindexReverse(benefactorUuid, removed);
            DaoInheritanceManager.onHeirDesignationChanged(benefactorUuid);
            persist();
        }
        return changed;
    }

    @Nullable
    public static UUID getHeir(@Nonnull UUID benefactorUuid) {
        return HEIRS.get(benefactorUuid);
    }

    /**
     * Returns a copy so callers cannot change the reverse index.
     */
    @Nonnull
    public static List<UUID> getBenefactorsOf(@Nonnull UUID heirUuid) {
        List<UUID> byHeir = REVERSE_HEIRS.get(heirUuid);
        if (byHeir == null || byHeir.isEmpty()) return Collections.emptyList();
        return new ArrayList<>(byHeir);
    }

    private static void indexReverse(@Nonnull UUID benefactorUuid, @Nonnull UUID heirUuid) {
        REVERSE_HEIRS.computeIfAbsent(heirUuid, k -> new CopyOnWriteArrayList<>()).add(benefactorUuid);
    }

    private static void unindexReverse(@Nonnull UUID benefactorUuid, @Nonnull UUID heirUuid) {
        List<UUID> byHeir = REVERSE_HEIRS.get(heirUuid);
        if (byHeir != null) byHeir.remove(benefactorUuid);
    }

    /**
     * Expired grants are counted too, since only deliverPendingGrants purges them.
     */
    public static int pendingGrantCountFor(@Nonnull UUID heirUuid) {
        int count = 0;
        for (LegacyData.PendingGrant g : PENDING) {
            if (g.getHeirUuid().equals(heirUuid)) count++;
        }
        return count;
    }

    /**
     * The test and enabled checks run before the guard is set. The guard compares by identity, so
     * only a repeat event for the same Profile object on this thread is ignored. A missing
     * cultivation snapshot gives realm ordinal 0, which requestPayout then checks against the
     * minimum ordinal.
     */
    private static void onProfileDelete(@Nonnull ProfileEvents.ProfileDeleteEvent event) {
        CultivationProfilesComponent.Profile profile = event.profile();
        if (profile.isTest()) return;
        if (!isEnabled()) return;
        if (LAST_PAYOUT_PROFILE.get() == profile) return;
        LAST_PAYOUT_PROFILE.set(profile);
        UUID benefactorUuid = event.player().getUuid();
        UUID heirUuid = getHeir(benefactorUuid);
        if (heirUuid == null) return;
        CultivationComponent snapshot = profile.getCultivation();
        int retiringRealmOrdinal = snapshot == null ? 0 : snapshot.getStoredRealm().ordinal();
        requestPayout(benefactorUuid, event.player(), heirUuid, retiringRealmOrdinal, profile.getName());
    }

    private static void requestPayout(
            @Nonnull UUID benefactorUuid,
            @Nonnull PlayerRef benefactorRef,
            @Nonnull UUID heirUuid,
            int retiringRealmOrdinal,
            @Nonnull String sourceProfileName
    ) {
        LegacyConfig config = Cultivation.getLegacyConfig().get();
        // Example: ordinal 4, 5 percent per realm and a 15 percent cap give min(15, 20) = 15. A
        // result of 0 or less ends the payout.
        if (retiringRealmOrdinal < config.getLegacyMinRetiringRealmOrdinal()) return;
        float basePercent = Math.min(config.getLegacyBuffMaxReductionPercent(),
                retiringRealmOrdinal * config.getLegacyBuffReductionPercentPerRealm());
        if (basePercent <= 0f) return;
        // Converts hours to milliseconds (3,600,000 per hour), so 24 hours adds 86,400,000 ms to
        // now.
        long provisionalExpiresAtMillis = System.currentTimeMillis() + (long) (config.getLegacyBuffDurationHours() * 3.6E06F);

        LegacyEvents.PreLegacyPayoutEvent pre = new LegacyEvents.PreLegacyPayoutEvent(
                benefactorUuid, benefactorRef.getUsername(), heirUuid, retiringRealmOrdinal,
                sourceProfileName, basePercent, provisionalExpiresAtMillis);
        // A false return cancels the payout. Listeners may also change the percent or the expiry,
        // so both are re-read and rechecked below: the percent is clamped at 0 and an expiry
        // already past drops the grant.
        if (!LegacyEvents.firePreLegacyPayout(pre)) return;

        final float reductionPercent = Math.max(0f, pre.reductionPercent());
        final long expiresAtMillis = pre.expiresAtMillis();
        if (reductionPercent <= 0f || expiresAtMillis <= System.currentTimeMillis()) return;

        PlayerRef heirOnline = Universe.get().getPlayer(heirUuid);
        Ref<EntityStore> heirRefEntity = heirOnline != null && heirOnline.isValid() ? heirOnline.getReference() : null;

        // The direct path is taken only when both the heir's PlayerRef and its entity reference
        // are valid. Otherwise the grant is queued for the heir's next delivery.
        if (heirOnline != null && heirOnline.isValid() && heirRefEntity != null && heirRefEntity.isValid()) {
            Store<EntityStore> store = heirRefEntity.getStore();
            World world = store.getExternalData().getWorld();
            benefactorRef.sendMessage(Text.of("server.cultivation.legacy.playerMsg.payoutSent")
                    .param("percent", String.valueOf(reductionPercent)));
            String benefactorName = benefactorRef.getUsername();
            // The world is used as the executor so the heir's store is touched on its own thread.
            // The benefactor's name is read now because the task runs later, after the benefactor
            // message has already gone out.
            CompletableFuture.runAsync(() -> applyImmediately(store, heirRefEntity, heirOnline,
                    benefactorUuid, benefactorName, heirUuid, reductionPercent, expiresAtMillis, sourceProfileName), world);
        } else {
            benefactorRef.sendMessage(Text.of("server.cultivation.legacy.playerMsg.payoutQueued")
                    .param("percent", String.valueOf(reductionPercent)));
            queuePending(benefactorUuid, benefactorRef.getUsername(), heirUuid, reductionPercent, expiresAtMillis, sourceProfileName);
        }
    }

    /**
     * Every failure here falls back to queuePending with the unscaled percent, so recency scaling
     * is worked out again at delivery. The payout event with queued=false fires only when the buff
     * is actually set.
     */
    private static void applyImmediately(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef heirRef,
            @Nonnull UUID benefactorUuid,
            @Nonnull String benefactorName,
            @Nonnull UUID heirUuid,
            float basePercent,
            long expiresAtMillis,
            @Nonnull String sourceProfileName
    ) {
        if (!ref.isValid()) {
            queuePending(benefactorUuid, benefactorName, heirUuid, basePercent, expiresAtMillis, sourceProfileName);
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            queuePending(benefactorUuid, benefactorName, heirUuid, basePercent, expiresAtMillis, sourceProfileName);
            return;
        }

        LegacyConfig config = Cultivation.getLegacyConfig().get();
        // Example: base 10 with a recent heir profile and a 50 percent scale gives 5. A scale of 0
        // yields 0, which sends the grant to the queue.
        float finalPercent = scaleForRecency(store, ref, basePercent, config);
        if (finalPercent <= 0f) {
            queuePending(benefactorUuid, benefactorName, heirUuid, basePercent, expiresAtMillis, sourceProfileName);
            return;
        }

        long now = System.currentTimeMillis();
        // A buff that has not expired and is equal or stronger is kept, and the new grant is
        // queued instead of being dropped.
        boolean existingStillActive = cultivation.getLegacyBuffExpiresAtMillis() > now;
        if (existingStillActive && finalPercent <= cultivation.getLegacyBuffReductionPercent()) {
            queuePending(benefactorUuid, benefactorName, heirUuid, basePercent, expiresAtMillis, sourceProfileName);
            return;
        }

        cultivation.setLegacyBuffReductionPercent(finalPercent);
        cultivation.setLegacyBuffExpiresAtMillis(expiresAtMillis);
        CultivationManager.refreshHud(store, ref, cultivation);
        if (heirRef.isValid()) {
            heirRef.sendMessage(Text.of("server.cultivation.legacy.playerMsg.buffReceived")
                    .param("percent", String.valueOf(finalPercent))
                    .param("profile", sourceProfileName));
        }
        LegacyEvents.fireLegacyPayout(new LegacyEvents.LegacyPayoutEvent(
                benefactorUuid, benefactorName, heirUuid, finalPercent, expiresAtMillis, sourceProfileName, false));
    }

    /**
     * Stores the percent before recency scaling and fires the payout event with the queued flag
     * set. A null benefactor name is sent as an empty string.
     */
    private static synchronized void queuePending(
            @Nonnull UUID benefactorUuid,
            @Nullable String benefactorName,
            @Nonnull UUID heirUuid,
            float basePercent,
            long expiresAtMillis,
            @Nonnull String sourceProfileName
    ) {
        PENDING.add(new LegacyData.PendingGrant(heirUuid, basePercent, expiresAtMillis, sourceProfileName));
        persist();
        LegacyEvents.fireLegacyPayout(new LegacyEvents.LegacyPayoutEvent(
                benefactorUuid, benefactorName == null ? "" : benefactorName,
                heirUuid, basePercent, expiresAtMillis, sourceProfileName, true));
    }

    /**
     * Returns 1 when a grant was applied and 0 otherwise. Among this heir's unexpired grants it
     * picks the one expiring latest, not the highest percent. On success every grant for this heir
     * is removed, so the others are discarded. If all have expired they are purged. If the
     * component is missing, the scaled percent is 0 or less, or a stronger buff is active, the
     * grants stay queued.
     */
    public static synchronized int deliverPendingGrants(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull UUID uuid
    ) {
        if (dataFile == null || PENDING.isEmpty()) return 0;
        List<LegacyData.PendingGrant> mine = new ArrayList<>();
        for (LegacyData.PendingGrant g : PENDING) {
            if (g.getHeirUuid().equals(uuid)) mine.add(g);
        }
        if (mine.isEmpty()) return 0;

        long now = System.currentTimeMillis();
        LegacyData.PendingGrant best = null;
        for (LegacyData.PendingGrant g : mine) {
            // Grants whose expiry is at or before now are never chosen, but they are still removed
            // along with the rest below.
            if (g.getExpiresAtMillis() <= now) continue;
            if (best == null || g.getExpiresAtMillis() > best.getExpiresAtMillis()) best = g;
        }
        if (best == null) {
            PENDING.removeAll(mine);
            persist();
            return 0;
        }

        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) return 0;
        LegacyConfig config = Cultivation.getLegacyConfig().get();
        float finalPercent = scaleForRecency(accessor, ref, best.getReductionPercent(), config);
        if (finalPercent <= 0f) return 0;
        boolean existingStillActive = cultivation.getLegacyBuffExpiresAtMillis() > now;
        if (existingStillActive && finalPercent <= cultivation.getLegacyBuffReductionPercent()) {
            return 0;
        }

        // Removal and persisting happen before the buff is set, so a grant already taken from the
        // queue is not delivered again on a later call.
        PENDING.removeAll(mine);
        persist();
        cultivation.setLegacyBuffReductionPercent(finalPercent);
        cultivation.setLegacyBuffExpiresAtMillis(best.getExpiresAtMillis());
        CultivationManager.refreshHud(accessor, ref, cultivation);

        PlayerRef heirRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (heirRef != null && heirRef.isValid()) {
            heirRef.sendMessage(Text.of("server.cultivation.legacy.playerMsg.buffReceived")
                    .param("percent", String.valueOf(finalPercent))
                    .param("profile", best.getSourceProfileName()));
        }
        return 1;
    }

    /**
     * The heir's active profile counts as very recent when its age is under the configured hours.
     * Its percent is then multiplied by the scale percent / 100. With no profiles component or no
     * active profile, createdAt is 0, so the age is the full current epoch time.
     */
    private static float scaleForRecency(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            float basePercent,
            @Nonnull LegacyConfig config
    ) {
        CultivationProfilesComponent profiles = accessor.getComponent(ref, CultivationProfilesComponent.getComponentType());
        CultivationProfilesComponent.Profile active = profiles == null ? null : profiles.getActiveProfile();
        long createdAt = active == null ? 0L : active.getCreatedAtMillis();
        long thresholdMillis = (long) (config.getLegacyHeirMinProfileAgeHours() * 3.6E06F);
        boolean veryRecent = System.currentTimeMillis() - createdAt < thresholdMillis;
        return veryRecent
                ? basePercent * (config.getLegacyHeirRecentProfileScalePercent() / 100f)
                : basePercent;
    }

    /**
     * Rebuilds both arrays from memory and saves the file. Every caller (designateHeir, clearHeir,
     * queuePending, deliverPendingGrants) is synchronized on the class, so each snapshot sees a
     * consistent map and queue.
     */
    private static void persist() {
        if (dataFile == null) return;
        List<LegacyData.HeirDesignation> designations = new ArrayList<>();
        for (Map.Entry<UUID, UUID> e : HEIRS.entrySet()) {
            designations.add(new LegacyData.HeirDesignation(e.getKey(), e.getValue()));
        }
        dataFile.get().setHeirDesignations(designations.toArray(new LegacyData.HeirDesignation[0]));
        dataFile.get().setPendingGrants(PENDING.toArray(new LegacyData.PendingGrant[0]));
        dataFile.save();
    }

    /**
     * Saves only when the predicate returns true. HEIRS and PENDING are not reloaded, so any
     * designation or grant changes made here are overwritten by the next persist, which rebuilds
     * both arrays from memory.
     */
    public static synchronized void mutateAndPersist(@Nonnull Predicate<LegacyData> mutation) {
        if (dataFile == null) return;
        if (mutation.test(dataFile.get())) {
            dataFile.save();
        }
    }
}
