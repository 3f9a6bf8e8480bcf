package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DepthsBeastComponent;
import plugin.siren.ECS.Components.DepthsRunComponent;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.DepthsConfig;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Depths.DepthsRun;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.DepthsUIPage;

/**
 * Drives the floor of each Depths run from inside its instance world: fills the floor with beasts
 * once the cultivator has arrived, counts them down (every fallen beast rolling the escrow), hands
 * the cultivator the extract-or-push-deeper choice when the last one falls, and ends the run when
 * a floor's time limit or the choice's timeout runs out.
 *
 * <p>Spawning sets a {@link ThreadLocal} context with the run id around {@code NPCPlugin.spawnEntity},
 * and {@link SpawnTagSystem} uses it to tag each beast with a {@link DepthsBeastComponent}.
 * {@link PlayerDeathSystem} ends a run whose cultivator dies.
 */
public class DepthsFloorSystem extends DelayedSystem<EntityStore> {

    /** Identifies the run whose beast is being spawned; set only around the spawn call. */
    private static final ThreadLocal<String> SPAWNING_RUN_ID = new ThreadLocal<>();

    private static final Query<EntityStore> BEAST_QUERY = Query.and(DepthsBeastComponent.getComponentType());

    public DepthsFloorSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null || !DepthsManager.isDepthsWorld(world.getName())) {
            return;
        }
        DepthsRun run = DepthsManager.getRunForWorld(world.getName());
        if (run == null) {
            return;
        }
        long now = System.currentTimeMillis();
        switch (run.getPhase()) {
            case SPAWNING -> spawnFloor(store, world, run, now);
            case IN_FLOOR -> tickFloor(store, world, run, now);
            case CHOOSING -> tickChoice(run, now);
        }
    }

    /**
     * Places the floor's beasts around the instance's spawn point once the cultivator stands in
     * the instance; before that (the world still loading them in) it waits.
     */
    private static void spawnFloor(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                   @Nonnull DepthsRun run, long now) {
        PlayerRef owner = Universe.get().getPlayer(run.getOwnerUuid());
        Ref<EntityStore> ownerRef = owner == null ? null : owner.getReference();
        if (ownerRef == null || !ownerRef.isValid() || ownerRef.getStore() != store) {
            return;
        }
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        Vector3d center = floorCenter(world, owner);
        List<String> roles = parseRoles(config.getDepthsBeastRoleIds());
        int count = DepthsManager.beastCountForFloor(run.getDepth());
        float maxHealth = Math.max(1f, config.getDepthsBeastBaseMaxHealth()) * DepthsManager.eliteScaleForFloor(run.getDepth());
        double radius = Math.max(0f, config.getDepthsBeastSpawnRadiusBlocks());

        int placed = 0;
        for (int i = 0; i < count && !roles.isEmpty(); i++) {
            String roleId = roles.get(ThreadLocalRandom.current().nextInt(roles.size()));
            int roleIndex = NPCPlugin.get().getIndex(roleId);
            if (roleIndex < 0) {
                Cultivation.LOGGER.atWarning().log("Depths run %s: unknown beast role '%s' - skipped.", run.getId(), roleId);
                continue;
            }
            // Uniform over the disc: the square root keeps beasts from bunching at the centre.
            double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
            double distance = radius * Math.sqrt(ThreadLocalRandom.current().nextDouble());
            int x = (int) Math.floor(center.x + Math.cos(angle) * distance);
            int z = (int) Math.floor(center.z + Math.sin(angle) * distance);
            Integer groundY = ChunkGeometry.groundHeightAt(world, x, z);
            Vector3d position = new Vector3d(x + 0.5, groundY != null ? groundY + 1.0 : center.y, z + 0.5);

            // Removed in finally, so a failing spawn cannot leave the context set for the next NPC.
            SPAWNING_RUN_ID.set(run.getId());
            try {
                var spawned = NPCPlugin.get().spawnEntity(store, roleIndex, position, Rotation3f.ZERO, null,
                        (npc, ref, npcStore) -> {
                            EntityStatMap statMap = npcStore.getComponent(ref, EntityStatMap.getComponentType());
                            if (statMap != null) {
                                WorldBossManager.applyMaxHealthOverride(statMap, maxHealth);
                            }
                        });
                if (spawned != null && spawned.first() != null) {
                    placed++;
                }
            } finally {
                SPAWNING_RUN_ID.remove();
            }
        }
        DepthsManager.beginFloor(run, placed, now);
        owner.sendMessage(Text.of("server.cultivation.depths.playerMsg.floorBegins")
                .param("floor", run.getDepth())
                .param("beasts", placed));
    }

    /**
     * Counts the floor's beasts still standing, reports what the fallen set aside, and clears the
     * floor when none stand - or fails the run once the floor's time limit has passed.
     */
    private static void tickFloor(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                  @Nonnull DepthsRun run, long now) {
        int standing = countStanding(store, run.getId());
        List<String> won = DepthsManager.recordBeastsStanding(run, standing);
        PlayerRef owner = Universe.get().getPlayer(run.getOwnerUuid());
        if (owner != null && owner.isValid()) {
            for (String itemId : won) {
                owner.sendMessage(Text.of("server.cultivation.depths.playerMsg.escrowGained")
                        .param("item", itemName(itemId))
                        .param("count", run.getEscrow().size()));
            }
        }

        if (standing == 0) {
            DepthsManager.clearFloor(run, now);
            if (owner != null && owner.isValid()) {
                owner.sendMessage(Text.of("server.cultivation.depths.playerMsg.floorCleared")
                        .param("floor", run.getDepth())
                        .param("items", run.getEscrow().size()));
                openChoice(store, owner);
            }
            return;
        }

        float limitSeconds = Cultivation.getDepthsConfig().get().getDepthsFloorTimeLimitSeconds();
        if (limitSeconds > 0f && now - run.getPhaseStartedMillis() >= (long) (limitSeconds * 1000f)) {
            DepthsManager.fail(run.getId(), DepthsManager.FailReason.TIMED_OUT, store);
        }
    }

    /** Extracts on the cultivator's behalf once they have lingered past the choice timeout. */
    private static void tickChoice(@Nonnull DepthsRun run, long now) {
        float timeoutSeconds = Cultivation.getDepthsConfig().get().getDepthsChoiceTimeoutSeconds();
        if (timeoutSeconds <= 0f || now - run.getPhaseStartedMillis() < (long) (timeoutSeconds * 1000f)) {
            return;
        }
        PlayerRef owner = Universe.get().getPlayer(run.getOwnerUuid());
        if (owner != null && owner.isValid()) {
            owner.sendMessage(Text.of("server.cultivation.depths.playerMsg.autoExtract"));
        }
        DepthsManager.extract(run.getId());
    }

    /** Beasts of this run that are still alive; a dying beast no longer counts. */
    private static int countStanding(@Nonnull Store<EntityStore> store, @Nonnull String runId) {
        int[] standing = {0};
        store.forEachChunk(BEAST_QUERY, (chunk, commandBuffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                DepthsBeastComponent tag = chunk.getComponent(i, DepthsBeastComponent.getComponentType());
                Ref<EntityStore> ref = chunk.getReferenceTo(i);
                if (tag == null || ref == null || !ref.isValid() || !runId.equals(tag.getRunId())) {
                    continue;
                }
                if (store.getComponent(ref, DeathComponent.getComponentType()) == null) {
                    standing[0]++;
                }
            }
        });
        return standing[0];
    }

    /** Opens the extract-or-push-deeper page for the cultivator. */
    private static void openChoice(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef owner) {
        Ref<EntityStore> ref = owner.getReference();
        if (ref == null || !ref.isValid() || ref.getStore() != store) {
            return;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            player.getPageManager().openCustomPage(ref, store, new DepthsUIPage(owner));
        }
    }

    /** The instance's spawn point, or where the cultivator stands when the world names none. */
    @Nonnull
    private static Vector3d floorCenter(@Nonnull World world, @Nonnull PlayerRef owner) {
        ISpawnProvider provider = world.getWorldConfig().getSpawnProvider();
        Transform spawn = provider != null ? provider.getSpawnPoint(world, owner.getUuid()) : null;
        return new Vector3d(spawn != null ? spawn.getPosition() : owner.getTransform().getPosition());
    }

    @Nonnull
    private static List<String> parseRoles(@Nullable String csv) {
        List<String> roles = new ArrayList<>();
        if (csv == null) {
            return roles;
        }
        for (String part : csv.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                roles.add(trimmed);
            }
        }
        return roles;
    }

    /** The item's display name, or its raw id when the item asset is unknown. */
    @Nonnull
    private static Message itemName(@Nonnull String itemId) {
        Item item = Item.getAssetMap().getAsset(itemId);
        return item != null ? item.getTranslationMessage() : Message.raw(itemId);
    }

    /**
     * Tags every NPC added while {@link #SPAWNING_RUN_ID} is set with a {@link DepthsBeastComponent}
     * for that run. The tag is not saved: Depths beasts never outlive their instance.
     */
    public static final class SpawnTagSystem extends RefSystem<EntityStore> {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            // Every NPC add passes through here, but only adds during a floor spawn are tagged.
            return NPCEntity.getComponentType();
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                                  @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            String runId = SPAWNING_RUN_ID.get();
            if (runId == null) {
                return;
            }
            commandBuffer.putComponent(ref, DepthsBeastComponent.getComponentType(), new DepthsBeastComponent(runId));
            commandBuffer.ensureComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType());
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                                   @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // Reactive only on add: a removed beast simply stops being counted.
        }
    }

    /**
     * Ends the run of a cultivator who dies while down in the Depths: the escrow is lost and they
     * wake at the surface.
     */
    public static final class PlayerDeathSystem extends DeathSystems.OnDeathSystem {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(Player.getComponentType(), DepthsRunComponent.getComponentType());
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            DepthsRunComponent tag = store.getComponent(ref, DepthsRunComponent.getComponentType());
            if (tag == null || tag.getRunId().isEmpty()) {
                return;
            }
            DepthsManager.fail(tag.getRunId(), DepthsManager.FailReason.DIED, commandBuffer);
        }
    }
}
