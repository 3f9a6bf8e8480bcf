/*
 * Runs the /sect library command tree. The bare command prints the caller's library status, and
 * three nested sub-commands choose a compilation subject, add funding and redeem a compiled
 * manual. Each sub-command first finds the caller's sect through SectManager, then hands the
 * action to LibraryManager, and turns any non-success result into a player message through
 * SectMessages. The status view calls LibraryManager.settleInto before it reads the sect's
 * subject, progress, funding and compiled list. It then works out the research cost and an hour
 * estimate from SectConfig values. Shared static helpers render technique names and test whether
 * conversion is currently running.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Sect.Library.LibraryManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBuilding;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.War.WarManager;

/**
 * {@code /sect library} — the sect's Scripture Library.
 *
 * <pre>
 *   /sect library                  – status: current subject, progress, funding, compiled
 *   /sect library choose &lt;t&gt;       – pick the compilation subject
 *   /sect library fund &lt;amount&gt;    – donate to the library's funding
 *   /sect library redeem           – claim a compiled manual
 * </pre>
 *
 * Permission and eligibility checks for each action are left to {@link LibraryManager}. A failed {@code choose}
 * because the technique is not eligible lists the eligible pool.
 */
public class SectLibraryCmd extends AbstractPlayerCommand {

    /** Building type id of a Scripture Hall, which the config may require for conversion. */
    private static final String SCRIPTURE_HALL_TYPE_ID = "scripture_hall";

    /**
     * Registers the three sub-commands under the library word and gates the node on the
     * cultivation.sect permission; each sub-command sets the same permission and groups again in
     * its own constructor, so a new sub-command has to do the same.
     */
    public SectLibraryCmd() {
        super("library", "server.commands.sect.library.desc");

        addSubCommand(new ChooseCmd());
        addSubCommand(new FundCmd());
        addSubCommand(new RedeemCmd());

        requirePermission("cultivation.sect");
        setPermissionGroups("hytale:None");
    }

    /**
     * Runs only when no sub-command word follows library; the context, store, ref and world are
     * ignored and just the status report is sent.
     */
    @Override
    protected void execute(@Nonnull CommandContext ctx,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef player,
                           @Nonnull World world) {
        status(player);
    }

    // ---------- /sect library choose ---------------------------------

    private static final class ChooseCmd extends AbstractPlayerCommand {
        /**
         * Taken as a plain string so that any text reaches execute, where it is trimmed and
         * normalised instead of being validated by the argument type.
         */
        private final RequiredArg<String> techniqueArg =
                withRequiredArg("technique", "server.commands.sect.library.choose.arg.technique.desc", ArgTypes.STRING);

