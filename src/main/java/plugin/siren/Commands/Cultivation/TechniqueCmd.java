/*
 * Drives the technique command family, building every message key from one shared prefix. The bare
 * form walks Technique.all() and skips arts whose rule is off or that the player does not know. It
 * prints each remaining art with its mastery stage and a gate status, a cooldown or neither, then
 * a count footer. use and info resolve the typed name through resolve, which messages the player
 * itself when nothing matches. use hands off to TechniqueManager.activate. info gathers
 * requirements, effective cost and cooldown, known state and the charged and unarmed flags. fuse
 * asks TechniqueFusionManager.fuse for a result and maps every outcome to a message. fusions lists
 * each enabled recipe and whether both parents are mastered.
 */
package plugin.siren.Commands.Cultivation;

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

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.ECS.Technique.TechniqueGate;
import plugin.siren.Utils.Config.TechniqueFusionRule;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.TechniqueChargeManager;
import plugin.siren.Utils.TechniqueFusionManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.TechniqueMasteryManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation technique [use|info|fuse|fusions]} — the cultivator's arts.
 *
 * <p>With no subcommand it lists the arts the cultivator knows, with each one's mastery stage
 * and cooldown (or the status of a gate that holds it back). {@code use <technique>} performs an
 * art (a second use releases a charging one),
 * {@code info <technique>} shows an art's requirements and cost, {@code fusions} lists the fusion
 * recipes and how close each is, and {@code fuse <recipe>} attempts one.</p>
 */
public class TechniqueCmd extends AbstractPlayerCommand {

    /**
     * Keys are built by appending to this prefix, so "desc" becomes the full key ending in
     * ".technique.desc". The disabled and no-cultivation messages use a separate
     * "server.cultivation.technique" prefix instead.
     */
    private static final String KEY = "server.commands.cultivation.technique.";

    public TechniqueCmd() {
        super("technique", KEY + "desc");
        addAliases("techniques", "arts", "art");
        addSubCommand(new UseCmd());
        addSubCommand(new InfoCmd());
        addSubCommand(new FuseCmd());
        addSubCommand(new FusionsCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // The disabled check guards only the bare list. Each subcommand's execute does its own
        // checking, or leaves it to the manager it calls.
        if (!TechniqueManager.isSystemEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.disabled"));
            return;
        }
        playerRef.sendMessage(Text.of(KEY + "playerMsg.listHeader"));
        // The component may be absent. The loop still runs, and cooldowns then read as 0.
        TechniqueComponent techniques = store.getComponent(ref, TechniqueComponent.getComponentType());
        int known = 0;
        for (Technique technique : Technique.all()) {
            TechniqueRule rule = TechniqueManager.getRule(technique);
            // A known art whose rule is off is hidden. The count includes only arts that pass both
            // tests.
            if (!rule.isEnabled() || !TechniqueUnlockManager.knows(store, ref, technique)) {
                continue;
            }
            known++;
            // Cooldown is computed only when the component exists, because the manager call needs
            // it.
            long cooldown = techniques == null ? 0L
                    : TechniqueManager.getRemainingCooldownSeconds(techniques, rule, store, ref, technique);
            // A gate holding the art back shows its status text in place of the cooldown.
            TechniqueGate gate = TechniqueManager.firstRefusingGate(store, ref, technique);
            // The gated key wins over the cooldown key, and the plain entry key is used only when
            // neither applies. Example: a cooldown of 3 with no gate picks listEntryCooldown.
            // Every parameter is passed whichever key is chosen, with an empty raw message for
            // status when no gate refuses.
            playerRef.sendMessage(Text.of(gate != null ? KEY + "playerMsg.listEntryGated"
                            : cooldown > 0L ? KEY + "playerMsg.listEntryCooldown" : KEY + "playerMsg.listEntry")
                    .param("technique", technique.toNameMessage())
                    .param("id", technique.getId())
                    .param("stage", TechniqueMasteryManager.stageName(
                            TechniqueMasteryManager.getStageIndex(store, ref, technique.getId())))
                    .param("seconds", String.valueOf(cooldown))
                    .param("status", gate == null ? Message.raw("") : Text.of(gate.getStatusKey())));
        }
        // A count of 0 picks listEmpty, otherwise listFooter. The header has already been sent
        // either way.
        playerRef.sendMessage(Text.of(known == 0 ? KEY + "playerMsg.listEmpty" : KEY + "playerMsg.listFooter")
                .param("count", known));
    }

    /** Resolves an art by id or display name; tells the player when nothing matches. */
    private static Technique resolve(@Nonnull PlayerRef playerRef, @Nonnull String name) {
        // Technique.fromId is the only lookup, so resolve accepts exactly the forms fromId
        // accepts. On null it has already messaged the player, so callers just stop.
        Technique technique = Technique.fromId(name);
        if (technique == null) {
            playerRef.sendMessage(Text.of(KEY + "playerMsg.unknownTechnique").param("name", name));
        }
        return technique;
    }

    /** {@code /cultivation technique use <technique>} — perform (or release) an art. */
    private static final class UseCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> techniqueArg = withRequiredArg("technique",
                KEY + "arg.technique.desc", ArgTypes.STRING);

        private UseCmd() {
            super("use", KEY + "use.desc");
            addAliases("cast", "perform");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Nothing more is sent here on success or failure. Any feedback after a successful
            // resolve comes from activate.
            Technique technique = resolve(playerRef, techniqueArg.get(context));
            if (technique != null) {
                // Every requirement and every failure message lives in the manager.
                TechniqueManager.activate(store, ref, playerRef, technique);
            }
        }
    }

