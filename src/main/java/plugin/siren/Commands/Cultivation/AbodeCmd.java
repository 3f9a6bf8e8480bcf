/*
 * Implements the abode command tree: a bare call opens the abode page, and each leaf subcommand
 * turns player input into a DwellingManager or FieldsManager call. It then converts the result
 * enum that comes back into a localized message. Founding, for abodes and springs alike, reads the
 * chunk under the player and that chunk's spirit vein tier, and passes both to the manager. Upkeep
 * deposits draw from the held hotbar stack and remove only the stones the manager reports as used.
 * Herb harvests go into hotbar plus storage as one pooled container, and any overflow goes back to
 * the field. The static helpers at the end are shared by several subcommands.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Alchemy.AlchemyManager;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Fields.FieldsManager;
import plugin.siren.Utils.Fields.HerbVariety;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.AbodeUIPage;

/**
 * <b>/cultivation abode</b> — the cave abode. Run bare, it opens the abode page. Its subcommands
 * found and abandon the abode on the chunk you stand in, pay its upkeep with the held Spirit
 * Stones, collect the Qi it gathered, trust helpers, tend its herb field, and run the sect's spring.
 */
public class AbodeCmd extends AbstractPlayerCommand {

    /**
     * Registers the abode command with the aliases dwelling and cave, attaches every subcommand,
     * and requires the cultivation permission.
     */
    public AbodeCmd() {
        super("abode", "server.commands.cultivation.abode.desc");
        this.addAliases("dwelling", "cave");
        this.addSubCommand(new FoundCmd());
        this.addSubCommand(new AbandonCmd());
        this.addSubCommand(new DepositCmd());
        this.addSubCommand(new CollectCmd());
        // The same class is added twice: the flag gives one the name trust and the other untrust,
        // and sets which way setTrusted is called.
        this.addSubCommand(new TrustCmd(true));
        this.addSubCommand(new TrustCmd(false));
        this.addSubCommand(new FieldCmd());
        this.addSubCommand(new SpringCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Only this bare call checks the enabled flag up front; the subcommands rely on the
        // manager's own DISABLED result or their own checks.
        if (!DwellingManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.abode.playerMsg.disabled"));
            return;
        }
        // Without a Player component, no page opens and no message is sent.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            player.getPageManager().openCustomPage(ref, store, new AbodeUIPage(playerRef));
        }
    }

    /** Base of every leaf subcommand: same permission, same group. */
    private abstract static class Sub extends AbstractPlayerCommand {
        /**
         * Every leaf shares the cultivation permission and the hytale:None group, so a subclass
         * only supplies its name and description key.
         */
        Sub(@Nonnull String name, @Nonnull String description) {
            super(name, description);
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }
    }

