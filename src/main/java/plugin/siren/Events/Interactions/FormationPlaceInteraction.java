package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Using a formation Flag: anchors a formation of the configured type to the chunk the player
 * stands in, with the type's configured radius. It is controlled by the player's sect when they
 * have one, otherwise by the player alone. Using the same Flag type again on a chunk already
 * holding such a formation of the same controller removes it, so the Flag is never used up.
 */
public class FormationPlaceInteraction extends SimpleInstantInteraction {

    private static final String PLACE_PARTICLE_ID = "Cultivation_QiGathering";

    public static final BuilderCodec<FormationPlaceInteraction> CODEC =
            ((BuilderCodec.Builder) BuilderCodec.builder(
                    FormationPlaceInteraction.class,
                    FormationPlaceInteraction::new,
                    SimpleInstantInteraction.CODEC
            )
            .documentation("Places (or, used again, removes) a formation of FormationType anchored to the player's chunk.")
            .append(new KeyedCodec<>("FormationType", Codec.STRING),
                    (i, v) -> i.formationType = v, i -> i.formationType)
            .add())
                    .build();

    /** {@link FormationType} constant name this Flag anchors; an unknown name places nothing. */
    private String formationType = FormationType.QI_GATHERING.name();

    @Override
    protected void firstRun(@Nonnull InteractionType interactionType, @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler) {
        Ref<EntityStore> ref = context.getEntity();
        if (ref == null || !ref.isValid()) return;
        CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
        if (commandBuffer == null) return;

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) return;
        World world = player.getWorld();
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (world == null || transform == null) return;

        if (!FormationManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.disabled"));
            return;
        }
        FormationType type = FormationType.fromName(formationType);
        if (type == null) {
            // A misconfigured item asset, not a player mistake: log it and place nothing.
            Cultivation.LOGGER.atWarning().log("Formation Flag names unknown FormationType '%s'.", formationType);
            return;
        }

        Vector3d pos = transform.getPosition();
        // Floor before the cast so negative positions map to the right chunk.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        // Sectless players control their formations personally, under an empty sect name.
        String sectName = sect != null ? sect.getName() : "";
        int radius = Cultivation.getFormationConfig().get().getRadiusChunks(type);

        FormationManager.Result result = FormationManager.toggle(playerRef.getUuid(), sectName,
                world.getName(), chunkX, chunkZ, type, radius);
        switch (result) {
            case PLACED -> {
                ParticleUtil.spawnParticleEffect(PLACE_PARTICLE_ID, pos, commandBuffer);
                playerRef.sendMessage(Text.of(sect != null
                                ? "server.cultivation.formation.playerMsg.placedSect"
                                : "server.cultivation.formation.playerMsg.placed")
                        .param("type", Text.of(type.getTranslationKey()))
                        .param("radius", String.valueOf(radius))
                        .param("sect", sectName));
            }
            case REMOVED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.removed")
                    .param("type", Text.of(type.getTranslationKey())));
            case ALREADY_HERE_OTHER -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.alreadyHere")
                    .param("type", Text.of(type.getTranslationKey())));
            case WARDED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.warded"));
            case LIMIT_REACHED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.limit")
                    .param("max", String.valueOf(Cultivation.getFormationConfig().get().getMaxFormationsPerController())));
            case HEAVENLY_REALM -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.heavenlyRealm"));
            case SEA_OF_CONSCIOUSNESS -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.seaOfConsciousness"));
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.disabled"));
            // The altar-only outcomes never come out of toggle.
            default -> { }
        }
    }
}
