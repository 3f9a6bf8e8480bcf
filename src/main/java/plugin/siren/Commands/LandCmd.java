/*
 * Handles the land command. It reads the player's position, turns it into chunk coordinates and
 * looks up the claim there: a sect holding first, then a dwelling. It reports the claim and the
 * viewer's allowed actions in chat, then opens the land protection page for that chunk. The steps
 * stop early with a message when protection is disabled or the chunk is unclaimed, and stop
 * silently when the entity lacks a transform. The open logic lives in a public static method, so
 * it can run apart from the command's own execute.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Land.LandPermissions;
import plugin.siren.Utils.Land.LandProtectionManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.LandProtectionUIPage;

/**
 * {@code /land} — see &amp; manage who may do what on the land you are standing
 * in. Opens {@link LandProtectionUIPage} for the chunk you stand on.
 */
public class LandCmd extends AbstractPlayerCommand {

    public LandCmd() {
        super("land", "server.commands.cultivation.land.desc");
        addAliases("protect", "protection");
        requirePermission("cultivation.land");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // Execution simply delegates, so typing the command and any other caller of
        // openForCurrentPosition get identical behaviour.
        openForCurrentPosition(store, ref, playerRef, world);
    }

    /** Opens the land page for the player's current chunk. */
    public static void openForCurrentPosition(@Nonnull Store<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nonnull PlayerRef playerRef,
                                              @Nonnull World world) {
        if (!LandProtectionManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.land.playerMsg.disabled"));
            return;
        }
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return;
        Vector3d pos = transform.getPosition();
        // Math.floor runs before the int cast because a plain cast truncates toward zero: x = -0.5
        // casts to block 0, but floors to block -1, which can lie in a different chunk.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        String worldName = world.getName();

        Sect sect = SectManager.getSectHolding(worldName, chunkX, chunkZ);
        // A sect holding takes priority, so the dwelling lookup runs only for chunks no sect
        // holds.
        Dwelling dwelling = (sect == null) ? DwellingManager.getDwellingAt(worldName, chunkX, chunkZ) : null;
        if (sect == null && dwelling == null) {
            playerRef.sendMessage(Text.of("server.cultivation.land.playerMsg.unclaimed"));
            return;
        }

        // Say what you stand on and your standing there, then open the manager.
        sendStanding(playerRef, sect, dwelling, worldName, chunkX, chunkZ);

        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component the chat lines are still sent but no page opens.
        if (player != null) {
            player.getPageManager().openCustomPage(ref, store,
                    new LandProtectionUIPage(playerRef, worldName, chunkX, chunkZ));
        }
    }

    /** Chat line naming the claim and what the viewer may do there. */
    private static void sendStanding(@Nonnull PlayerRef playerRef, Sect sect,
                                     Dwelling dwelling, @Nonnull String world,
                                     int chunkX, int chunkZ) {
        // The claim line has three shapes: a sect chunk, a sect-owned dwelling, or a private
        // dwelling named after its owner.
        Message claim;
        if (sect != null) {
            Object building = sect.getBuildingAt(world, chunkX, chunkZ);
            claim = Text.of(building != null
                            ? "server.cultivation.land.claim.sectBuilding"
                            : "server.cultivation.land.claim.sectHall")
                    .param("owner", sect.getName());
        } else if (dwelling.isSect()) {
            claim = Text.of("server.cultivation.land.claim.sectSpring")
                    .param("owner", dwelling.getSectName());
        } else {
            claim = Text.of("server.cultivation.land.claim.dwelling")
                    .param("owner", ownerName(dwelling.getOwnerUuid()));
        }
        playerRef.sendMessage(Text.of("server.cultivation.land.playerMsg.standingOn").param("claim", claim));

        // Collect every action the viewer may take here (no denial from the check).
        LandPermissions mine = LandPermissions.NONE;
        for (LandAction action : LandAction.values()) {
            // Each action is checked at the chunk's minimum block corner, which stands in for the
            // whole chunk; a null result means allowed.
            Object denial = LandProtectionManager.check(
                    world, ChunkUtil.minBlock(chunkX), ChunkUtil.minBlock(chunkZ), playerRef, action);
            // with returns a value that is reassigned, so the set grows one allowed action at a
            // time from NONE.
            if (denial == null) mine = mine.with(action, true);
        }
        // All actions allowed gives the "all" line, none gives the "nothing" line, and any mix
        // gives the "some" line.
        String msgKey = mine.allowsEverything() ? "server.cultivation.land.playerMsg.youMayAll"
                : mine.allowsNothing() ? "server.cultivation.land.playerMsg.youMayNothing"
                                       : "server.cultivation.land.playerMsg.youMaySome";
        playerRef.sendMessage(Text.of(msgKey));
    }

    /** Resolves {@code uuidString} to a username via the leaderboard, falling back to a short id. */
    private static String ownerName(String uuidString) {
        try {
            CultivationLeaderboard.Entry e =
                    CultivationLeaderboard.get(UUID.fromString(uuidString));
            // A valid UUID that has no leaderboard entry falls through to the short-id fallback,
            // as a malformed one does.
            if (e != null) return e.username();
        } catch (IllegalArgumentException ignored) {
            /* malformed id */
        }
        // Short form keeps the first eight characters, so "123e4567-e89b-12d3-a456-426614174000"
        // is shown as "123e4567"; strings of eight or fewer characters are returned whole.
        return uuidString.length() > 8 ? uuidString.substring(0, 8) : uuidString;
    }
}
