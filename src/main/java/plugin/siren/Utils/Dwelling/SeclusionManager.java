package plugin.siren.Utils.Dwelling;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Closed-door seclusion: a cultivator who logs out while meditating inside a sustained dwelling
 * they may use keeps cultivating while away. The start time rides on the
 * {@link CultivationComponent}; on the next join the time away is settled into Qi.
 */
public final class SeclusionManager {

    private static final float MILLIS_PER_HOUR = 3_600_000f;

    private SeclusionManager() {
    }

    /**
     * Called as the player leaves: starts seclusion when seclusion is on and they were meditating
     * inside a sustained dwelling they may use. Otherwise nothing changes.
     */
    public static void enterOnDisconnect(@Nonnull ComponentAccessor<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull UUID uuid,
                                         @Nonnull String worldName) {
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        if (!config.isDwellingsEnabled() || !config.isSeclusionEnabled()) return;
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (state == null || cultivation == null || !state.isMeditating()) return;
        long now = System.currentTimeMillis();
        Dwelling dwelling = usableDwellingAt(store, ref, uuid, worldName);
        if (dwelling == null || !DwellingManager.isSustained(dwelling, now)) return;
        cultivation.setSeclusionStartMillis(now);
    }

    /**
     * Called as the player joins: ends any seclusion and, when they are still standing in a
     * dwelling they may use, credits Seclusion-Qi-Per-Hour (times the dwelling's vein multiplier)
     * for the time away, capped at Seclusion-Max-Hours and at what the upkeep covered. A spring,
     * with Seclusion-Drains-Spring, pays for the hours out of its banked upkeep.
     */
    public static void settleOnJoin(@Nonnull ComponentAccessor<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull CultivationComponent cultivation,
                                    @Nonnull PlayerRef playerRef,
                                    @Nonnull UUID uuid,
                                    @Nonnull String worldName) {
        if (!cultivation.isSecluded()) return;
        long start = cultivation.getSeclusionStartMillis();
        // Seclusion always ends on join, whatever is credited below.
        cultivation.setSeclusionStartMillis(0L);

        DwellingConfig config = Cultivation.getDwellingConfig().get();
        if (!config.isDwellingsEnabled() || !config.isSeclusionEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.seclusion.playerMsg.disabled"));
            return;
        }
        Dwelling dwelling = usableDwellingAt(store, ref, uuid, worldName);
        if (dwelling == null) {
            playerRef.sendMessage(Text.of("server.cultivation.seclusion.playerMsg.notInDwelling"));
            return;
        }
        long now = System.currentTimeMillis();
        long away = Math.max(0L, now - start);
        long covered = Math.min(away, (long) (config.getSeclusionMaxHours() * MILLIS_PER_HOUR));
        if (config.isUpkeepEnabled()) {
            // Only the part of the absence the upkeep paid for counts.
            covered = Math.min(covered, Math.max(0L, dwelling.getUpkeepUntilMillis() - start));
        }
        if (dwelling.isSect() && config.isSeclusionDrainsSpring()) {
            covered = DwellingManager.drainUpkeep(dwelling, covered);
        }
        float hours = covered / MILLIS_PER_HOUR;
        float qi = hours * config.getSeclusionQiPerHour() * DwellingManager.getVeinMultiplier(dwelling);
        if (qi <= 0f) {
            playerRef.sendMessage(Text.of("server.cultivation.seclusion.playerMsg.nothingGained"));
            return;
        }
        float credited = CultivationManager.addQi(store, ref, cultivation, qi, playerRef);
        // Hours are shown to one decimal; 2.46 hours shows as 2.5.
        playerRef.sendMessage(Text.of("server.cultivation.seclusion.playerMsg.settled")
                .param("hours", String.format(java.util.Locale.ROOT, "%.1f", hours))
                .param("qi", String.valueOf((int) credited)));
    }

    /** The dwelling on the player's current chunk if it is one they may use, else {@code null}. */
    @Nullable
    private static Dwelling usableDwellingAt(@Nonnull ComponentAccessor<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull UUID uuid,
                                             @Nonnull String worldName) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return null;
        Vector3d pos = transform.getPosition();
        // Floor before the cast so negative positions map to the right chunk.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        Dwelling dwelling = DwellingManager.getDwellingAt(worldName, chunkX, chunkZ);
        return dwelling != null && DwellingManager.mayUse(dwelling, uuid) ? dwelling : null;
    }
}
