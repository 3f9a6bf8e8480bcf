/*
 * Opens the cultivation codex page for the player using the item. firstRun first checks the entity
 * ref, the command buffer and a valid PlayerRef; any missing piece ends the interaction with no
 * message. It then queues a task on the command buffer, and that task looks up the Player
 * component in the store it is handed and opens a CultivationCodexUIPage built from the captured
 * PlayerRef.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.UI.CultivationCodexUIPage;

/**
 * Opens the cultivation codex for the player using the item (the codex book). The held item is
 * not used up.
 */
public class CodexOpenInteraction extends SimpleInstantInteraction {

    /** Declares no keys of its own. */
    public static final BuilderCodec<CodexOpenInteraction> CODEC =
            BuilderCodec.builder(
                            CodexOpenInteraction.class,
                            CodexOpenInteraction::new,
                            SimpleInstantInteraction.CODEC
                    )
                    .documentation("Opens the cultivation codex for the interacting player.")
                    .build();

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler) {

        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // The PlayerRef is captured here for the page constructor, while the Player component is
        // looked up later inside the queued task.
        if (playerRef == null || !playerRef.isValid()) return;

        // Opening a page builds it against the store, so it waits until the buffer is applied.
        commandBuffer.run(store -> {
            // The entity may be gone by the time the queued task runs, so validity is checked
            // again; a stale ref or a missing Player opens nothing and sends no message.
            if (!ref.isValid()) return;
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) {
                player.getPageManager().openCustomPage(ref, store, new CultivationCodexUIPage(playerRef));
            }
        });
    }
}
