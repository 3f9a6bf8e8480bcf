/*
 * Lets a rival NPC's interaction instruction start a rival challenge. canExecute requires an
 * interaction target to exist, and execute resolves that target entity to its PlayerRef before
 * handing the NPC ref, the player and the store to RivalManager.challenge. Whatever that call
 * returns becomes the action's result. Any lookup that comes up empty ends in false without
 * calling it.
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

import plugin.siren.Utils.Rival.RivalManager;

/**
 * Issues a {@link RivalManager#challenge} from the interacting player against this rival NPC.
 * The action succeeds only when the challenge is accepted.
 */
public class ActionChallengeRival extends ActionBase {
    public ActionChallengeRival(@Nonnull BuilderActionChallengeRival builder, @Nonnull BuilderSupport support) {
        super(builder);
    }

    @Override
    public boolean canExecute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport, @Nullable InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store) {
        // The target can still turn invalid between this check and execute, so execute checks it
        // again before use.
        return super.canExecute(ref, executionSupport, sensorInfo, dt, store)
            && executionSupport.getStateSupport().getInteractionIterationTarget() != null;
    }

    @Override
    public boolean execute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport, @Nullable InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store) {
        super.execute(ref, executionSupport, sensorInfo, dt, store);
        Ref<EntityStore> playerEntityRef = executionSupport.getStateSupport().getInteractionIterationTarget();
        // A target whose ref is no longer valid, for instance an entity removed since the check,
        // makes the action fail before the store is asked for its components.
        if (playerEntityRef == null || !playerEntityRef.isValid()) return false;
        PlayerRef playerRef = store.getComponent(playerEntityRef, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return false;
        return RivalManager.challenge(store, ref, playerRef);
    }
}
