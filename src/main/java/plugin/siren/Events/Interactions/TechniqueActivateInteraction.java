package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * Performs a technique from an item: the item's "Technique" keyword names the art (by id or
 * display name), and using the item casts it exactly as /cultivation technique use would, with
 * every requirement, cost and cooldown. Using it again while that art is charging releases it.
 */
public class TechniqueActivateInteraction extends SimpleInstantInteraction {

    public static final BuilderCodec<TechniqueActivateInteraction> CODEC =
            ((BuilderCodec.Builder) BuilderCodec.builder(
                    TechniqueActivateInteraction.class,
                    TechniqueActivateInteraction::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Performs the technique named by Technique, as /cultivation technique use would.")
            .append(new KeyedCodec<>("Technique", Codec.STRING), (i, v) -> i.technique = v, i -> i.technique)
            .add())
            .build();

    /** The technique id or display name; resolved on every use, so a later-registered art works too. */
    private String technique = "";

    @Override
    protected void firstRun(
            @Nonnull InteractionType interactionType,
            @Nonnull InteractionContext context,
            @Nonnull CooldownHandler cooldownHandler
    ) {
        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;

        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        Technique resolved = Technique.fromId(technique);
        // A misconfigured item tells its user and warns the owner, and casts nothing.
        if (resolved == null) {
            Cultivation.LOGGER.atWarning().log("TechniqueActivateInteraction names unknown Technique '%s' - check the item JSON.", technique);
            playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.unknown"));
            return;
        }
        TechniqueManager.activate(commandBuffer, ref, playerRef, resolved);
    }
}