        private ChooseCmd() {
            super("choose", "server.commands.sect.library.choose.desc");
            requirePermission("cultivation.sect");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef player,
                               @Nonnull World world) {
            // Membership is checked here, before LibraryManager is called, so a player outside any
            // sect gets the SectManager not-in-sect message rather than a library result.
            Sect sect = SectManager.getSectOf(player.getUuid());
            if (sect == null) {
                SectMessages.sendError(player, SectManager.Result.NOT_IN_SECT);
                return;
            }
            // Trimming before the lookup means surrounding spaces neither break Technique.fromId
            // nor get passed on to LibraryManager.
            String raw = techniqueArg.get(ctx).trim();
            // Normalise to the registry's canonical id when we can.
            Technique resolved = Technique.fromId(raw);
            // When the registry recognises the input, its canonical getId() is sent on; otherwise
            // the trimmed raw text goes to chooseSubject unchanged, and eligibility is left to the
            // manager.
            String techId = resolved != null ? resolved.getId() : raw;

            LibraryManager.Result result = LibraryManager.chooseSubject(sect, player.getUuid(), techId);
            if (result != LibraryManager.Result.SUCCESS) {
                SectMessages.sendLibraryError(player, result);
                // Only NOT_ELIGIBLE adds the eligible pool after the error line; every other
                // failure shows just its mapped message.
                if (result == LibraryManager.Result.NOT_ELIGIBLE) sendEligiblePool(player, sect);
                return;
            }
            // The label uses techId, so a recognised technique shows its styled registry name and
            // unrecognised text would show as typed.
            player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.chosen")
                    .param("technique", techniqueLabel(techId)));
        }
    }

    // ---------- /sect library fund <amount> --------------------------

    private static final class FundCmd extends AbstractPlayerCommand {
        private final RequiredArg<Integer> amountArg =
                withRequiredArg("amount", "server.commands.sect.library.fund.arg.amount.desc", ArgTypes.INTEGER);

        private FundCmd() {
            super("fund", "server.commands.sect.library.fund.desc");
            requirePermission("cultivation.sect");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef player,
                               @Nonnull World world) {
            Sect sect = SectManager.getSectOf(player.getUuid());
            if (sect == null) {
                SectMessages.sendError(player, SectManager.Result.NOT_IN_SECT);
                return;
            }
            int amount = amountArg.get(ctx);
            // Zero and negative amounts are turned away here with their own message, so
            // LibraryManager.fund only ever receives a positive integer.
            if (amount <= 0) {
                player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.invalidAmount"));
                return;
            }
            LibraryManager.Result result = LibraryManager.fund(sect, player.getUuid(), amount);
            if (result != LibraryManager.Result.SUCCESS) {
                SectMessages.sendLibraryError(player, result);
                return;
            }
            // The balance is read from the sect after fund has returned SUCCESS, so it shows the
            // funding as it stands after this donation.
            player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.funded")
                    .param("amount", String.valueOf(amount))
                    .param("balance", String.valueOf(sect.getLibraryFunding())));
        }
    }

    // ---------- /sect library redeem ---------------------------------

    private static final class RedeemCmd extends AbstractPlayerCommand {
        private RedeemCmd() {
            super("redeem", "server.commands.sect.library.redeem.desc");
            requirePermission("cultivation.sect");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef player,
                               @Nonnull World world) {
            Sect sect = SectManager.getSectOf(player.getUuid());
            if (sect == null) {
                SectMessages.sendError(player, SectManager.Result.NOT_IN_SECT);
                return;
            }
            // Unlike choose and fund, redeem is also given the player's entity store and reference
            // along with the sect and UUID.
            LibraryManager.Result result = LibraryManager.redeem(sect, player.getUuid(), store, ref);
            if (result != LibraryManager.Result.SUCCESS) {
                SectMessages.sendLibraryError(player, result);
                return;
            }
            player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.redeemed"));
        }
    }

    // ---------- /sect library status ---------------------------------

    private static void status(@Nonnull PlayerRef player) {
        // The enabled check comes before the sect lookup, so while the library is disabled even a
        // player with no sect sees the disabled message.
        if (!LibraryManager.isEnabled()) {
            player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.disabled"));
            return;
        }
        Sect sect = SectManager.getSectOf(player.getUuid());
        if (sect == null) {
            SectMessages.sendError(player, SectManager.Result.NOT_IN_SECT);
            return;
        }
        // Bring the sect's library state up to date before reading it.
        LibraryManager.settleInto(sect);

        // The config is fetched once and then used for the cost, the activity test and the rate,
        // so the numbers in one report are consistent.
        SectConfig config = Cultivation.getSectConfig().get();
        player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.header"));

        // --- Current subject, grind ETA ---
        if (!sect.hasLibrarySubject()) {
            player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.noSubject"));
        } else {
            String subject = sect.getLibrarySubject();
            float cost = researchCost(subject, config);
            // Progress and cost are rounded with Math.round for display, for example 12.6 progress
            // of a 99.5 cost shows as 13 of 100.
            player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.subject")
                    .param("technique", techniqueLabel(subject))
                    .param("progress", String.valueOf(Math.round(sect.getLibraryProgress())))
                    .param("cost", String.valueOf(Math.round(cost))));

            // When conversion is not active, the paused line replaces any time estimate.
            if (!isConversionActive(sect, config)) {
                player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.paused"));
            } else {
                // The hourly rate is the base rate plus the member bonus for each member, for
                // example base 2 plus 0.5 times 4 members gives 4 per hour.
                float rate = config.getSectLibraryProgressPerHour()
                        + config.getSectLibraryProgressPerMemberBonus() * sect.getMemberUuids().size();
                // Clamped at zero, so progress that already exceeds the cost gives an estimate of
                // 0 hours instead of a negative one.
                float remaining = Math.max(0f, cost - sect.getLibraryProgress());
                float perUnit = config.getSectLibraryFundingPerProgress();
                // A rate of zero or below cannot give a finite estimate, and it is caught here
                // before any division by rate.
                if (rate <= 0f) {
                    player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.etaUnknown"));
                } else {
                    // Funding needed to pay for the remaining progress.
                    float needFunding = perUnit <= 0f ? 0f : remaining * perUnit;
                    if (perUnit <= 0f || sect.getLibraryFunding() >= needFunding) {
                        // The hours are rounded up, for example 30 remaining at 4 per hour is 7.5,
                        // reported as 8.
                        long hours = Math.max(0L, (long) Math.ceil(remaining / rate));
                        player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.eta")
                                .param("hours", String.valueOf(hours)));
                    } else {
                        // Funding runs out before the subject completes; report hours until it does.
                        float affordableUnits = sect.getLibraryFunding() / perUnit;
                        long hours = Math.max(0L, (long) Math.ceil(affordableUnits / rate));
                        player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.etaFundingShort")
                                .param("hours", String.valueOf(hours)));
                    }
                }
            }
        }

        // --- Shared funding ---
        player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.funding")
                .param("funding", String.valueOf(sect.getLibraryFunding())));

        // --- Compiled techniques, with the viewer's redemption state ---
        if (sect.getLibraryCompiled().isEmpty()) {
            player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.compiledNone"));
        } else {
            // The redeemed or pending key is chosen for each compiled id according to the viewing
            // player's own redemption record, so two members can see different states.
            for (String compiledId : sect.getLibraryCompiled()) {
                String entry = sect.hasRedeemed(player.getUuid(), compiledId)
                        ? "server.cultivation.sect.library.playerMsg.compiledEntryRedeemed"
                        : "server.cultivation.sect.library.playerMsg.compiledEntryPending";
                player.sendMessage(Text.of(entry).param("technique", techniqueLabel(compiledId)));
            }
        }
    }

    /** Lists the eligible techniques after a failed {@code choose}. */
    private static void sendEligiblePool(@Nonnull PlayerRef player, @Nonnull Sect sect) {
        // Shows the technique name next to its id so the player can type a valid id back into
        // choose; an empty pool gets a single none line and no header.
        List<Technique> pool = LibraryManager.getEligiblePool(sect);
        if (pool.isEmpty()) {
            player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.eligibleNone"));
            return;
        }
        player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.eligibleHeader"));
        for (Technique t : pool) {
            player.sendMessage(Text.of("server.cultivation.sect.library.playerMsg.eligibleEntry")
                    .param("technique", t.toNameMessage())
                    .param("id", t.getId()));
        }
    }

    // ---------- helpers ----------------------------------------------

    /** Styled technique display name from the registry; falls back to the raw id (and an empty-safe ""). */
    @Nonnull
    private static Message techniqueLabel(@Nullable String techId) {
        // A null or empty id gives an empty raw message, so callers can pass an unset subject
        // without checking it first.
        if (techId == null || techId.isEmpty()) return Message.raw("");
        Technique t = Technique.fromId(techId);
        // An id the registry does not know is shown as its raw text instead of being dropped.
        return t != null ? t.toNameMessage() : Message.raw(techId);
    }

    /** Research cost: the base cost divided by the manual's weight, with the weight floored by config. */
    private static float researchCost(@Nonnull String techniqueId, @Nonnull SectConfig config) {
        // A technique without a manual counts as weight 0, so it is priced at the base divided by
        // the floor.
        ManualRegistry.Manual manual = ManualRegistry.byTechniqueId(techniqueId);
        float weight = manual == null ? 0f : manual.weight();
        // The weight is raised to at least the configured floor before dividing, for example base
        // 100 with floor 1 gives 100 for a weight of 0.5 and 25 for a weight of 4.
        return config.getSectLibraryCostBase()
                / Math.max(weight, config.getSectLibraryCostWeightFloor());
    }

    /**
     * Whether the Library is converting right now: the sect has a hall, the hall technique isn't dormant, and
     * (when required) the sect has a Scripture Hall.
     */
    private static boolean isConversionActive(@Nonnull Sect sect, @Nonnull SectConfig config) {
        // The checks run in order and the first failure returns; without a hall nothing else is
        // consulted.
        if (!sect.hasHall()) return false;
        // The dormancy lookup is keyed by the sect's name, not by a sect object or id.
        if (WarManager.isHallTechniqueDormant(sect.getName())) return false;
        // When the config does not require a Scripture Hall, this returns true without scanning
        // the buildings.
        return !config.isSectLibraryRequiresScriptureHall() || hasScriptureHall(sect);
    }

    /** Whether any of the sect's placed buildings is a {@code scripture_hall}. */
    private static boolean hasScriptureHall(@Nonnull Sect sect) {
        for (SectBuilding building : sect.getBuildings()) {
            // The type id is compared case-insensitively, so a building stored with different
            // capitals still counts.
            if (SCRIPTURE_HALL_TYPE_ID.equalsIgnoreCase(building.getTypeId())) return true;
        }
        return false;
    }
}
