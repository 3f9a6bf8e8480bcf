/*
 * Implements the den command, which reports on or releases the spirit den nearest the player. The
 * bare command and status share sendStatus, which picks the nearest den in the player's world from
 * all registered dens. It then shows either the den's brood timing or, when there is no brood, its
 * appraisal score. Abandon runs the same search limited to dens the player owns and unregisters
 * the match by its world and coordinates. Both paths stop early with a message when
 * SpiritDenManager reports dens disabled.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3dc;

import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Beast.SpiritDen;
import plugin.siren.Utils.Beast.SpiritDenManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * Spirit-den commands.
 *
 * <ul>
 *   <li>{@code den}          — describe the nearest den (its brooding time or appraisal score)</li>
 *   <li>{@code den status}   — same view, explicit</li>
 *   <li>{@code den abandon}  — unregister the nearest den you own</li>
 * </ul>
 */
public class BeastDenCmd extends AbstractPlayerCommand {

    /**
     * Attaches the status and abandon subcommands; the root command and both subcommands each
     * require the cultivation permission.
     */
    public BeastDenCmd() {
        super("den", "server.commands.cultivation.beast.den.desc");
        this.addSubCommand(new StatusCmd());
        this.addSubCommand(new AbandonCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The bare command behaves exactly like status.
        StatusCmd.sendStatus(store, ref, playerRef, world);
    }

    /** The nearest den to the player within the footprint radius, optionally limited to dens you own. */
    @Nullable
    private static SpiritDen findNearest(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull World world, @Nullable String ownerUuid) {
        // Without a transform there is no position to measure from, so no den is found.
        TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
        if (tc == null) {
            return null;
        }
        Vector3dc pos = tc.getPosition();
        // Only dens within the footprint radius count; a den farther away is ignored even when it
        // is the closest one.
        double radius = SpiritDenManager.getFootprintBlocks();
        SpiritDen best = null;
        double bestDist = Double.MAX_VALUE;
        for (SpiritDen den : SpiritDenManager.all()) {
            // World names must match exactly. The owner filter compares UUID strings ignoring
            // case, and a null ownerUuid turns it off.
            if (!world.getName().equals(den.getWorld())) {
                continue;
            }
            if (ownerUuid != null && !ownerUuid.equalsIgnoreCase(den.getOwnerUuid())) {
                continue;
            }
            // The player's position is floored to block coordinates before measuring, so -0.5
            // becomes -1 where a plain int cast would give 0.
            double d = den.distanceBlocks((int) Math.floor(pos.x()), (int) Math.floor(pos.y()), (int) Math.floor(pos.z()));
            // The strict less-than keeps the first den found when two are at the same distance.
            if (d <= radius && d < bestDist) {
                best = den;
                bestDist = d;
            }
        }
        return best;
    }

    /* ── status ── */

    private static final class StatusCmd extends AbstractPlayerCommand {
        private StatusCmd() {
            super("status", "server.commands.cultivation.beast.den.status.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            sendStatus(store, ref, playerRef, world);
        }

        private static void sendStatus(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!SpiritDenManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.disabled"));
                return;
            }
            SpiritDen den = findNearest(store, ref, world, null);
            if (den == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.noneNearby"));
                return;
            }
            // A brood whose due time has passed is reported as due. Otherwise the remaining time
            // is shown in whole minutes, rounded down and at least 1: 150 seconds left shows 2,
            // and 30 seconds shows 1.
            if (den.hasBrood()) {
                long now = System.currentTimeMillis();
                if (now >= den.getBroodDueMillis()) {
                    playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.broodingDue")
                        .param("species", speciesName(den)));
                } else {
                    long minutes = Math.max(1L, (den.getBroodDueMillis() - now) / 60000L);
                    playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.broodingNotDue")
                        .param("species", speciesName(den))
                        .param("minutes", String.valueOf(minutes)));
                }
            } else {
                // No brood: show the den's appraisal score.
                playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.statusScore")
                    .param("score", String.valueOf(den.getAppraisalScore())));
            }
        }

        @Nonnull
        private static Message speciesName(@Nonnull SpiritDen den) {
            // Falls back to the raw species role id as plain text when the registry no longer
            // knows the species.
            BeastSpecies s = BeastRegistry.get(den.getBroodSpeciesRoleId());
            return s == null ? Message.raw(den.getBroodSpeciesRoleId())
                             : Text.of(s.getTranslationKey());
        }
    }

    /* ── abandon ── */

    private static final class AbandonCmd extends AbstractPlayerCommand {
        private AbandonCmd() {
            super("abandon", "server.commands.cultivation.beast.den.abandon.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!SpiritDenManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.disabled"));
                return;
            }
            // Passing the player's UUID string limits the search to their own dens, so a nearer
            // den owned by someone else does not block it.
            SpiritDen den = findNearest(store, ref, world, playerRef.getUuid().toString());
            if (den == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.noneNearbyOwn"));
                return;
            }
            // Unregistering is keyed by the den's world and coordinates; if nothing is removed,
            // the player sees the same no-own-den message as when no den was found.
            boolean removed = SpiritDenManager.unregister(den.getWorld(), den.getX(), den.getY(), den.getZ());
            playerRef.sendMessage(Text.of(removed
                ? "server.cultivation.beast.den.playerMsg.abandoned"
                : "server.cultivation.beast.den.playerMsg.noneNearbyOwn"));
        }
    }
}
