/*
 * Each block below reads one component off the caller's entity on its own and is skipped when that
 * component is absent, so an entity missing some components still gets the lines it can. The
 * cultivation component is read once and reused by both the level lines and the later spirit-sense
 * line. The vein line turns the floored player position into a packed chunk index before reading
 * the vein. Every line goes out through line() in one fixed colour, and every float goes through
 * number() at two decimals.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritVeinManager;

/**
 * /cultivation debug (admin) dumps the caller's raw cultivation state for troubleshooting: level,
 * Qi against the next requirement, ritual and meditation flags, the vein under them with its
 * refill rate, spirit-sense stage and radius, skill points, profiles, and the server switches
 * that bend progression (admin bypass, Reclusive preset, progression provider). The lines are
 * plain text, not translated.
 */
public class DebugCmd extends AbstractPlayerCommand {

    /**
     * Registers as the "debug" subcommand behind the admin permission node; unlike the player
     * commands in this package, no permission groups are set here.
     */
    public DebugCmd() {
        super("debug", "server.commands.cultivation.debug.desc");
        requirePermission("cultivation.admin");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        line(playerRef, "== Cultivation debug: " + playerRef.getUsername() + " ==");
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Without the cultivation component only this notice is sent; the level, Qi and readiness
        // lines are skipped, and so is the spirit-sense line further down, which needs the same
        // component.
        if (cultivation == null) {
            line(playerRef, "no CultivationComponent");
        } else {
            line(playerRef, "realm=" + cultivation.getRealm() + " stored=" + cultivation.getStoredRealm()
                    + " stage=" + cultivation.getStage()
                    + " level=" + CultivationManager.getGlobalLevel(store, ref, cultivation)
                    + "/" + CultivationManager.getMaxGlobalLevel());
            // When isMaxLevel is true, "max" is printed instead of the requirement; at max level
            // getQiRequiredForNext yields Float.MAX_VALUE, as DeviationCmd's check shows, and
            // printing that value would be meaningless.
            line(playerRef, "qi=" + number(CultivationManager.getQi(store, ref, cultivation))
                    + " required=" + (CultivationManager.isMaxLevel(store, ref, cultivation) ? "max"
                    : number(CultivationManager.getQiRequiredForNext(store, ref, cultivation)))
                    + " purity=" + number(CultivationManager.getCurrentQiPurityPercent(cultivation)) + "%"
                    + " damageMul=" + number(CultivationManager.getDamageMultiplier(store, ref, cultivation)));
            line(playerRef, "readyBreakthrough=" + CultivationManager.isReadyForBreakthrough(store, ref, cultivation)
                    + " readyAdvancement=" + CultivationManager.isReadyForAdvancement(store, ref, cultivation));
        }

        // The attempt flags are printed side by side, so overlapping ritual states show up in a
        // single line.
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        if (state != null) {
            line(playerRef, "meditating=" + state.isMeditating()
                    + " qiFlow=" + number(state.getQiFlowPerSecond()) + "/s"
                    + " breakthrough=" + state.isBreakthroughAttempting()
                    + " advancement=" + state.isAdvancementAttempting()
                    + " retreat=" + state.isRetreatAttempting()
                    + " refinement=" + state.isRefinementAttempting());
            line(playerRef, "sense active=" + state.isSenseActive() + " precise=" + state.isSensePrecise()
                    + " tier=" + state.getSenseTier() + " qi=" + number(state.getSenseQi())
                    + " ritualRequired=" + number(state.getSenseRitualRequired())
                    + " verdict=" + state.getSenseRitualVerdict());
        }

        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            Vector3d pos = transform.getPosition();
            // Flooring before the int cast matters for negative coordinates: x = -0.5 floors to
            // -1, while a plain cast would give 0 and read the chunk on the other side of the
            // origin.
            int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
            int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
            // The packed index is used twice, once to fetch the chunk reference and once as an
            // argument to the vein read.
            long index = ChunkUtil.indexChunk(chunkX, chunkZ);
            ChunkStore chunkStore = world.getChunkStore();
            // The vein is read with the world seed and the current wall-clock milliseconds, so the
            // figures are as of this moment.
            SpiritVeinManager.Reading vein = SpiritVeinManager.read(chunkStore.getStore(),
                    chunkStore.getChunkReference(index), index, world.getWorldConfig().getSeed(),
                    System.currentTimeMillis());
            // The turbid flag is the vein's evilAligned value, and the regen figure depends only
            // on the vein's tier.
            line(playerRef, "chunk=" + chunkX + "," + chunkZ + " veinTier=" + vein.tier()
                    + " veinQi=" + number(vein.qi()) + "/" + number(vein.maxQi())
                    + " turbid=" + vein.evilAligned()
                    + " regen=" + number(SpiritVeinManager.regenPerSecond(vein.tier())) + "/s");
        }

        // Fetched once here; only the spirit-sense line below uses it.
        SpiritVeinConfig veinConfig = Cultivation.getSpiritVeinConfig().get();
        if (cultivation != null) {
            // This line needs both the cultivation component and the vein config, so it stays
            // inside the cultivation null check.
            line(playerRef, "senseStage=" + SpiritSenseRange.stageOf(store, ref, cultivation, veinConfig)
                    + " senseRadius=" + SpiritSenseRange.radiusChunks(store, ref, cultivation, veinConfig)
                    + " senseEnabled=" + veinConfig.isSpiritSenseEnabled());
        }

        SkillTreeComponent skills = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (skills != null) {
            line(playerRef, "skillPoints available=" + skills.getAvailablePoints()
                    + " spent=" + skills.getSpentPoints()
                    + " nodes=" + skills.getUnlockedNodeIds());
        }

        CultivationProfilesComponent profiles = store.getComponent(ref, CultivationProfilesComponent.getComponentType());
        if (profiles != null) {
            line(playerRef, "profiles=" + profiles.getProfileCount() + " real=" + profiles.getRealProfileCount()
                    + " active=" + profiles.getActiveIndex() + " testActive=" + profiles.isTestActive());
        }

        // The provider is shown by its simple class name, or "none" when no progression provider
        // is set.
        line(playerRef, "adminBypass=" + AdminBypass.isActive(playerRef)
                + " reclusive=" + ReclusiveManager.isEnabled()
                + " provider=" + (CultivationAPI.getProgressionProvider() == null ? "none"
                : CultivationAPI.getProgressionProvider().getClass().getSimpleName()));
    }

    /**
     * Sends raw text rather than a translation key, so these lines read the same for every client
     * locale.
     */
    private static void line(@Nonnull PlayerRef playerRef, @Nonnull String text) {
        playerRef.sendMessage(Message.raw(text).color("#A8B8C8"));
    }

    @Nonnull
    private static String number(float value) {
        // Locale.ROOT keeps the decimal separator a dot whatever the server locale is, so 1.5f
        // always prints as "1.50".
        return String.format(Locale.ROOT, "%.2f", value);
    }
}
