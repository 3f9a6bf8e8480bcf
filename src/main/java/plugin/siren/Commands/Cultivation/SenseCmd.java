/*
 * Casts spirit sense once when every gate passes, in this order: the server switch, the player's
 * own switch, a sense stage that is unlocked, and a transform. It reads the vein under the
 * player's chunk and reports it either precisely or in a vague quality band, plus a turbid warning
 * when it applies. It then scans a square of chunks around the player to count Rich and Dragon
 * veins, reusing the centre reading. Players whose sense is not precise are told where precise
 * sensing begins. The on and off subcommands set the player's settings flag, and turning it off
 * also clears held readings and redraws the HUD.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation sense casts the player's spirit sense once and reports it in chat: the vein under
 * them (its tier and how full it feels, or exact Qi once the sense is precise), whether it is
 * turbid, and how many Rich and Dragon veins lie within their sense radius. "sense on" and
 * "sense off" set the player's own spirit-sense switch, as on the settings page.
 */
public class SenseCmd extends AbstractPlayerCommand {

    /**
     * On and off are two instances of one class that differ only in the flag they set.
     */
    public SenseCmd() {
        super("sense", "server.commands.cultivation.sense.desc");
        addSubCommand(new SwitchCmd("on", true));
        addSubCommand(new SwitchCmd("off", false));
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        if (!config.isSpiritSenseEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.serverDisabled"));
            return;
        }
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // A player with no settings component passes this check, as if their switch were on.
        if (settings != null && !settings.isSenseEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.switchedOff"));
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Without a cultivation component the stage is LOCKED, so the player gets the locked
        // reply.
        SpiritSenseStage stage = cultivation == null ? SpiritSenseStage.LOCKED
                : SpiritSenseRange.stageOf(store, ref, cultivation, config);
        if (!stage.isUnlocked()) {
            // The reply names the configured minimum realm and stage for qualitative sensing.
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.locked")
                    .param("realm", Text.of(CultivationRealm.get(config.getSpiritSenseQualitativeMinRealm()).getTranslationKey()))
                    .param("stage", Text.of(CultivationStage.get(config.getSpiritSenseQualitativeMinStage()).getTranslationKey())));
            return;
        }
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }

        Vector3d pos = transform.getPosition();
        // Flooring before the cast keeps negative positions in the right block. For example, z =
        // -0.5 becomes block -1 rather than 0, and the block is then turned into a chunk
        // coordinate.
        int centerX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int centerZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        ChunkStore chunkStore = world.getChunkStore();
        // Every read in this call gets the same seed and the same instant, so all the readings
        // match each other.
        long seed = world.getWorldConfig().getSeed();
        long now = System.currentTimeMillis();
        // The centre chunk is read once here and reused in the scan below.
        SpiritVeinManager.Reading here = read(chunkStore, centerX, centerZ, seed, now);
        int radius = SpiritSenseRange.radiusChunks(store, ref, cultivation, config);

