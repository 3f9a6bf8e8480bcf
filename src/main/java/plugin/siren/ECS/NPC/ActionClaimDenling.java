/*
 * Turns an interaction with a nestling NPC into a den claim. The brain only runs execute when
 * there is an interaction target. Execute validates the player, follows two component links from
 * the nestling to a spawner position, and passes the world name and coordinates to
 * SpiritDenManager. Each ClaimResult maps to one player message, with NOT_DUE computing the
 * minutes remaining. Only CLAIMED returns true; it then announces the beast now bound to the
 * player and removes the nestling.
 */
package plugin.siren.ECS.NPC;

import com.hypixel.hytale.builtin.companionblockspawner.CompanionSpawnerMarkerReference;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.components.SpawnMarkerReference;
import com.hypixel.hytale.server.npc.corecomponents.ActionBase;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.SpiritDen;
import plugin.siren.Utils.Beast.SpiritDenManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

/**
 * Brain action backing the Spirit Den nestling. Each execution tries to claim it for the
 * interacting player by resolving the hearth position from the nestling's
 * {@link SpawnMarkerReference} and its marker's {@link CompanionSpawnerMarkerReference},
 * then handing off to {@link SpiritDenManager#claim}. On a successful claim the nestling is
 * removed; every refusal leaves it in place and tells the player why.
 */
public class ActionClaimDenling extends ActionBase {

    public ActionClaimDenling(@Nonnull BuilderActionClaimDenling builder, @Nonnull BuilderSupport support) {
        super(builder);
    }

    @Override
    public boolean canExecute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport,
                              @Nullable InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store) {
        // Adding the interaction-target check here means execute only runs when there is a player
        // to claim for.
        return super.canExecute(ref, executionSupport, sensorInfo, dt, store)
                && executionSupport.getStateSupport().getInteractionIterationTarget() != null;
    }

    @Override
    public boolean execute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport,
                           @Nullable InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store) {
        // The base action's bookkeeping runs first, even on the paths below that return false.
        super.execute(ref, executionSupport, sensorInfo, dt, store);
        Ref<EntityStore> playerEntityRef = executionSupport.getStateSupport().getInteractionIterationTarget();
        // The target may have become invalid since canExecute ran; these early exits return false
        // without sending the player any message.
        if (playerEntityRef == null || !playerEntityRef.isValid()) return false;
        PlayerRef playerRef = store.getComponent(playerEntityRef, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return false;

        // Checking this before resolving the hearth gives the disabled message without reading any
        // components; the claim result can still report DISABLED separately.
        if (!SpiritDenManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.disabled"));
            return false;
        }

        // Null when any link in the chain is missing: the nestling's marker reference, the marker
        // entity, or that entity's spawner reference.
        Vector3i hearthPos = resolveHearthPosition(ref, store);
        if (hearthPos == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.notRegistered"));
            return false;
        }

        World world = store.getExternalData().getWorld();
        // A store with no world ends the attempt silently, since the den lookup needs the world
        // name.
        if (world == null) return false;
        SpiritDenManager.ClaimResult result = SpiritDenManager.claim(store, playerEntityRef, playerRef,
                world.getName(), hearthPos.x, hearthPos.y, hearthPos.z);
        switch (result) {
            // The announcement reads the beast from the player's entity, so it only has something
            // to report after the claim has bound it there.
            case CLAIMED -> {
                // the nestling is no longer needed once the claim has bound a beast
                announceClaim(store, playerEntityRef, playerRef);
                store.removeEntity(ref, RemoveReason.REMOVE);
            }
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.disabled"));
            case NO_DEN -> playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.notRegistered"));
            case NOT_KEEPER -> playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.notKeeper"));
            case NOT_BROODED -> playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.notBrooded"));
            case REROLLED -> playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.rerolled"));
            case NOT_DUE -> {
                SpiritDen den = SpiritDenManager.getDenAt(world.getName(), hearthPos.x, hearthPos.y, hearthPos.z);
                // Remaining time is rounded down to whole minutes with a floor of 1: due in 150 s
                // gives 150000 / 60000 = 2, due in 30 s gives 0 and becomes 1, and an
                // already-passed due time also gives 1. A den that can no longer be found reports
                // 0.
                long remainingMinutes = den == null ? 0L
                        : Math.max(1L, (den.getBroodDueMillis() - System.currentTimeMillis()) / 60000L);
                playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.notDue")
                        .param("minutes", String.valueOf(remainingMinutes)));
            }
            case ALREADY_HAS_BEAST ->
                    playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.alreadyHasBeast"));
            // The away message is built by ExpeditionManager from the player's UUID rather than
            // from a fixed translation key.
            case BEAST_AWAY ->
                    playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
        }
        // Every branch except CLAIMED has already told the player why it failed, but it still
        // reports failure to the brain.
        return result == SpiritDenManager.ClaimResult.CLAIMED;
    }

    /** The spawner position this nestling's spawn marker is anchored to. */
    @Nullable
    private static Vector3i resolveHearthPosition(@Nonnull Ref<EntityStore> nestlingRef,
                                                  @Nonnull Store<EntityStore> store) {
        // The hearth is found indirectly: nestling to spawn marker entity, then that marker's
        // companion spawner position.
        SpawnMarkerReference markerRef = store.getComponent(nestlingRef, SpawnMarkerReference.getComponentType());
        if (markerRef == null) return null;
        Ref<EntityStore> markerEntityRef = markerRef.getReference().getEntity(store);
        if (markerEntityRef == null || !markerEntityRef.isValid()) return null;
        CompanionSpawnerMarkerReference spawnerRef =
                store.getComponent(markerEntityRef, CompanionSpawnerMarkerReference.getComponentType());
        return spawnerRef == null ? null : spawnerRef.getSpawnerPosition();
    }

    private static void announceClaim(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerEntityRef,
                                      @Nonnull PlayerRef playerRef) {
        SpiritBeastComponent beast = store.getComponent(playerEntityRef, SpiritBeastComponent.getComponentType());
        // Without a bound beast no messages are sent at all, not even the summon hint.
        if (beast == null || !beast.hasBeast()) return;
        BeastSpecies species = BeastManager.getSpecies(beast);
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.tamed")
                .param("beast", BeastManager.nameOf(beast)));
        DaoElement chosenDao = BeastManager.getChosenDao(store, playerEntityRef);
        // The resonance line is only added when the player's chosen dao equals the species'
        // element; a missing species or chosen dao skips it.
        if (species != null && chosenDao != null && chosenDao == species.getElement()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.resonance")
                    .param("element", Text.of(chosenDao.getTranslationKey())));
        }
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.summonHint"));
    }
}
