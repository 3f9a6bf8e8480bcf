/*
 * Toggles the player's meditation flag on CultivationStateComponent, and the flag's current value
 * decides the direction. A pre-start or pre-stop event is fired first, and if it is cancelled
 * nothing changes. Starting records the player's position as the anchor, switches on the animation
 * and fires a start event. Stopping ends the streak, clears the animation, and fails or abandons
 * every attempt that is in progress. It then resets attempt progress, refreshes the HUD and fires
 * a stop event with the COMMAND reason.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Reincarnation.ReincarnationManager;
import plugin.siren.Utils.Retreat.RetreatManager;
import plugin.siren.Utils.Text;

/**
 * <b>/cultivation meditate</b> — toggles meditation on/off.
 */
public class MeditateCmd extends AbstractPlayerCommand {

    /**
     * Both "med" and "cultivate" are registered as aliases of "meditate".
     */
    public MeditateCmd() {
        super("meditate", "server.commands.cultivation.meditate.desc");
        this.addAliases("med");
        this.addAliases("cultivate");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        if (state == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.noComponent"));
            return;
        }

        // The command is a toggle: if the player is meditating it stops, and otherwise it starts.
        boolean wantToMeditate = !state.isMeditating();

        if (wantToMeditate) {
            CultivationEvents.PreMeditationStartEvent preEvt =
                    new CultivationEvents.PreMeditationStartEvent(ref, playerRef);
            // A false result cancels the command before any state is touched.
            if (!CultivationEvents.firePreMeditationStart(preEvt)) return;
        } else {
            CultivationEvents.PreMeditationStopEvent preEvt =
                    new CultivationEvents.PreMeditationStopEvent(
                            ref, playerRef, CultivationEvents.MeditationStopReason.COMMAND);
            if (!CultivationEvents.firePreMeditationStop(preEvt)) return;
        }

        CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
        // The streak is recorded while the state still reports meditating, because the flag is
        // only cleared on the next line.
        if (!wantToMeditate && cult != null) {
            CultivationManager.recordMeditationStreakEnd(store, ref, cult, state);
        }
        state.setMeditating(wantToMeditate);

        if (wantToMeditate) {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            // Without a transform the anchor is not updated and keeps whatever value it held
            // before.
            if (tc != null) {
                Vector3d pos = tc.getPosition();
                state.setAnchor(pos.x, pos.y, pos.z);
            }
            CultivationManager.setMeditationAnimation(store, ref, true);

            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.started"));
            CultivationEvents.fireMeditationStart(
                    new CultivationEvents.MeditationStartEvent(ref, playerRef));
        } else {
            CultivationManager.setMeditationAnimation(store, ref, false);

            // Breakthrough is checked before advancement, so if both are set, only the
            // breakthrough demotion runs. The last argument is true for a breakthrough and false
            // for an advancement.
            if (state.isBreakthroughAttempting()) {
                if (cult != null) {
                    CultivationManager.demoteStage(store, ref, cult, playerRef, true);
                }
            } else if (state.isAdvancementAttempting()) {
                // Stopping mid-advancement fails it, like a breakthrough.
                if (cult != null) {
                    CultivationManager.demoteStage(store, ref, cult, playerRef, false);
                }
            }
            // Refinement only gets a notice here; its progress is cleared further down by
            // resetRefinementProgress.
            if (state.isRefinementAttempting()) {
                playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.abandoned"));
            }
            // Standing up abandons a running retreat.
            if (state.isRetreatAttempting() && cult != null) {
                RetreatManager.onAbandonedByStanding(store, ref, cult, state, playerRef);
            }
            // Standing up abandons a running ascension attempt.
            AscensionComponent asc =
                    store.getComponent(ref, AscensionComponent.getComponentType());
            // Each abandon handler also needs the cultivation component, so a player without one
            // skips retreat, ascension and reincarnation handling.
            if (asc != null && asc.isAttempting() && cult != null) {
                AscensionManager.onAbandonedByStanding(store, ref, cult, asc, playerRef);
            }
            // Standing up abandons a running reincarnation attempt.
            ReincarnationComponent rein =
                    store.getComponent(ref, ReincarnationComponent.getComponentType());
            if (rein != null && rein.isAttempting() && cult != null) {
                ReincarnationManager.onAbandonedByStanding(store, ref, cult, rein, playerRef);
            }
            // Called on every stop, whether or not a ritual is running.
            CultivationManager.abandonBreakthroughRitual(store, ref, state);
            // Attempt progress must not carry over into the next session.
            state.resetAdvancementProgress();
            state.resetRefinementProgress();
            if (cult != null) {
                CultivationManager.refreshHud(store, ref, cult);
            }
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.stopped"));
            // The stop event fires only after all cleanup and the HUD refresh, so listeners see
            // the final state.
            CultivationEvents.fireMeditationStop(
                    new CultivationEvents.MeditationStopEvent(
                            ref, playerRef, CultivationEvents.MeditationStopReason.COMMAND));
        }
    }
}
