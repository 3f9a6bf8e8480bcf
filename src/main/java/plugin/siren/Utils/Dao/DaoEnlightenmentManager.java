package plugin.siren.Utils.Dao;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * The Heavenly Dao a cultivator gathers by walking the path, and the sudden Dao Enlightenment a
 * gain of Personal Dao comprehension can spark (installed as the comprehension manager's roller).
 */
public final class DaoEnlightenmentManager {

    private static final long MILLIS_PER_HOUR = 3_600_000L;

    private DaoEnlightenmentManager() {
    }

    @Nonnull
    private static DaoComprehensionConfig config() {
        return Cultivation.getDaoComprehensionConfig().get();
    }

    /**
     * Adds Heavenly Dao comprehension, capped at its max. The cultivator is told once, on the
     * gain that completes it.
     */
    public static void gainHeavenly(@Nonnull ComponentAccessor<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    float amount,
                                    @Nullable PlayerRef playerRef) {
        DaoComprehensionConfig config = config();
        if (!config.isHeavenlyDaoEnabled() || amount <= 0f) {
            return;
        }
        DaoComprehensionComponent component = DaoComprehensionManager.getOrCreate(store, ref);
        float max = config.getHeavenlyDaoMax();
        float before = component.getHeavenly();
        if (before >= max) {
            return;
        }
        component.setHeavenly(Math.min(max, before + amount));
        DaoMasteryLeaderboard.record(store, ref, playerRef, component);
        if (component.getHeavenly() >= max && playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.daoComprehension.playerMsg.heavenlyComplete"));
        }
    }

    /**
     * Rolls a Dao Enlightenment after {@code gained} comprehension of {@code dao}. The chance is
     * gained × the per-comprehension chance, raised by the Heavenly Dao's multiplier. A hit grants
     * a share of the Way's max comprehension and a burst of Qi toward the next advancement, then
     * holds further enlightenments back for the cooldown.
     */
    public static void tryRoll(@Nonnull ComponentAccessor<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nullable PlayerRef playerRef,
                               @Nonnull PersonalDao dao,
                               float gained) {
        DaoComprehensionConfig config = config();
        if (!config.isDaoEnlightenmentEnabled() || gained <= 0f) {
            return;
        }
        DaoComprehensionComponent component = DaoComprehensionManager.getOrCreate(store, ref);
        long now = System.currentTimeMillis();
        long cooldownMillis = (long) (config.getDaoEnlightenmentCooldownHours() * MILLIS_PER_HOUR);
        if (component.getLastEnlightenmentMillis() > 0L
                && now - component.getLastEnlightenmentMillis() < cooldownMillis) {
            return;
        }
        // At the Heavenly max the multiplier applies in full; below it, in proportion. With a
        // multiplier of 2 and half the Heavenly Dao, the chance is 1.5 times the base.
        float heavenly = DaoComprehensionManager.getHeavenlyFraction(store, ref);
        float multiplier = 1f + heavenly * (config.getHeavenlyDaoEnlightenmentChanceMultiplierAtMax() - 1f);
        float chance = gained * config.getDaoEnlightenmentChancePerComprehension() * multiplier;
        if (chance <= 0f || ThreadLocalRandom.current().nextFloat() >= chance) {
            return;
        }
        component.setLastEnlightenmentMillis(now);

        float insight = dao.getMaxComprehension() * (config.getDaoEnlightenmentComprehensionPercentOfMax() / 100f);
        float comprehension = DaoComprehensionManager.add(store, ref, playerRef, dao.getKey(), insight);
        float qi = grantQi(store, ref, config);

        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.daoComprehension.playerMsg.enlightenment")
                    .param("dao", dao.getName())
                    .param("comprehension", Math.round(comprehension))
                    .param("qi", Math.round(qi)));
        }
    }

    /**
     * Qi of an enlightenment: a percent of the current advancement requirement, but never more
     * than fills the cultivator to the cap fraction of it. Returns what was granted.
     */
    private static float grantQi(@Nonnull ComponentAccessor<EntityStore> store,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nonnull DaoComprehensionConfig config) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null || CultivationManager.isMaxLevel(store, ref, cultivation)) {
            return 0f;
        }
        float requirement = CultivationManager.getQiRequiredForNext(store, ref, cultivation);
        if (requirement <= 0f || requirement == Float.MAX_VALUE) {
            return 0f;
        }
        float wanted = requirement * (config.getDaoEnlightenmentQiPercentOfRequirement() / 100f);
        float room = requirement * config.getDaoEnlightenmentQiCapFractionOfRequirement() - cultivation.getQi();
        float granted = Math.max(0f, Math.min(wanted, room));
        if (granted > 0f) {
            cultivation.setQi(cultivation.getQi() + granted);
            CultivationManager.refreshHud(store, ref, cultivation);
        }
        return granted;
    }
}
