/*
 * Serves the talisman command. The bare form reports mastery level and XP, the personal desk's
 * position, the percentage of an active inscription and the known talisman ids. The inscribe
 * subcommand passes its argument to the shared start method, which runs a chain of checks before
 * taking any materials or starting a ritual. The checks cover the feature flag, a known id, a
 * personal desk, the cultivation and transform components, no active ritual, distance to the desk,
 * starting qi and materials. The cancel subcommand only clears an active
 * TalismanInscribeComponent. All state lives in the player's components and in
 * TalismanDeskManager, and the command classes keep none beyond their argument fields.
 */
package plugin.siren.Commands.Cultivation.Talisman;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.TalismanInscribeComponent;
import plugin.siren.ECS.Components.TalismanMasteryComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.Talisman.TalismanDesk;
import plugin.siren.Utils.Talisman.TalismanDeskManager;
import plugin.siren.Utils.Talisman.TalismanManager;
import plugin.siren.Utils.Text;

/**
 * Player command for talismans. The bare form reports talisman mastery, the personal desk, the
 * progress of any inscription and the talismans that can be inscribed. The inscribe and cancel
 * subcommands start or stop an inscription at the desk.
 */
public class TalismanCmd extends AbstractPlayerCommand {

    public TalismanCmd() {
        super("talisman", "server.commands.cultivation.talisman.desc");
        this.addAliases("talismans");
        this.addSubCommand(new InscribeCmd());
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
        if (!TalismanManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.disabled"));
            return;
        }
        // Mastery is read without attaching a component, so asking never counts as engaging.
        TalismanMasteryComponent mastery = store.getComponent(ref, TalismanMasteryComponent.getComponentType());
        // A player without a mastery component reads as level 1 with 0 XP and is never shown as
        // maxed.
        int level = mastery == null ? 1 : mastery.getLevel();
        float xp = mastery == null ? 0f : mastery.getXp();
        boolean maxed = mastery != null && mastery.isMaxLevel();
        // XP and the requirement are cut to ints for display, so 12.9 XP shows as 12. At max level
        // the requirement shows as "-" instead of a next-level figure.
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.masteryStatus")
                .param("level", String.valueOf(level))
                .param("xp", String.valueOf((int) xp))
                .param("required", maxed ? "-" : String.valueOf((int) TalismanManager.getXpRequiredForNext(level))));

