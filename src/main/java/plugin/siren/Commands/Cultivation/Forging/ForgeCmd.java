/*
 * The bare form checks that forging is enabled and reports the anchor. If a ritual is running it
 * reports its progress and stops there; otherwise it reports the held weapon's tier together with
 * the next tier's materials, success chance and demotion risk. The start subcommand delegates to
 * the shared start(), which runs a fixed chain of checks before it spends anything: enabled,
 * anchor, components, ritual not already active, within the anchor radius, forgeable held item,
 * tier below max, minimum Qi, materials. Only then does it take the materials and start the ritual
 * component. Cancel just clears an active ritual.
 */
package plugin.siren.Commands.Cultivation.Forging;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.ForgingRitualComponent;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.Forging.ForgeAnchor;
import plugin.siren.Utils.Forging.ForgeAnchorManager;
import plugin.siren.Utils.Forging.ForgingManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Text;

/**
 * Player command for forging. The bare form reports the Forge Anchor, the held weapon's tier with
 * the cost and risk of the next one, and the progress of any forge. The start and cancel
 * subcommands begin or abandon forging the held weapon at the anchor.
 */
public class ForgeCmd extends AbstractPlayerCommand {

    /**
     * The start and cancel subcommands are registered under this command, which also answers to
     * "forging".
     */
    public ForgeCmd() {
        super("forge", "server.commands.cultivation.forge.desc");
        this.addAliases("forging");
        this.addSubCommand(new StartCmd());
        this.addSubCommand(new CancelCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        if (!ForgingManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.disabled"));
            return;
        }
        // A missing anchor is reported but does not end the command; ritual or weapon status still
        // follows.
        ForgeAnchor anchor = ForgeAnchorManager.getPersonal(playerRef.getUuid());
        if (anchor == null) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.noAnchor"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.anchorStatus")
                    .param("world", anchor.getWorld())
                    .param("x", String.valueOf(Math.round(anchor.getX())))
                    .param("y", String.valueOf(Math.round(anchor.getY())))
                    .param("z", String.valueOf(Math.round(anchor.getZ()))));
        }

        ForgingRitualComponent ritual = store.getComponent(ref, ForgingRitualComponent.getComponentType());
        // While a ritual runs, only its progress is reported and the weapon status below is
        // skipped.
        if (ritual != null && ritual.isActive()) {
            // A zero or negative duration gives 0 instead of dividing by it, and the ratio is
            // capped at 1. For example, 45 of 60 seconds gives 75, and 70 of 60 gives 100.
            int percent = ritual.getTargetDurationSeconds() <= 0f ? 0
                    : Math.round(Math.min(1f, ritual.getProgressSeconds() / ritual.getTargetDurationSeconds()) * 100f);
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.ritualStatus")
                    .param("tier", RefinementManager.getTierNumeral(ritual.getTargetTier()))
                    .param("percent", String.valueOf(percent)));
            return;
        }

        // The result is null when nothing usable is held, which is reported the same way as a
        // non-forgeable item.
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (held == null || !ForgingManager.isForgeable(held.stack())) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.notForgeable"));
            return;
        }
        ForgingConfig config = Cultivation.getForgingConfig().get();
        int tier = ForgingManager.getTier(held.stack());
        // A weapon at or above the configured max tier has no next tier to price.
        if (tier >= config.getForgeMaxTier()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.maxTier")
                    .param("tier", RefinementManager.getTierNumeral(config.getForgeMaxTier())));
            return;
        }
        int nextTier = tier + 1;
        // The chance shown is the success chance: a failure chance of 0.2 at the next tier reads
        // as 80.
        playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.status")
                .param("tier", RefinementManager.getTierNumeral(tier))
                .param("next", RefinementManager.getTierNumeral(nextTier))
                .param("materials", String.valueOf(ForgingManager.getMaterialsRequired(nextTier)))
                .param("chance", String.valueOf(Math.round((1f - ForgingManager.getFailureChance(nextTier)) * 100f))));
        // The extra warning appears only when a failed forge at the next tier would demote the
        // weapon.
        if (ForgingManager.demotesOnFailure(nextTier)) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.statusRisk"));
        }
    }

    /* ── start ── */

    private static final class StartCmd extends AbstractPlayerCommand {
        private StartCmd() {
            super("start", "server.commands.cultivation.forge.start.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // All of the start logic lives in the shared start() method.
            start(store, ref, playerRef, world);
        }
    }

    /* ── cancel ── */

    private static final class CancelCmd extends AbstractPlayerCommand {
        private CancelCmd() {
            super("cancel", "server.commands.cultivation.forge.cancel.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Reports "not forging" both when the component was never attached and when it sits
            // inactive.
            ForgingRitualComponent ritual = store.getComponent(ref, ForgingRitualComponent.getComponentType());
            if (ritual == null || !ritual.isActive()) {
                playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.notForging"));
                return;
            }
            // The weapon never left the player's hand, so cancelling only ends the ritual. No roll
            // is made and the materials stay spent.
            ritual.clear();
            // The weapon and the Qi drain need no cleanup here, since clear() on the component is
            // the whole cancel.
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.cancelled"));
        }
    }

    /* ── shared start ── */

    private static void start(@Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef,
                              @Nonnull World world) {
        // Re-checked here because the subcommand is reached without passing through the bare
        // command's checks.
        if (!ForgingManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.disabled"));
            return;
        }
        ForgeAnchor anchor = ForgeAnchorManager.getPersonal(playerRef.getUuid());
        if (anchor == null) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.noAnchor"));
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (cultivation == null || transform == null) {
            // Reuses the meditate command's missing-component message key.
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.noComponent"));
            return;
        }
        ForgingRitualComponent ritual = store.getComponent(ref, ForgingRitualComponent.getComponentType());
        // The component is attached on first use and stays attached even if a later check fails,
        // so later lookups find an inactive one.
        if (ritual == null) {
            ritual = new ForgingRitualComponent();
            store.putComponent(ref, ForgingRitualComponent.getComponentType(), ritual);
        }
        // Blocks a second start, which would otherwise overwrite the running ritual's target and
        // progress.
        if (ritual.isActive()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.alreadyForging"));
            return;
        }
        ForgingConfig config = Cultivation.getForgingConfig().get();

        Vector3d pos = transform.getPosition();
        // The world name is part of the check, so the same coordinates in a different world do not
        // count as near the anchor.
        if (!anchor.isWithin(world.getName(), pos.x, pos.y, pos.z, config.getForgeAnchorInteractionRadiusBlocks())) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.notNearAnchor"));
            return;
        }
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (held == null || !ForgingManager.isForgeable(held.stack())) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.notForgeable"));
            return;
        }
        // The target is one above the current tier, and only a target past the max is refused:
        // with a max of 5, a tier-5 weapon targets 6 and stops here, while the bare form stops it
        // with its own at-or-above check on the current tier.
        int targetTier = ForgingManager.getTier(held.stack()) + 1;
        if (targetTier > config.getForgeMaxTier()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.maxTier")
                    .param("tier", RefinementManager.getTierNumeral(config.getForgeMaxTier())));
            return;
        }
        // The Qi minimum only gates the start; the per-second drain is handed to the ritual below.
        // The cost shown is the minimum truncated to an int.
        if (cultivation.getQi() < config.getForgeMinimumQiToStart()) {
            playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.notEnoughQi")
                    .param("cost", String.valueOf((int) config.getForgeMinimumQiToStart())));
            return;
        }

        // Materials are counted whole before any is taken, so a short player loses nothing.
        int materials = ForgingManager.getMaterialsRequired(targetTier);
        String materialId = config.getForgeMaterialItemId();
        // When the next tier needs no materials, the inventory is never touched.
        if (materials > 0) {
            // Hotbar and storage are pooled, so materials split across both still count toward the
            // total.
            ItemContainer pooled = InventoryComponent.getCombined(store, ref, new ComponentType[]{
                    InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType()});
            if (pooled.countItemStacks(s -> materialId.equals(s.getItemId())) < materials) {
                playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.notEnoughMaterials")
                        .param("required", String.valueOf(materials)));
                return;
            }
            // Removal happens only after the pooled count has confirmed the full amount.
            pooled.removeItemStack(new ItemStack(materialId, materials));
        }

        // The finished weapon is built now and delivered onto the held weapon when the ritual
        // completes; the grade it shows is rolled at completion.
        ItemStack target = ForgingManager.withTier(held.stack(), targetTier, ForgingManager.getGrade(held.stack()));
        // The ritual keeps the anchor position, the prepared weapon, the target tier, the
        // materials spent, the duration and the Qi drain per second, so it can run on from the
        // component alone.
        ritual.start(anchor.getWorld(), anchor.getX(), anchor.getY(), anchor.getZ(), target, targetTier, materials,
                config.getForgeRitualDurationSeconds(), config.getForgeQiDrainPerSecond());
        // The duration in the message is truncated to whole seconds.
        playerRef.sendMessage(Text.of("server.cultivation.forging.playerMsg.forgeBegins")
                .param("tier", RefinementManager.getTierNumeral(targetTier))
                .param("seconds", String.valueOf((int) config.getForgeRitualDurationSeconds())));
    }
}
