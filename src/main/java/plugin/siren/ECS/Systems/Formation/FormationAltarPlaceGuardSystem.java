/*
 * Reacts to players placing formation items. The held item id decides the branch: an array-eye id
 * maps to a FormationType, and an anchor or heart id is matched against a fixed set. An eye is
 * enrolled through FormationManager.placeAltar together with the player's sect name; on refusal
 * the placement is cancelled and a result-specific message is sent. On success, and after any
 * anchor/heart placement, a deferred task raises the tiers of the affected formations and mirrors
 * each raised tier into the eye block.
 */
package plugin.siren.ECS.Systems.Formation;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Formation.Formation;
import plugin.siren.Utils.Formation.FormationAugmentBridge;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Handles player placement of formation blocks:
 * <ul>
 *     <li>An array eye being placed - enroll a fresh formation ({@link FormationManager#placeAltar}),
 *         cancelling the placement if it is refused.</li>
 *     <li>A HEART or ANCHOR_* block being placed - raise the tier of every nearby formation whose
 *         footprint covers it, if the anchors now reach higher.</li>
 * </ul>
 */
public class FormationAltarPlaceGuardSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

    /**
     * Limits handling to placements made by player entities.
     */
    private static final Query<EntityStore> QUERY = Query.and(Player.getComponentType());

    public FormationAltarPlaceGuardSystem() {
        super(PlaceBlockEvent.class);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull PlaceBlockEvent event) {
        if (event.isCancelled()) return;

        // Placements without a held item are ignored. Both classification checks use the item id,
        // not the block already at the target.
        ItemStack itemInHand = event.getItemInHand();
        if (itemInHand == null) return;
        String itemId = itemInHand.getItemId();

        FormationType eyeType = arrayEyeType(itemId);
        boolean isAnchor = isAnchorOrHeart(itemId);
        // Items that are neither an eye nor an anchor/heart return before any entity or world
        // lookups.
        if (eyeType == null && !isAnchor) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (!ref.isValid()) return;
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        Vector3i pos = event.getTargetBlock();
        int x = pos.x, y = pos.y, z = pos.z;

        // The eye ids and the anchor/heart ids are disjoint, so exactly one branch runs.
        if (eyeType != null) {
            handleEyePlacement(event, world, playerRef, eyeType, x, y, z);
        } else {
            handleAnchorPlacement(world, x, y, z);
        }
    }

    private void handleEyePlacement(@Nonnull PlaceBlockEvent event, @Nonnull World world,
                                    @Nonnull PlayerRef playerRef, @Nonnull FormationType type,
                                    int x, int y, int z) {
        // A player outside any sect is enrolled with an empty sect name.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        String sectName = sect != null ? sect.getName() : "";
        // Whether this world takes part in instancing is computed here and handed to placeAltar,
        // which decides how to use it.
        boolean skipIfInstanced = FormationAugmentBridge.participatesInInstanceWorld(world);
        FormationManager.Result result = FormationManager.placeAltar(playerRef.getUuid(), sectName,
                world.getName(), x, y, z, type, skipIfInstanced);
        // Every result other than PLACED cancels the placement, so an eye block is never placed
        // without a record.
        if (result != FormationManager.Result.PLACED) {
            event.setCancelled(true);
            sendRefusal(playerRef, result);
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.altarPlaced")
                .param("type", Text.of(type.getTranslationKey())));

        // The coordinates are captured in a new vector for the deferred task. That task looks up
        // the record just enrolled and raises it to whatever anchors already stand around it.
        Vector3i newEye = new Vector3i(x, y, z);
        world.execute(() -> reconcileAltarAt(world, newEye));
    }

    private void handleAnchorPlacement(@Nonnull World world, int x, int y, int z) {
        // Deferred to the world executor; each formation whose footprint covers the new anchor or
        // heart is raised independently.
        world.execute(() -> {
            List<Formation> nearby = FormationManager.getAltarsWithFootprintOf(
                    world.getName(), x, y, z, 24);
            for (Formation f : nearby) {
                raiseIfReachable(world, f);
            }
        });
    }

    /**
     * Does nothing if, when the task runs, no record covers the position.
     */
    private static void reconcileAltarAt(@Nonnull World world, @Nonnull Vector3i pos) {
        Formation f = FormationManager.getAltarCovering(world.getName(), pos.x, pos.y, pos.z);
        if (f == null) return;
        raiseIfReachable(world, f);
    }

    /**
     * Raises a formation's tier to what its anchors currently reach (never lowering it) and, when
     * applied, mirrors the tier back into the altar block via
     * {@link FormationAugmentBridge#pushTierToBlock}.
     */
    private static void raiseIfReachable(@Nonnull World world, @Nonnull Formation f) {
        Vector3i eye = new Vector3i(f.getAltarX(), f.getAltarY(), f.getAltarZ());
        int reached = FormationAugmentBridge.evaluateReachableTier(world, eye);
        if (reached < 0) return;
        // With a current tier of 2, a reached tier of 1 gives a target of 2 and a reached tier of
        // 3 gives a target of 3. The target is applied with false, unlike the break path which
        // passes true.
        int target = Math.max(f.getTier(), reached);
        if (FormationManager.applyTier(f, target, false)) {
            FormationAugmentBridge.pushTierToBlock(world, eye, f.getTier());
        }
    }

    /**
     * Array-eye item id -> {@link FormationType}, or {@code null} if the item is not an array eye.
     */
    @Nullable
    private static FormationType arrayEyeType(@Nonnull String itemId) {
        // Maps the three array-eye item ids to their types; note the Binding eye yields TRAPPING.
        // Any other id, including anchors and hearts, gives null.
        return switch (itemId) {
            case "Cultivation_ArrayEye_Gathering" -> FormationType.QI_GATHERING;
            case "Cultivation_ArrayEye_Warding" -> FormationType.WARDING;
            case "Cultivation_ArrayEye_Binding" -> FormationType.TRAPPING;
            default -> null;
        };
    }

    /**
     * Matches the four anchor stones and the array heart; every other id returns false.
     */
    private static boolean isAnchorOrHeart(@Nonnull String itemId) {
        return switch (itemId) {
            case "Cultivation_AnchorStone_Azure", "Cultivation_AnchorStone_Vermilion",
                 "Cultivation_AnchorStone_White", "Cultivation_AnchorStone_Black",
                 "Cultivation_ArrayHeart" -> true;
            default -> false;
        };
    }

    /**
     * Chooses the message key for a refused placement. TOO_CLOSE and LIMIT_REACHED read the
     * current formation config when the message is sent, to fill the min and max parameters.
     */
    private static void sendRefusal(@Nonnull PlayerRef playerRef, @Nonnull FormationManager.Result result) {
        switch (result) {
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.disabled"));
            case ALTAR_DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.altarDisabled"));
            case HEAVENLY_REALM -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.heavenlyRealm"));
            case SEA_OF_CONSCIOUSNESS -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.seaOfConsciousness"));
            case INSTANCE_WORLD -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.altarInstanceWorld"));
            case SECT_GROUND -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.altarSectGround"));
            case WARDED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.warded"));
            case TOO_CLOSE -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.altarTooClose")
                    .param("min", String.valueOf(Cultivation.getFormationConfig().get().getMinSeparationBlocks())));
            case LIMIT_REACHED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.limit")
                    .param("max", String.valueOf(Cultivation.getFormationConfig().get().getMaxFormationsPerController())));
            // PLACED can never reach here (caller checks != PLACED before calling this).
            default -> { }
        }
    }
}