    /** {@code /cultivation technique info <technique>} — an art's requirements and cost. */
    private static final class InfoCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> techniqueArg = withRequiredArg("technique",
                KEY + "arg.technique.desc", ArgTypes.STRING);

        private InfoCmd() {
            super("info", KEY + "info.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            Technique technique = resolve(playerRef, techniqueArg.get(context));
            if (technique == null) {
                return;
            }
            TechniqueRule rule = TechniqueManager.getRule(technique);
            // fromName can return null for the rule's unlock realm, and the realm then shows as
            // "-".
            CultivationRealm realm = CultivationRealm.fromName(rule.getUnlockRealm());
            // An element appears only when the rule is Dao-specific. Otherwise "-" is shown even
            // if the rule stores an element.
            DaoElement element = rule.isDaoSpecific() ? rule.getRequiredElement() : null;
            playerRef.sendMessage(Text.of(KEY + "playerMsg.infoHeader")
                    .param("technique", technique.toNameMessage()));
            // Arts without a description key simply skip this line.
            if (technique.getDescriptionKey() != null) {
                playerRef.sendMessage(Text.of(technique.getDescriptionKey()));
            }
            playerRef.sendMessage(Text.of(KEY + "playerMsg.infoRequirements")
                    .param("realm", realm == null ? Message.raw("-") : Text.of(realm.getTranslationKey()))
                    .param("element", element == null ? Message.raw("-") : Text.of(element.getTranslationKey()))
                    .param("race", rule.getRequiredRace() == null ? "-" : rule.getRequiredRace()));
            // The effective figures from the mastery manager are rounded to whole numbers, so 12.5
            // shows as 13.
            playerRef.sendMessage(Text.of(KEY + "playerMsg.infoCost")
                    .param("cost", String.valueOf(Math.round(
                            TechniqueMasteryManager.getEffectiveQiCost(store, ref, technique, rule))))
                    .param("cooldown", String.valueOf(Math.round(
                            TechniqueMasteryManager.getEffectiveCooldownSeconds(store, ref, technique, rule)))));
            playerRef.sendMessage(Text.of(KEY + "playerMsg.infoState")
                    .param("known", Text.of(TechniqueUnlockManager.knows(store, ref, technique)
                            ? KEY + "known" : KEY + "unknown"))
                    .param("stage", TechniqueMasteryManager.stageName(
                            TechniqueMasteryManager.getStageIndex(store, ref, technique.getId()))));
            // The charge time is turned to text from a float, so 3 seconds shows as "3.0". The
            // extra lines appear only for charged or unarmed arts.
            if (TechniqueChargeManager.isCharged(technique)) {
                playerRef.sendMessage(Text.of(KEY + "playerMsg.infoCharged")
                        .param("seconds", String.valueOf(rule.getParam("ChargeMaxSeconds", 3.0f))));
            }
            if (rule.isRequiresUnarmed()) {
                playerRef.sendMessage(Text.of(KEY + "playerMsg.infoUnarmed"));
            }
        }
    }

    /** {@code /cultivation technique fuse <recipe>} — attempt a Technique Fusion. */
    private static final class FuseCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> recipeArg = withRequiredArg("recipe",
                KEY + "arg.recipe.desc", ArgTypes.STRING);

