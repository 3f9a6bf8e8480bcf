/*
 * Handles an interaction with a rival NPC, choosing between two paths from the rival config, which
 * is read again on every execution, so changing the setting affects the next interaction. Both
 * paths first require a valid interacting player entity with a valid PlayerRef. Both then clear
 * head and body motion and put the NPC into a new state: $Interaction for the dialog, Combat for
 * the instant challenge.
 */
package plugin.siren.ECS.NPC;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.ActionBase;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.Rival.RivalManager;
import plugin.siren.Utils.UI.WanderingOfferUIPage;

/**
 * When the rival offer dialog is enabled in the config, opens {@link WanderingOfferUIPage}
 * for the interacting player, clears head and body motion and switches the NPC to the
 * {@code $Interaction} state.
 *
 * <p>When disabled, locks onto the interacting player, issues a
 * {@link RivalManager#challenge} and switches the NPC to {@code Combat}.
 */
public class ActionOpenWanderingOffer extends ActionBase {
    public ActionOpenWanderingOffer(@Nonnull BuilderActionOpenWanderingOffer builder, @Nonnull BuilderSupport support) {
        super(builder);
    }

    @Override
    public boolean canExecute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport, @Nullable InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store) {
        // Without an interaction target there is no player to offer to or challenge, so the action
        // is not eligible.
        return super.canExecute(ref, executionSupport, sensorInfo, dt, store)
            && executionSupport.getStateSupport().getInteractionIterationTarget() != null;
    }

    @Override
    public boolean execute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport, @Nullable InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store) {
        super.execute(ref, executionSupport, sensorInfo, dt, store);
        Ref<EntityStore> playerEntityRef = executionSupport.getStateSupport().getInteractionIterationTarget();
        if (playerEntityRef == null || !playerEntityRef.isValid()) return false;
        PlayerRef playerRef = store.getComponent(playerEntityRef, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return false;

        // The config is fetched on every execution rather than cached in the action.
        RivalConfig config = Cultivation.getRivalConfig().get();
        if (!config.isRivalOfferDialogEnabled()) {
            return legacyInstantChallenge(ref, executionSupport, store, playerEntityRef, playerRef);
        }

        // Both the player and this NPC's own ref are passed, so the page is opened for this
        // specific NPC.
        WanderingOfferUIPage.open(store, playerEntityRef, playerRef, ref);
        executionSupport.getStateSupport().setClearHeadMotion(true);
        executionSupport.getStateSupport().setClearBodyMotion(true);
        executionSupport.getStateSupport().setState(ref, "$Interaction", null, store);
        // The dialog path reports success as soon as the page is opened and the state is set.
        return true;
    }

    private boolean legacyInstantChallenge(@Nonnull Ref<EntityStore> npcRef, @Nonnull ExecutionSupport executionSupport,
                                           @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerEntityRef,
                                           @Nonnull PlayerRef playerRef) {
        // The player is marked as LockedTarget and the NPC is switched to Combat whether or not
        // the challenge succeeds; only the return value reflects the challenge result.
        executionSupport.getMarkedEntitySupport().setMarkedEntity("LockedTarget", playerEntityRef, false, store);
        boolean challenged = RivalManager.challenge(store, npcRef, playerRef);
        executionSupport.getStateSupport().setClearHeadMotion(true);
        executionSupport.getStateSupport().setClearBodyMotion(true);
        executionSupport.getStateSupport().setState(npcRef, "Combat", null, store);
        return challenged;
    }
}
