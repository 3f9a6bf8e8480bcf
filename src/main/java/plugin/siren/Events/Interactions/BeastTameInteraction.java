/*
 * Handles a taming item used on a nearby creature. After the same player, feature, expedition and
 * existing-beast guards as egg hatching, it picks the closest eligible NPC within range and looks
 * up its species. It then checks the familiar switch, the player's realm and the target's
 * remaining health, and rolls against BeastManager.getTameChance. A failed roll consumes the
 * talisman only if configured to; a success binds the species, removes the wild entity and
 * consumes the talisman. Every return before the roll keeps the item, and a blocked bind keeps
 * both the item and the creature.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.BeastEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

/**
 * Uses a Beast Taming Talisman on the nearest wild creature of a listed species within Range. The
 * creature must be worn down to Tame-Max-Health-Percent; the bind chance is the species'
 * TameChance plus the per-realm and element-match bonuses, capped (see BeastManager#getTameChance).
 * A success removes the wild creature and binds its species to the tamer; a failure leaves it where
 * it stands and, with Tame-Consume-Talisman-On-Failure, still costs the talisman.
 */
public class BeastTameInteraction extends SimpleInstantInteraction {

    /**
     * Besides the base interaction fields, this decodes an optional Range float into the range
     * field, which bounds the search in nearestTameable.
     */
    public static final BuilderCodec<BeastTameInteraction> CODEC =
            BuilderCodec.builder(
                            BeastTameInteraction.class,
                            BeastTameInteraction::new,
                            SimpleInstantInteraction.CODEC
                    )
                    .documentation("Attempts to tame the nearest weakened wild creature listed in the beast roster.")
                    .append(
                            new KeyedCodec<>("Range", Codec.FLOAT),
                            (interaction, value) -> interaction.range = value,
                            interaction -> interaction.range
                    ).add()
                    .build();

    /**
     * How far from the tamer a creature may stand. Used when the item JSON has no Range key.
     */
    private float range = 6.0f;

    /**
     * The silent returns cover a missing entity, command buffer or player; every later refusal
     * sends a message.
     */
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
        if (playerRef == null || !playerRef.isValid()) return;