        // The chunks parameter is the side length of the square scanned. For example, a radius of
        // 2 gives 5.
        playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.header")
                .param("stage", Text.of(stage.getTranslationKey()))
                .param("chunks", radius * 2 + 1)
                .bold(true).color("#9FD8FF"));
        // Precise readings round Qi and percent. For example, a ratio of 0.427 shows as 43%.
        if (stage.isPrecise()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.precise")
                    .param("tier", Text.of(tierKey(here.tier())))
                    .param("qi", Math.round(here.qi()))
                    .param("maxQi", Math.round(here.maxQi()))
                    .param("percent", Math.round(here.ratio() * 100f))
                    .color("#C8E8FF"));
        } else {
            // A vague reading shows only a quality band from qualityKey instead of numbers.
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.vague")
                    .param("tier", Text.of(tierKey(here.tier())))
                    .param("quality", Text.of(qualityKey(here.ratio())))
                    .color("#C8E8FF"));
        }
        if (here.evilAligned()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.turbid").color("#C8A0FF"));
        }

        // Count the notable veins in range, the sensing chunk included.
        int rich = 0;
        int dragon = 0;
        // The loops cover (2r+1)^2 chunks, the centre included. For example, r = 2 gives 25
        // chunks, 24 of which are freshly read.
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                SpiritVeinManager.Reading reading = dx == 0 && dz == 0 ? here
                        : read(chunkStore, centerX + dx, centerZ + dz, seed, now);
                // Dragon is tested first and the tests use else, so each chunk adds to at most one
                // count.
                if (reading.tier() == SpiritVeinComponent.TIER_DRAGON) dragon++;
                else if (reading.tier() == SpiritVeinComponent.TIER_RICH) rich++;
            }
        }
        playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.nearby")
                .param("rich", rich)
                .param("dragon", dragon)
                .color("#C8E8FF"));
        // Only players whose sense is not yet precise are told the realm and stage where precise
        // sensing starts.
        if (!stage.isPrecise()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.preciseAt")
                    .param("realm", Text.of(CultivationRealm.get(config.getSpiritSensePreciseMinRealm()).getTranslationKey()))
                    .param("stage", Text.of(CultivationStage.get(config.getSpiritSensePreciseMinStage()).getTranslationKey()))
                    .color("#A8B8C8"));
        }
    }

    /** "sense on" / "sense off": the player's own switch; turning it off drops any held reading. */
    private static final class SwitchCmd extends AbstractPlayerCommand {
        /**
         * Fixed per instance: true for "on" and false for "off".
         */
        private final boolean enabled;

        private SwitchCmd(@Nonnull String name, boolean enabled) {
            // The description key is built from the name. For example, "on" gives
            // server.commands.cultivation.sense.on.desc.
            super(name, "server.commands.cultivation.sense." + name + ".desc");
            this.enabled = enabled;
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            if (settings == null) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.sense.playerMsg.noComponent"));
                return;
            }
            // Switching on only sets the flag and does not touch the readings or the HUD.
            settings.setSenseEnabled(enabled);
            if (!enabled) {
                CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
                CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
                if (state != null) {
                    // The vein reading and the treasure reading are both cleared before the HUD
                    // refresh below, so the refresh runs with no held readings.
                    state.clearSenseReading();
                    state.clearSenseTreasureReading();
                }
                // Without a cultivation component the readings are still cleared, but the HUD is
                // not redrawn.
                if (cultivation != null) {
                    CultivationManager.refreshHud(store, ref, cultivation);
                }
            }
            playerRef.sendMessage(Text.of(enabled
                    ? "server.commands.cultivation.sense.playerMsg.switchedOn"
                    : "server.commands.cultivation.sense.playerMsg.switchedOffNow"));
        }
    }

    @Nonnull
    private static SpiritVeinManager.Reading read(@Nonnull ChunkStore chunkStore, int chunkX, int chunkZ,
                                                  long seed, long now) {
        // ChunkUtil packs the chunk X and Z into one index. The index is passed both to look up
        // the chunk reference and to SpiritVeinManager.read.
        long index = ChunkUtil.indexChunk(chunkX, chunkZ);
        return SpiritVeinManager.read(chunkStore.getStore(), chunkStore.getChunkReference(index), index, seed, now);
    }

    /** The HUD's tier wording: 1 rich, 2 dragon, otherwise ordinary. */
    @Nonnull
    private static String tierKey(int tier) {
        // Tier values are matched against SpiritVeinComponent's constants, and any other value
        // falls back to the normal key.
        return switch (tier) {
            case SpiritVeinComponent.TIER_RICH -> "server.customUI.cultivation.hud.sense.tier.rich";
            case SpiritVeinComponent.TIER_DRAGON -> "server.customUI.cultivation.hud.sense.tier.dragon";
            default -> "server.customUI.cultivation.hud.sense.tier.normal";
        };
    }

    /** The HUD's quality bands for how full a vein feels. */
    @Nonnull
    private static String qualityKey(float ratio) {
        // Each band's lower bound is inclusive. For example, 0.15 reads thin, 0.6 reads ample,
        // 0.85 and above reads overflowing, and any ratio below 0.15, negatives included, reads
        // barren.
        if (ratio < 0.15f) return "server.customUI.cultivation.hud.sense.quality.barren";
        if (ratio < 0.35f) return "server.customUI.cultivation.hud.sense.quality.thin";
        if (ratio < 0.6f) return "server.customUI.cultivation.hud.sense.quality.steady";
        if (ratio < 0.85f) return "server.customUI.cultivation.hud.sense.quality.ample";
        return "server.customUI.cultivation.hud.sense.quality.overflowing";
    }
}
