/*
 * Turns a quest giver NPC's interaction into an open dialog page. execute resolves the interacting
 * entity to a player, reads the chain id from the NPC's QuestGiverComponent, checks that quests
 * are enabled, and opens a QuestLogUIPage bound to the player, the chain and this NPC. The motion
 * clearing and the switch to $Interaction come only after the page is opened. Any earlier failure
 * therefore returns false and leaves the NPC's state untouched.
 */
package plugin.siren.ECS.NPC;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.ActionBase;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.sensorinfo.InfoProvider;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.QuestGiverComponent;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.QuestLogUIPage;

/**
 * Opens the quest dialog of this giver for the interacting player, then clears head and body
 * motion and switches the NPC to {@code $Interaction}. With quests disabled the player is told so
 * and nothing opens.
 */
public class ActionOpenQuestDialog extends ActionBase {
    public ActionOpenQuestDialog(@Nonnull BuilderActionOpenQuestDialog builder, @Nonnull BuilderSupport support) {
        super(builder);
    }

    @Override
    public boolean canExecute(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport, @Nullable InfoProvider sensorInfo, double dt, @Nonnull Store<EntityStore> store) {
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

        // A null component type is treated like a missing component, so the store lookup never
        // runs with it.
        ComponentType<EntityStore, QuestGiverComponent> giverType = QuestGiverComponent.getComponentType();
        QuestGiverComponent giver = giverType == null ? null : store.getComponent(ref, giverType);
        // An NPC with no tag or an empty chain id fails here, before the quest switch is checked,
        // so it never sends the disabled message.
        if (giver == null || giver.getChainId().isEmpty()) return false;

        if (!QuestManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.quest.playerMsg.disabled"));
            return false;
        }
        // Opening a page needs the Player component, which is looked up separately from PlayerRef
        // on the same interacting entity.
        Player player = store.getComponent(playerEntityRef, Player.getComponentType());
        if (player == null) return false;
        player.getPageManager().openCustomPage(playerEntityRef, store,
            new QuestLogUIPage(playerRef, giver.getChainId(), ref));
        executionSupport.getStateSupport().setClearHeadMotion(true);
        executionSupport.getStateSupport().setClearBodyMotion(true);
        executionSupport.getStateSupport().setState(ref, "$Interaction", null, store);
        // Reached only when every check passed and the page was opened.
        return true;
    }
}