        // Every refusal before the roll keeps the talisman.
        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return;
        }
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }
        SpiritBeastComponent beast = BeastManager.getOrCreate(commandBuffer, ref);
        if (beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.tame.playerMsg.alreadyHasBeast")
                    .param("beast", BeastManager.nameOf(beast)));
            return;
        }

        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        // With no transform there is no search centre, and this is reported the same way as an
        // empty area.
        Ref<EntityStore> target = transform == null ? null : nearestTameable(commandBuffer, ref, transform.getPosition(), range);
        if (target == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.tame.playerMsg.noTarget"));
            return;
        }
        NPCEntity npc = commandBuffer.getComponent(target, NPCEntity.getComponentType());
        // nearestTameable already required a tameable role, but the species is looked up again
        // here. A missing NPC component or registry entry is reported as no target.
        BeastSpecies species = npc == null ? null : BeastRegistry.get(npc.getRoleName());
        if (species == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.tame.playerMsg.noTarget"));
            return;
        }
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        // Familiar species are refused while familiars are disabled in the beast config, before
        // any realm or health check.
        if (species.getKind() == BeastKind.FAMILIAR && !cfg.isFamiliarsEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.familiar.playerMsg.disabled"));
            return;
        }
        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        // A player with no CultivationComponent counts as realm 0.
        int realm = cultivation == null ? 0 : cultivation.getRealm().ordinal();
        if (species.getMinRealm() > realm) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.tame.playerMsg.realmTooLow")
                    .param("beast", Text.of(species.getTranslationKey()))
                    .param("realm", Text.of(CultivationRealm.get(species.getMinRealm()).getTranslationKey())));
            return;
        }
        // The percent in the message is the configured threshold rounded, so 25.4 shows as 25.
        if (!isWeakEnough(commandBuffer, target)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.tame.playerMsg.tooStrong")
                    .param("beast", Text.of(species.getTranslationKey()))
                    .param("percent", String.valueOf(Math.round(cfg.getTameMaxHealthPercent()))));
            return;
        }

        DaoElement chosenDao = BeastManager.getChosenDao(commandBuffer, ref);
        // The chosen Dao is passed so an element match can affect the chance, and it is reused
        // below for the resonance message.
        float chance = BeastManager.getTameChance(species, realm, chosenDao);
        // nextFloat is in [0, 1), so the tame succeeds on rolls below chance. A chance of 0.35
        // succeeds about 35% of the time, 1 or more always succeeds and 0 or less never does. The
        // failure message shows chance × 100 rounded, so 0.355 shows as 36.
        if (ThreadLocalRandom.current().nextFloat() >= chance) {
            if (cfg.isTameConsumeTalismanOnFailure()) consumeTalisman(context);
            playerRef.sendMessage(Text.of(cfg.isTameConsumeTalismanOnFailure()
                            ? "server.cultivation.beast.tame.playerMsg.failedConsumed"
                            : "server.cultivation.beast.tame.playerMsg.failed")
                    .param("beast", Text.of(species.getTranslationKey()))
                    .param("chance", String.valueOf(Math.round(chance * 100f))));
            return;
        }

        // Binding comes before removal and consumption, so a blocked bind leaves the creature in
        // the world and the talisman in hand.
        if (!BeastManager.bind(commandBuffer, ref, species, BeastEvents.BindSource.TAME)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
            return;
        }
        // The wild creature becomes the bound beast, so it leaves the world; summoning brings the
        // companion back at the tamer's side.
        commandBuffer.removeEntity(target, RemoveReason.REMOVE);
        // A success always consumes the talisman, whatever the failure setting.
        consumeTalisman(context);

        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.tamed")
                .param("beast", Text.of(species.getTranslationKey())));
        // This is the same resonance rule as for hatched eggs: the chosen Dao must equal the
        // species' element.
        if (chosenDao != null && chosenDao == species.getElement()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.resonance")
                    .param("element", Text.of(chosenDao.getTranslationKey())));
        }
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.summonHint"));
    }

    /**
     * The nearest living NPC within range whose role is in the roster and which is nobody's beast.
     */
    @Nullable
    private static Ref<EntityStore> nearestTameable(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                    @Nonnull Ref<EntityStore> self,
                                                    @Nonnull Vector3d center, double range) {
        // collect fills this per-thread list from the entity spatial structure with refs within
        // range of center.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        commandBuffer.getResource(EntityModule.get().getEntitySpatialResourceType())
                .getSpatialStructure()
                .collect(center, range, nearby);
        Ref<EntityStore> best = null;
        double bestDistSq = Double.MAX_VALUE;
        for (Ref<EntityStore> candidate : nearby) {
            // Skips invalid refs and the tamer itself.
            if (candidate == null || !candidate.isValid() || candidate.equals(self)) continue;
            NPCEntity npc = commandBuffer.getComponent(candidate, NPCEntity.getComponentType());
            if (npc == null || !BeastRegistry.isTameable(npc.getRoleName())) continue;
            // Owned beasts and entities carrying a DeathComponent are passed over.
            if (commandBuffer.getComponent(candidate, BeastOwnerComponent.getComponentType()) != null) continue;
            if (commandBuffer.getComponent(candidate, DeathComponent.getComponentType()) != null) continue;
            TransformComponent transform = commandBuffer.getComponent(candidate, TransformComponent.getComponentType());
            if (transform == null) continue;
            // Squared distance orders candidates the same way as true distance without needing a
            // square root. On equal distances the first one found is kept, because the test is
            // strict.
            double d = transform.getPosition().distanceSquared(center);
            if (d < bestDistSq) {
                bestDistSq = d;
                best = candidate;
            }
        }
        // Returns null when no candidate passed every filter.
        return best;
    }

    /** A creature without a health stat can never be worn down, so it never counts as weak. */
    private static boolean isWeakEnough(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> target) {
        EntityStatMap stats = commandBuffer.getComponent(target, EntityStatMap.getComponentType());
        EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
        // Passes current and maximum health to BeastManager, which decides whether the creature is
        // low enough; a missing stat map or health value yields false.
        return health != null && BeastManager.isWeakEnough(health.get(), health.getMax());
    }

    /** Removes one talisman from the held stack. */
    private static void consumeTalisman(@Nonnull InteractionContext context) {
        ItemStack heldItem = context.getHeldItem();
        ItemContainer heldItemContainer = context.getHeldItemContainer();
        if (heldItem == null || heldItemContainer == null) return;
        // Removes one item from the held slot; only a successful transaction updates the context's
        // held item.
        ItemStackSlotTransaction remove = heldItemContainer.removeItemStackFromSlot(
                (short) context.getHeldItemSlot(), heldItem, 1);
        if (remove.succeeded()) {
            context.setHeldItem(remove.getSlotAfter());
        }
    }
}
