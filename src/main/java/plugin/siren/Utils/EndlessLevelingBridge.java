package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Compatibility.EndlessLeveling.EndlessLevelingCompat;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.EndlessLevelingConfig;

/**
 * Hands Cultivation's health and damage bonuses to Endless Leveling while it is installed, so the
 * two mods do not stack (see EndlessLevelingConfig). Every publish is a no-op without Endless
 * Leveling; with it, a bonus whose handoff is switched off is published as neutral (0 health, x1
 * damage) because Cultivation applies it itself. A value is only sent when it changed for that
 * player, since the stats are refreshed often.
 */
public final class EndlessLevelingBridge {

    private static final Map<UUID, Float> HEALTH = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> DAMAGE = new ConcurrentHashMap<>();
    private static final Map<UUID, Float> PROTECTION = new ConcurrentHashMap<>();

    private EndlessLevelingBridge() {
    }

    /** True while Endless Leveling is present and configured to own max health. */
    public static boolean handsOffHealth() {
        return Cultivation.ifEndlessLeveling() && Cultivation.getEndlessLevelingConfig().get().isHandoffHealth();
    }

    /** Publishes the max-health bonus Cultivation would give, scaled by Handoff-Health-Scale. */
    public static void publishHealth(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     float healthBonus) {
        UUID player = publishTarget(store, ref);
        if (player == null) {
            return;
        }
        EndlessLevelingConfig config = Cultivation.getEndlessLevelingConfig().get();
        float value = config.isHandoffHealth() ? healthBonus * config.getHandoffHealthScale() : 0f;
        if (changed(HEALTH, player, value)) {
            EndlessLevelingCompat.setHealthBonus(player, value);
        }
    }

    /**
     * Publishes the outgoing damage multiplier, keeping Handoff-Damage-Scale of the part above
     * x1 (x1.4 at scale 0.5 is published as x1.2).
     */
    public static void publishDamage(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     float damageMultiplier) {
        UUID player = publishTarget(store, ref);
        if (player == null) {
            return;
        }
        EndlessLevelingConfig config = Cultivation.getEndlessLevelingConfig().get();
        float value = config.isHandoffDamage() ? 1f + (damageMultiplier - 1f) * config.getHandoffDamageScale() : 1f;
        if (changed(DAMAGE, player, value)) {
            EndlessLevelingCompat.setDamageMultiplier(player, value);
        }
    }

    /**
     * Reports the body-tempering damage reduction. Cultivation keeps applying it, so it is
     * reported unscaled and whatever the handoff switches say.
     */
    public static void publishProtection(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                         float reductionPercent) {
        UUID player = publishTarget(store, ref);
        if (player != null && changed(PROTECTION, player, reductionPercent)) {
            EndlessLevelingCompat.setDamageReduction(player, reductionPercent);
        }
    }

    /** Forgets a leaving player and withdraws what was handed over for them. */
    public static void clear(@Nonnull UUID player) {
        boolean published = HEALTH.remove(player) != null | DAMAGE.remove(player) != null
                | PROTECTION.remove(player) != null;
        if (published && Cultivation.ifEndlessLeveling()) {
            EndlessLevelingCompat.clear(player);
        }
    }

    /** The player behind {@code ref} while Endless Leveling is in use; null otherwise. */
    @Nullable
    private static UUID publishTarget(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        if (!Cultivation.ifEndlessLeveling() || !ref.isValid()) {
            return null;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        return playerRef == null ? null : playerRef.getUuid();
    }

    private static boolean changed(@Nonnull Map<UUID, Float> published, @Nonnull UUID player, float value) {
        Float previous = published.put(player, value);
        return previous == null || Float.compare(previous, value) != 0;
    }
}