    private static final class FoundCmd extends Sub {
        private FoundCmd() {
            super("found", "server.commands.cultivation.abode.found.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Without a position there is no chunk, and the command ends without a message.
            int[] chunk = chunkOf(store, ref);
            if (chunk == null) return;
            int tier = veinTierAt(world, chunk[0], chunk[1]);
            // report sends any failure message itself and returns true only on SUCCESS. Only then
            // does the founded message go out, with the chunk coordinates and the vein read before
            // the call.
            if (report(playerRef, DwellingManager.found(playerRef.getUuid(), world.getName(), chunk[0], chunk[1], tier))) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.abode.playerMsg.founded")
                        .param("x", chunk[0]).param("z", chunk[1])
                        .param("vein", Text.of(veinKey(tier))));
            }
        }
    }

    private static final class AbandonCmd extends Sub {
        private AbandonCmd() {
            super("abandon", "server.commands.cultivation.abode.abandon.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // On any failure, report has already told the player why, so no second message is
            // sent.
            if (report(playerRef, DwellingManager.abandon(playerRef.getUuid()))) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.abode.playerMsg.abandoned"));
            }
        }
    }

    private static final class DepositCmd extends Sub {
        private DepositCmd() {
            super("deposit", "server.commands.cultivation.abode.deposit.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Upkeep is paid only into the player's personal abode; without one the player gets
            // the NO_ABODE message and nothing is taken from the hand.
            Dwelling abode = DwellingManager.getPersonal(playerRef.getUuid());
            if (abode == null) {
                report(playerRef, DwellingManager.Result.NO_ABODE);
                return;
            }
            payUpkeep(store, ref, playerRef, abode);
        }
    }

    private static final class CollectCmd extends Sub {
        private CollectCmd() {
            super("collect", "server.commands.cultivation.abode.collect.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The enabled check runs first, so a disabled system reports DISABLED instead of
            // NO_ABODE.
            if (!DwellingManager.isEnabled()) {
                report(playerRef, DwellingManager.Result.DISABLED);
                return;
            }
            if (DwellingManager.getPersonal(playerRef.getUuid()) == null) {
                report(playerRef, DwellingManager.Result.NO_ABODE);
                return;
            }
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            // A missing cultivation component returns before collect is called, so the manager is
            // never asked for the Qi.
            if (cultivation == null) return;
            int qi = DwellingManager.collect(playerRef.getUuid());
            // Zero or a negative value counts as nothing gathered.
            if (qi <= 0) {
                report(playerRef, DwellingManager.Result.NOTHING_TO_COLLECT);
                return;
            }
            // The message shows the float that addQi returns, not qi itself, truncated by the int
            // cast: 12.9 reads as 12.
            float credited = CultivationManager.addQi(store, ref, cultivation, qi, playerRef);
            playerRef.sendMessage(Text.of("server.commands.cultivation.abode.playerMsg.collected")
                    .param("qi", String.valueOf((int) credited)));
        }
    }

    private static final class TrustCmd extends Sub {
        /**
         * True for the trust subcommand, false for untrust; passed straight to setTrusted.
         */
        private final boolean trust;
        /**
         * A plain string that resolvePlayer matches against usernames, so offline players can be
         * named too.
         */
        private final RequiredArg<String> playerArg = this.withRequiredArg(
                "player", "server.commands.argtype.player.desc", ArgTypes.STRING);

        private TrustCmd(boolean trust) {
            super(trust ? "trust" : "untrust", trust ? "server.commands.cultivation.abode.trust.desc"
                    : "server.commands.cultivation.abode.untrust.desc");
            this.trust = trust;
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Dwelling abode = DwellingManager.getPersonal(playerRef.getUuid());
            if (abode == null) {
                report(playerRef, DwellingManager.Result.NO_ABODE);
                return;
            }
            // The argument is trimmed, and that trimmed name is what gets matched and echoed in
            // the messages.
            String name = playerArg.get(ctx).trim();
            // A null result means neither the online list nor the leaderboard knows the name,
            // which gives the unknownPlayer message.
            UUID target = resolvePlayer(name);
            if (target == null) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.abode.playerMsg.unknownPlayer")
                        .param("input", name));
                return;
            }
            // The owner UUID, the abode and the target all go to the manager, which decides the
            // result; the confirmation goes out only on SUCCESS.
            if (report(playerRef, DwellingManager.setTrusted(playerRef.getUuid(), abode, target, trust))) {
                playerRef.sendMessage(Text.of(trust ? "server.commands.cultivation.abode.playerMsg.trusted"
                        : "server.commands.cultivation.abode.playerMsg.untrusted").param("player", name));
            }
        }
    }

    /** {@code /cultivation abode field} — the herb field at the abode. */
    private static final class FieldCmd extends Sub {
        /**
         * Attaches plant and harvest beneath field; run bare, field reports the plot's state.
         */
        private FieldCmd() {
            super("field", "server.commands.cultivation.abode.field.desc");
            this.addSubCommand(new FieldPlantCmd());
            this.addSubCommand(new FieldHarvestCmd());
        }

        /** Bare: the field's state. */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!FieldsManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.abode.field.playerMsg.disabled"));
                return;
            }
            // The plot carries the variety and banked progress, and the abode supplies the rate
            // and quality, so both must exist.
            var plot = FieldsManager.getPersonal(playerRef.getUuid());
            Dwelling abode = DwellingManager.getPersonal(playerRef.getUuid());
            if (plot == null || abode == null) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.abode.field.playerMsg.notPlanted"));
                return;
            }
            // Bank the time up to now so the pool shown is current.
            FieldsManager.sweep(System.currentTimeMillis());
            // Locale.ROOT keeps the decimal point a dot whatever the server locale. Banked shows
            // one decimal, cap none and rate two. Quality is a fraction turned into a rounded
            // percent: 0.873 becomes 87.
            playerRef.sendMessage(Text.of("server.commands.cultivation.abode.field.playerMsg.status")
                    .param("variety", Text.of(HerbVariety.forPlot(plot.getVariety()).getNameKey()))
                    .param("banked", String.format(java.util.Locale.ROOT, "%.1f", plot.getBankedProgress()))
                    .param("cap", String.format(java.util.Locale.ROOT, "%.0f", FieldsManager.getPoolCap()))
                    .param("rate", String.format(java.util.Locale.ROOT, "%.2f", FieldsManager.getRatePerHour(abode)))
                    .param("quality", Math.round(FieldsManager.computeHerbQuality(abode) * 100f)));
        }
    }

    private static final class FieldPlantCmd extends Sub {
        private FieldPlantCmd() {
            super("plant", "server.commands.cultivation.abode.field.plant.desc");
            // Adds a second form that takes a variety argument; the bare plant form falls back to
            // the base variety.
            this.addUsageVariant(new FieldPlantVarietyCmd());
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The one-argument plant call is used, and the message names the base variety.
            reportPlant(playerRef, FieldsManager.plant(playerRef.getUuid()), HerbVariety.BASE);
        }
    }

    private static final class FieldPlantVarietyCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> varietyArg = this.withRequiredArg(
                "variety", "server.commands.cultivation.abode.field.plant.arg.variety.desc", ArgTypes.STRING);

        private FieldPlantVarietyCmd() {
            // A usage variant takes only a description, with no name. It extends
            // AbstractPlayerCommand rather than Sub, so it repeats the permission and group
            // itself.
            super("server.commands.cultivation.abode.field.plant.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The raw text goes to plant, which returns its own result for it. The variety is
            // parsed separately only to name it in the message, and a null parse falls back to the
            // base name in reportPlant.
            String raw = varietyArg.get(ctx).trim();
            HerbVariety variety = HerbVariety.fromCommandArg(raw);
            reportPlant(playerRef, FieldsManager.plant(playerRef.getUuid(), raw), variety);
        }
    }

    private static void reportPlant(@Nonnull PlayerRef playerRef, @Nonnull FieldsManager.Result result,
                                    @Nullable HerbVariety variety) {
        // Every FieldsManager.Result constant needs a case here, or the switch expression will not
        // compile.
        String key = switch (result) {
            case PLANTED -> "server.commands.cultivation.abode.field.playerMsg.planted";
            case DISABLED -> "server.commands.cultivation.abode.field.playerMsg.disabled";
            case ALREADY_PLANTED -> "server.commands.cultivation.abode.field.playerMsg.alreadyPlanted";
            case NO_ABODE -> "server.commands.cultivation.abode.playerMsg.noAbode";
            case UNKNOWN_VARIETY -> "server.commands.cultivation.abode.field.playerMsg.unknownVariety";
            case NOT_PLANTED -> "server.commands.cultivation.abode.field.playerMsg.notPlanted";
            case NOTHING_TO_HARVEST -> "server.commands.cultivation.abode.field.playerMsg.nothingToHarvest";
        };
        // Every key gets a variety parameter whether or not its text uses one, and a null variety
        // names the base herb.
        playerRef.sendMessage(Text.of(key).param("variety",
                variety == null ? Text.of(HerbVariety.BASE.getNameKey()) : Text.of(variety.getNameKey())));
    }

    private static final class FieldHarvestCmd extends Sub {
        private FieldHarvestCmd() {
            super("harvest", "server.commands.cultivation.abode.field.harvest.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!FieldsManager.isEnabled()) {
                // The harvest path passes null for the variety, so its messages name the base
                // herb.
                reportPlant(playerRef, FieldsManager.Result.DISABLED, null);
                return;
            }
            UUID owner = playerRef.getUuid();
            if (FieldsManager.getPersonal(owner) == null) {
                reportPlant(playerRef, FieldsManager.Result.NOT_PLANTED, null);
                return;
            }
            // A null result means nothing is ready to harvest.
            FieldsManager.HarvestResult harvest = FieldsManager.harvest(owner);
            if (harvest == null) {
                reportPlant(playerRef, FieldsManager.Result.NOTHING_TO_HARVEST, null);
                return;
            }
            // The harvested quality is stamped onto the stack before it enters the inventory, so
            // the herbs carry it as items.
            ItemStack herbs = AlchemyManager.stampHerbQuality(new ItemStack(harvest.itemId(), harvest.count()),
                    harvest.quality());
            // Hotbar and storage act as one container, and whatever does not fit comes back as a
            // remainder.
            ItemStack left = pooledInventory(store, ref).addItemStack(herbs).getRemainder();
            // Only what actually landed is reported: 10 harvested with 3 left over reports 7.
            int landed = harvest.count() - (left == null ? 0 : left.getQuantity());
            playerRef.sendMessage(Text.of("server.commands.cultivation.abode.field.playerMsg.harvested")
                    .param("count", landed)
                    .param("quality", Math.round(harvest.quality() * 100f)));
            if (left != null && left.getQuantity() > 0) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.abode.field.playerMsg.inventoryFull")
                        .param("count", left.getQuantity()));
                // The herbs that did not fit are handed back to the field by count, after the
                // player is told about the full inventory.
                FieldsManager.returnHerbs(owner, left.getQuantity());
            }
        }
    }

    /** {@code /cultivation abode spring} — the sect's spring beside its hall. */
    private static final class SpringCmd extends Sub {
        private SpringCmd() {
            super("spring", "server.commands.cultivation.abode.spring.desc");
            this.addSubCommand(new SpringFoundCmd());
            this.addSubCommand(new SpringDepositCmd());
            this.addSubCommand(new SpringAbandonCmd());
        }

        /** Bare: the spring's state. */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The spring belongs to the sect, so without a sect there is none to show.
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect == null) {
                report(playerRef, DwellingManager.Result.NOT_IN_SECT);
                return;
            }
            // Springs are looked up by sect name, not by player.
            Dwelling spring = DwellingManager.getSectSpring(sect.getName());
            if (spring == null) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.abode.spring.playerMsg.none"));
                return;
            }
            playerRef.sendMessage(Text.of("server.commands.cultivation.abode.spring.playerMsg.status")
                    .param("x", spring.getChunkX()).param("z", spring.getChunkZ())
                    .param("vein", Text.of(veinKey(spring.getVeinTier())))
                    .param("upkeep", upkeepWords(spring)));
        }
    }

    private static final class SpringFoundCmd extends Sub {
        private SpringFoundCmd() {
            super("found", "server.commands.cultivation.abode.spring.found.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            int[] chunk = chunkOf(store, ref);
            if (chunk == null) return;
            int tier = veinTierAt(world, chunk[0], chunk[1]);
            // On failure, report has sent the reason and nothing is broadcast.
            if (!report(playerRef, DwellingManager.foundSpring(playerRef.getUuid(), world.getName(),
                    chunk[0], chunk[1], tier))) {
                return;
            }
            // The sect is looked up again after success, and the founding goes to the whole sect
            // rather than only to the founder.
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect != null) {
                SectManager.broadcast(sect, Text.of("server.commands.cultivation.abode.spring.playerMsg.founded")
                        .param("x", chunk[0]).param("z", chunk[1]).param("vein", Text.of(veinKey(tier))));
            }
        }
    }

    private static final class SpringDepositCmd extends Sub {
        private SpringDepositCmd() {
            super("deposit", "server.commands.cultivation.abode.spring.deposit.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (sect == null) {
                report(playerRef, DwellingManager.Result.NOT_IN_SECT);
                return;
            }
            Dwelling spring = DwellingManager.getSectSpring(sect.getName());
            if (spring == null) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.abode.spring.playerMsg.none"));
                return;
            }
            payUpkeep(store, ref, playerRef, spring);
        }
    }

    private static final class SpringAbandonCmd extends Sub {
        private SpringAbandonCmd() {
            super("abandon", "server.commands.cultivation.abode.spring.abandon.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The sect is read before abandonSpring is called, and the broadcast goes out only
            // when the abandon succeeds and that sect is non-null.
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            if (report(playerRef, DwellingManager.abandonSpring(playerRef.getUuid())) && sect != null) {
                SectManager.broadcast(sect, Text.of("server.commands.cultivation.abode.spring.playerMsg.abandoned"));
            }
        }
    }

    // ---- Helpers -------------------------------------------------------------------------

    /** Pays upkeep on {@code dwelling} from the held Spirit Stone stack, taking only what is used. */
    private static void payUpkeep(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef, @Nonnull Dwelling dwelling) {
        // Stones are taken only from the hotbar's active item, not from storage.
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        ItemStack held = hotbar == null ? null : hotbar.getActiveItem();
        // Holding nothing and holding a different item both give the same holdStones message.
        if (held == null || !DwellingManager.SPIRIT_STONE_ITEM_ID.equals(held.getItemId())) {
            report(playerRef, DwellingManager.Result.NO_STONES);
            return;
        }
        // The manager gets the whole held quantity and returns both the result and how many stones
        // it used.
        DwellingManager.Deposit deposit = DwellingManager.deposit(dwelling, held.getQuantity());
        // Removal comes after the success check, so a failed deposit leaves the held stack
        // untouched.
        if (!report(playerRef, deposit.result())) return;
        // Only the stones used leave the active slot: holding 64 when 20 are needed leaves 44.
        hotbar.getInventory().removeItemStackFromSlot((short) hotbar.getActiveSlot(), held, deposit.stonesUsed());
        playerRef.sendMessage(Text.of("server.commands.cultivation.abode.playerMsg.deposited")
                .param("stones", deposit.stonesUsed())
                .param("upkeep", upkeepWords(dwelling)));
    }

    /** "paid for N hours", or "lapsed", or "needs none" while upkeep is off. */
    @Nonnull
    private static Message upkeepWords(@Nonnull Dwelling dwelling) {
        // When upkeep is disabled in the dwelling config, the expiry is not read.
        if (!Cultivation.getDwellingConfig().get().isUpkeepEnabled()) {
            return Text.of("server.commands.cultivation.abode.upkeep.off");
        }
        // Milliseconds until upkeep runs out; zero or a past expiry reads as lapsed.
        long left = dwelling.getUpkeepUntilMillis() - System.currentTimeMillis();
        if (left <= 0L) {
            return Text.of("server.commands.cultivation.abode.upkeep.lapsed");
        }
        // Whole hours, rounded down; under an hour reads as 0.
        return Text.of("server.commands.cultivation.abode.upkeep.hours").param("hours", left / 3_600_000L);
    }

    /** Sends the message for a failed result; true when the result was SUCCESS. */
    private static boolean report(@Nonnull PlayerRef playerRef, @Nonnull DwellingManager.Result result) {
        // Like SectMessages, an exhaustive switch: a new Result constant needs a key here.
        String key = switch (result) {
            // SUCCESS maps to a null key, and that null both suppresses the message and makes the
            // method return true.
            case SUCCESS -> null;
            case DISABLED -> "server.commands.cultivation.abode.playerMsg.disabled";
            case ALREADY_HAVE -> "server.commands.cultivation.abode.playerMsg.alreadyHave";
            case NO_ABODE -> "server.commands.cultivation.abode.playerMsg.noAbode";
            case CHUNK_CLAIMED -> "server.commands.cultivation.abode.playerMsg.chunkClaimed";
            case WARDED -> "server.commands.cultivation.abode.playerMsg.warded";
            case NOT_IN_SECT -> "server.commands.sect.playerMsg.notInSect";
            case NOT_LEADER -> "server.commands.sect.playerMsg.notLeader";
            case NOT_OWNER -> "server.commands.cultivation.abode.playerMsg.notOwner";
            case NO_HALL -> "server.commands.sect.playerMsg.noHallOfYourOwn";
            case NOT_ADJACENT -> "server.commands.cultivation.abode.spring.playerMsg.notAdjacent";
            case UPKEEP_FULL -> "server.commands.cultivation.abode.playerMsg.upkeepFull";
            case NO_STONES -> "server.commands.cultivation.abode.playerMsg.holdStones";
            case NOTHING_TO_COLLECT -> "server.commands.cultivation.abode.playerMsg.nothingToCollect";
        };
        // Every failure gets exactly one message, and success gets none here; callers send their
        // own confirmation.
        if (key != null) playerRef.sendMessage(Text.of(key));
        return key == null;
    }

    @Nonnull
    private static String veinKey(int tier) {
        // A tier of 2 or more gives the dragon key, 1 gives rich, and anything else, including
        // negatives, gives normal.
        return tier >= 2 ? "server.cultivation.sect.vein.dragon"
                : tier == 1 ? "server.cultivation.sect.vein.rich" : "server.cultivation.sect.vein.normal";
    }

    /** The chunk the player stands in, as {@code {x, z}}, or null without a position. */
    @Nullable
    private static int[] chunkOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // A null means the entity has no position, and callers end without a message.
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return null;
        Vector3d pos = transform.getPosition();
        // Floor before the cast so negative positions map to the right chunk.
        return new int[]{ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)),
                ChunkUtil.chunkCoordinate((int) Math.floor(pos.z))};
    }

    /** The spirit vein tier the chunk reads now: 0 normal, 1 rich, 2 dragon. */
    private static int veinTierAt(@Nonnull World world, int chunkX, int chunkZ) {
        // The chunk coordinates are packed into one index for both the chunk-store lookup and the
        // vein read. The reading also takes the world seed and the current time, so the tier
        // reported is the one at this moment.
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
        ChunkStore chunkStore = world.getChunkStore();
        var reading = SpiritVeinManager.read(chunkStore.getStore(), chunkStore.getChunkReference(chunkIndex),
                chunkIndex, world.getWorldConfig().getSeed(), System.currentTimeMillis());
        return reading.tier();
    }

    /** Hotbar then storage, as one container. */
    @Nonnull
    @SuppressWarnings("unchecked")
    private static ItemContainer pooledInventory(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // The combined container fills the hotbar before storage.
        return InventoryComponent.getCombined(store, ref, new ComponentType[]{
                InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType()});
    }

    /** Any player by username: online players, then anyone the leaderboard has seen. */
    @Nullable
    private static UUID resolvePlayer(@Nonnull String name) {
        // Names match case-insensitively, and online players are checked first.
        for (PlayerRef online : Universe.get().getPlayers()) {
            if (online.getUsername().equalsIgnoreCase(name)) return online.getUuid();
        }
        // Integer.MAX_VALUE asks for every leaderboard entry, so offline players who appear there
        // can be found too; the first case-insensitive match wins.
        for (CultivationLeaderboard.Entry entry : CultivationLeaderboard.top(Integer.MAX_VALUE)) {
            if (entry.username().equalsIgnoreCase(name)) return entry.uuid();
        }
        // Null when the name matches no online player and no leaderboard entry.
        return null;
    }
}