        // Only the player's personal desk is looked up, keyed by UUID. Having none prints a
        // notice, but the report goes on.
        TalismanDesk desk = TalismanDeskManager.getPersonal(playerRef.getUuid());
        if (desk == null) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.noDesk"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.deskStatus")
                    .param("world", desk.getWorld())
                    .param("x", String.valueOf(Math.round(desk.getX())))
                    .param("y", String.valueOf(Math.round(desk.getY())))
                    .param("z", String.valueOf(Math.round(desk.getZ()))));
        }

        TalismanInscribeComponent ritual = store.getComponent(ref, TalismanInscribeComponent.getComponentType());
        if (ritual != null && ritual.isActive()) {
            // Progress is divided by the target and capped at 1. Example: 7.5 of 10 seconds gives
            // 75, and progress past the target still gives 100. A target of zero or less gives 0
            // without dividing.
            int percent = ritual.getTargetDurationSeconds() <= 0f ? 0
                    : Math.round(Math.min(1f, ritual.getProgressSeconds() / ritual.getTargetDurationSeconds()) * 100f);
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.ritualStatus")
                    .param("talisman", Text.of("server.cultivation.talisman.name." + ritual.getTalismanId()))
                    .param("percent", String.valueOf(percent)));
        }

        // The known list is every id TalismanManager reports, joined with ", ", whatever the
        // player's mastery.
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.known")
                .param("talismans", String.join(", ", TalismanManager.talismanIds())));
    }

    /* ── inscribe <talisman> ── */

    private static final class InscribeCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> talismanArg = this.withRequiredArg("talisman",
                "server.commands.cultivation.talisman.inscribe.arg.talisman.desc", ArgTypes.STRING);

        private InscribeCmd() {
            super("inscribe", "server.commands.cultivation.talisman.inscribe.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // The raw argument is passed on, and start does its own lower-casing and trimming.
            start(store, ref, playerRef, world, this.talismanArg.get(commandContext));
        }
    }

    /* ── cancel ── */

    private static final class CancelCmd extends AbstractPlayerCommand {
        private CancelCmd() {
            super("cancel", "server.commands.cultivation.talisman.cancel.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // The component is only read here, never created, so cancelling with none leaves the
            // entity unchanged.
            TalismanInscribeComponent ritual = store.getComponent(ref, TalismanInscribeComponent.getComponentType());
            if (ritual == null || !ritual.isActive()) {
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.notInscribing"));
                return;
            }
            // Cancelling never rolls, so it cannot botch; the materials stay spent.
            ritual.clear();
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.cancelled"));
        }
    }

    /* ── shared start ── */

    private static void start(@Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef,
                              @Nonnull World world,
                              String talismanName) {
        // The flag is tested again here because inscribe reaches start without going through the
        // bare command's check.
        if (!TalismanManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.disabled"));
            return;
        }
        // Lower-casing with Locale.ROOT and then trimming lets " Fire " match "fire". A null name
        // becomes an empty string so later calls never see null.
        String talismanId = talismanName == null ? "" : talismanName.toLowerCase(Locale.ROOT).trim();
        // The refusal lists every known id so the player can retry.
        if (!TalismanManager.isKnownTalisman(talismanId)) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.unknownTalisman")
                    .param("talismans", String.join(", ", TalismanManager.talismanIds())));
            return;
        }
        TalismanDesk desk = TalismanDeskManager.getPersonal(playerRef.getUuid());
        if (desk == null) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.noDesk"));
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (cultivation == null || transform == null) {
            // This message key is shared with the meditate command.
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.noComponent"));
            return;
        }
        // The inscribe component is attached when missing, before the active, distance, qi and
        // material checks. A player refused by a later check therefore keeps an inactive
        // component.
        TalismanInscribeComponent ritual = store.getComponent(ref, TalismanInscribeComponent.getComponentType());
        if (ritual == null) {
            ritual = new TalismanInscribeComponent();
            store.putComponent(ref, TalismanInscribeComponent.getComponentType(), ritual);
        }
        // An active ritual is refused here, before any materials are counted or taken.
        if (ritual.isActive()) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.alreadyInscribing"));
            return;
        }
        TalismanConfig config = Cultivation.getTalismanConfig().get();

        Vector3d pos = transform.getPosition();
        // The player's world name and current position go to desk.isWithin together with the
        // configured radius.
        if (!desk.isWithin(world.getName(), pos.x, pos.y, pos.z, config.getDeskInteractionRadiusBlocks())) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.notNearDesk"));
            return;
        }
        // Qi is only compared with the starting minimum here, and none is taken now. The
        // per-second drain goes to the ritual below.
        if (cultivation.getQi() < config.getInscribeMinimumQiToStart()) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.notEnoughQi")
                    .param("cost", String.valueOf((int) config.getInscribeMinimumQiToStart())));
            return;
        }

        // Materials are checked whole before anything is taken, so a short player loses nothing.
        ItemContainer pooled = InventoryComponent.getCombined(store, ref, new ComponentType[]{
                InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType()});
        String paperId = config.getInscribePaperItemId();
        String inkId = config.getInscribeInkItemId();
        // The paper count comes from config. Ink is one unit, or none when the ink id is blank,
        // which skips both its count and its removal.
        int paperNeeded = config.getMaterialsRequiredPerInscribe();
        int inkNeeded = inkId.isBlank() ? 0 : 1;
        // Counting runs over the combined hotbar and storage container, so materials split between
        // the two are pooled.
        int paperHeld = pooled.countItemStacks(s -> paperId.equals(s.getItemId()));
        int inkHeld = inkNeeded == 0 ? 0 : pooled.countItemStacks(s -> inkId.equals(s.getItemId()));
        // The message states the full amounts required, not the shortfall.
        if (paperHeld < paperNeeded || inkHeld < inkNeeded) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.notEnoughMaterials")
                    .param("paper", String.valueOf(paperNeeded))
                    .param("ink", String.valueOf(inkNeeded)));
            return;
        }
        // Removal goes through the same combined container the counts used.
        pooled.removeItemStack(new ItemStack(paperId, paperNeeded));
        if (inkNeeded > 0) pooled.removeItemStack(new ItemStack(inkId, inkNeeded));

        // The talisman takes the inscriber's chosen Dao element, if any.
        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        // element stays null when the player has no Dao component or has chosen no element, and
        // the ritual then gets a null element name.
        DaoElement element = dao == null ? null : dao.getChosenElement();

        // The ritual is anchored at the desk, not at the player.
        ritual.start(desk.getWorld(), desk.getX(), desk.getY(), desk.getZ(), talismanId,
                element == null ? null : element.name(),
                config.getInscribeDurationSeconds(), config.getInscribeQiDrainPerSecond());
        // The seconds shown are the configured duration cut to an int.
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.inscribeBegins")
                .param("talisman", Text.of("server.cultivation.talisman.name." + talismanId))
                .param("seconds", String.valueOf((int) config.getInscribeDurationSeconds())));
    }
}