        private FuseCmd() {
            super("fuse", KEY + "fuse.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The recipe id is used as typed, with no trimming or case change.
            String recipeId = recipeArg.get(context);
            // The rule is fetched before fuse only to name the result art and fill in parameters.
            // It is null for an unknown id.
            TechniqueFusionRule rule = TechniqueFusionManager.getRecipe(recipeId);
            TechniqueFusionManager.FuseResult result = TechniqueFusionManager.fuse(store, ref, playerRef, recipeId);
            Technique resultArt = rule == null ? null : Technique.fromId(rule.getResultTechnique());
            // When the recipe or its result art cannot be resolved, the raw recipe id stands in as
            // the name.
            Message art = resultArt == null ? Message.raw(recipeId) : resultArt.toNameMessage();
            // The cases that read rule fields (realm, parents, cooldown, qi) depend on fuse
            // returning them only for a recipe that exists.
            Message message = switch (result) {
                case SUCCESS -> Text.of(KEY + "fuse.playerMsg.success").param("technique", art);
                case FAILED -> Text.of(KEY + "fuse.playerMsg.failed").param("technique", art);
                case DISABLED -> Text.of(KEY + "fuse.playerMsg.disabled");
                case UNKNOWN_RECIPE -> Text.of(KEY + "fuse.playerMsg.unknownRecipe").param("recipe", recipeId);
                case RECIPE_DISABLED -> Text.of(KEY + "fuse.playerMsg.recipeDisabled").param("technique", art);
                case NO_CULTIVATION -> Text.of("server.cultivation.technique.playerMsg.noCultivation");
                case REALM_TOO_LOW -> Text.of(KEY + "fuse.playerMsg.realmTooLow")
                        .param("realm", rule.getRequiredRealm() == null ? Message.raw("-")
                                : Text.of(rule.getRequiredRealm().getTranslationKey()));
                case PARENT_NOT_LEARNED -> Text.of(KEY + "fuse.playerMsg.parentNotLearned")
                        .param("first", nameOf(rule.getParentA())).param("second", nameOf(rule.getParentB()));
                case PARENT_NOT_MASTERED -> Text.of(KEY + "fuse.playerMsg.parentNotMastered")
                        .param("first", nameOf(rule.getParentA())).param("second", nameOf(rule.getParentB()));
                case ALREADY_KNOWN -> Text.of(KEY + "fuse.playerMsg.alreadyKnown").param("technique", art);
                // The technique component is read again here, after fuse has run.
                case ON_COOLDOWN -> Text.of(KEY + "fuse.playerMsg.onCooldown")
                        .param("seconds", String.valueOf(TechniqueFusionManager.getRemainingCooldownSeconds(
                                store.getComponent(ref, TechniqueComponent.getComponentType()), rule)));
                case NOT_ENOUGH_QI -> Text.of(KEY + "fuse.playerMsg.notEnoughQi")
                        .param("cost", String.valueOf(Math.round(rule.getQiCost())));
            };
            playerRef.sendMessage(message);
        }
    }

    /** {@code /cultivation technique fusions} — every recipe and what it still needs. */
    private static final class FusionsCmd extends AbstractPlayerCommand {
        private FusionsCmd() {
            super("fusions", KEY + "fusions.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Listing stops entirely while fusion is disabled, using the same message as a
            // disabled fuse.
            if (!TechniqueFusionManager.isEnabled()) {
                playerRef.sendMessage(Text.of(KEY + "fuse.playerMsg.disabled"));
                return;
            }
            playerRef.sendMessage(Text.of(KEY + "fusions.playerMsg.header"));
            TechniqueComponent techniques = store.getComponent(ref, TechniqueComponent.getComponentType());
            for (TechniqueFusionRule rule : TechniqueFusionManager.getRecipes()) {
                if (!rule.isEnabled()) {
                    continue;
                }
                // A recipe reads as ready only when the component exists and both parents are
                // learned and maxed. Anything less uses the plain entry key.
                boolean ready = techniques != null
                        && isMastered(store, ref, techniques, rule.getParentA())
                        && isMastered(store, ref, techniques, rule.getParentB());
                playerRef.sendMessage(Text.of(ready ? KEY + "fusions.playerMsg.entryReady" : KEY + "fusions.playerMsg.entry")
                        .param("recipe", rule.getId())
                        .param("technique", nameOf(rule.getResultTechnique()))
                        .param("first", nameOf(rule.getParentA()))
                        .param("second", nameOf(rule.getParentB()))
                        .param("cost", String.valueOf(Math.round(rule.getQiCost())))
                        .param("chance", String.valueOf(Math.round(100f - rule.getFailureChancePercent()))));
            }
        }

        /**
         * An id that names no registered art counts as not mastered. Learned is checked on the
         * component before mastery is asked.
         */
        private static boolean isMastered(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull TechniqueComponent techniques, @Nonnull String techniqueId) {
            Technique technique = Technique.fromId(techniqueId);
            return technique != null && techniques.hasLearned(technique.getId())
                    && TechniqueMasteryManager.isMaxed(store, ref, technique.getId());
        }
    }

    /** An art's display name by id, or the raw id when it names no registered art. */
    @Nonnull
    private static Message nameOf(@Nonnull String techniqueId) {
        // Used by fuse and fusions so that a recipe naming an unregistered art still prints
        // something readable.
        Technique technique = Technique.fromId(techniqueId);
        return technique == null ? Message.raw(techniqueId) : technique.toNameMessage();
    }
}
