package plugin.siren.Utils.Oath;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.CultivationModifierSource;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoHeartFlawComponent;
import plugin.siren.Utils.Config.OathConfig;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Partner.PartnerManager;
import plugin.siren.Utils.Text;

/**
 * Everything a broken oath leaves behind, and the watch that catches breaches nobody reports.
 *
 * <p>A breach cracks the breaker's Dao Heart ({@link DaoHeartFlawComponent}): while the flaw lasts
 * their Qi gain falls by its severity and Heart-Devil pulses drain more composure. The flaw heals
 * while its bearer is online, a watch period at a time; a master, disciple or oath-sworn companion
 * standing nearby makes it heal faster, and the bearer is reminded of it at the configured
 * interval.
 *
 * <p>{@link #init} also schedules the periodic watch that runs {@link OathManager#sweep()} and then
 * tends every online player's flaw on their world thread.
 */
public final class OathBreachHooks {

    private static final String MODIFIER_KEY = "cultivation:oathFlaw";
    /** Seconds between two runs of the watch. */
    private static final long WATCH_PERIOD_SECONDS = 5L;

    private static boolean initialized;

    private OathBreachHooks() {
    }

    /**
     * Registers the flaw's Qi penalty and Heart-Devil effect and schedules the watch. Runs once;
     * later calls do nothing.
     */
    public static synchronized void init() {
        if (initialized) return;
        initialized = true;
        CultivationAPI.registerModifierSource(MODIFIER_KEY, new CultivationModifierSource() {
            @Override
            public float qiGainMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
                // A 20% severity gives 0.8 while the flaw lasts.
                DaoHeartFlawComponent flaw = OathManager.isEnabled() ? activeFlaw(accessor, ref) : null;
                return flaw == null ? 1f : Math.max(0f, 1f - flaw.getSeverityPercent() / 100f);
            }
        });
        CultivationEvents.onPreHeartDevilTrial(event -> {
            DaoHeartFlawComponent flaw = OathManager.isEnabled() ? activeFlaw(event.ref().getStore(), event.ref()) : null;
            if (flaw == null) return;
            // A 10% increase turns a 12 composure drain into 13.2.
            event.setComposureDrain(event.composureDrain() * (1f + flaw.getHeartDevilRiskIncreasePercent() / 100f));
        });
        HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(OathBreachHooks::watch,
                WATCH_PERIOD_SECONDS, WATCH_PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Cracks the Dao Heart for the configured duration, severity and Heart-Devil risk. A flaw
     * already present keeps whichever of each is worse, so a second breach never eases the first.
     * Runs on the entity's world thread.
     *
     * @return the flaw time now remaining in millis, or 0 when the configured duration leaves no
     *         flaw
     */
    static long afflictFlaw(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull OathType cause) {
        OathConfig config = config();
        float durationSeconds = config.getFlawBaseDurationMinutes() * 60f;
        if (durationSeconds <= 0f || !ref.isValid()) return 0L;
        DaoHeartFlawComponent flaw = store.getComponent(ref, DaoHeartFlawComponent.getComponentType());
        if (flaw == null) {
            flaw = new DaoHeartFlawComponent();
            store.putComponent(ref, DaoHeartFlawComponent.getComponentType(), flaw);
        }
        flaw.setRemainingSeconds(Math.max(flaw.getRemainingSeconds(), durationSeconds));
        flaw.setSeverityPercent(Math.max(flaw.getSeverityPercent(), config.getFlawSeverityPercent()));
        flaw.setHeartDevilRiskIncreasePercent(Math.max(flaw.getHeartDevilRiskIncreasePercent(),
                config.getFlawHeartDevilRiskIncreasePercent()));
        flaw.setCause(cause.getTranslationKey());
        // The breach message counts as the first reminder.
        flaw.setLastReminderMillis(System.currentTimeMillis());
        return (long) (flaw.getRemainingSeconds() * 1000f);
    }

    /** The entity's flaw while it is still healing, or null. */
    @Nullable
    private static DaoHeartFlawComponent activeFlaw(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                    @Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) return null;
        DaoHeartFlawComponent flaw = accessor.getComponent(ref, DaoHeartFlawComponent.getComponentType());
        return flaw != null && flaw.isActive() ? flaw : null;
    }

    /**
     * One run of the watch. An exception is logged rather than thrown, since a throwing task would
     * never be scheduled again.
     */
    private static void watch() {
        try {
            OathManager.sweep();
            for (PlayerRef playerRef : Universe.get().getPlayers()) {
                if (playerRef == null || !playerRef.isValid()) continue;
                Ref<EntityStore> ref = playerRef.getReference();
                if (ref == null || !ref.isValid()) continue;
                Store<EntityStore> store = ref.getStore();
                World world = store.getExternalData().getWorld();
                if (world == null) continue;
                world.execute(() -> tendFlaw(store, ref, playerRef));
            }
        } catch (RuntimeException e) {
            Cultivation.LOGGER.atWarning().withCause(e).log("Oath watch failed; it runs again next period.");
        }
    }

    /**
     * Heals the flaw by one watch period - faster with a companion nearby - announces a flaw
     * that has healed, and re-announces a running one every reminder interval. Runs on the
     * player's world thread.
     */
    private static void tendFlaw(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull PlayerRef playerRef) {
        if (!playerRef.isValid()) return;
        DaoHeartFlawComponent flaw = activeFlaw(store, ref);
        if (flaw == null) return;
        OathConfig config = config();
        boolean companion = hasCompanionNearby(playerRef, config.getFlawCompanionRadiusBlocks());
        // With a multiplier of 2, a 5 s period heals 10 s of flaw beside a companion.
        float healed = WATCH_PERIOD_SECONDS * (companion ? config.getFlawCompanionCureMultiplier() : 1f);
        if (flaw.heal(healed)) {
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.flawHealed"));
            return;
        }
        long now = System.currentTimeMillis();
        float interval = config.getFlawReminderIntervalSeconds();
        if (interval <= 0f || now - flaw.getLastReminderMillis() < (long) (interval * 1000f)) return;
        flaw.setLastReminderMillis(now);
        playerRef.sendMessage(Text.of(companion
                        ? "server.cultivation.oath.playerMsg.flawReminderCompanion"
                        : "server.cultivation.oath.playerMsg.flawReminder")
                .param("minutes", Math.max(1, Math.round(flaw.getRemainingSeconds() / 60f)))
                .param("percent", Math.round(flaw.getSeverityPercent()))
                .param("multiplier", PartnerManager.formatNumber(config.getFlawCompanionCureMultiplier())));
    }

    /**
     * Whether the player's master, one of their disciples, or anyone they share an oath with is
     * online in the same world within {@code radius} blocks (the boundary counts as in range).
     */
    private static boolean hasCompanionNearby(@Nonnull PlayerRef playerRef, float radius) {
        UUID self = playerRef.getUuid();
        UUID world = playerRef.getWorldUuid();
        if (world == null) return false;
        Set<UUID> companions = new LinkedHashSet<>();
        UUID master = MasterDiscipleManager.getMasterOf(self);
        if (master != null) companions.add(master);
        companions.addAll(MasterDiscipleManager.getDisciplesOf(self));
        for (Oath oath : OathManager.getActiveOaths(self)) {
            companions.add(oath.otherParty(self));
        }
        Vector3d position = playerRef.getTransform().getPosition();
        double radiusSq = (double) radius * radius;
        for (UUID uuid : companions) {
            PlayerRef other = Universe.get().getPlayer(uuid);
            if (other == null || !other.isValid() || !world.equals(other.getWorldUuid())) continue;
            if (position.distanceSquared(other.getTransform().getPosition()) <= radiusSq) return true;
        }
        return false;
    }

    @Nonnull
    private static OathConfig config() {
        return Cultivation.getOathConfig().get();
    }
}
