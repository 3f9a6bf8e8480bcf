/*
 * Implements the player's spirit beast commands: a status report, summoning, mounting, dismissing
 * and releasing its body, feeding it cores, starting its evolution, expeditions, and breeding with
 * another player's beast. Each subcommand runs with the caller's store and entity ref, reads the
 * SpiritBeastComponent from BeastManager.getOrCreate, and guards itself with requireBeast,
 * requireBeastAtHand or breedBlockReason before acting. putAway is the shared step that takes a
 * body out of the world; it runs before every spawn here and when the beast leaves or is released.
 * Evolution and breeding only record a ritual on the owner's CultivationStateComponent or
 * BreedingRitualComponent and return.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.BeastEvents;
import plugin.siren.Commands.Cultivation.Beast.BeastArtCmd;
import plugin.siren.Commands.Cultivation.Beast.BeastDenCmd;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.BreedingRitualComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Systems.BeastBreedingSystem;
import plugin.siren.Utils.Beast.BeastEvolutionManager;
import plugin.siren.Utils.Beast.BeastFlightManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastPenManager;
import plugin.siren.Utils.Beast.BeastPensData;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Expedition.ExpeditionType;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation beast} — the bound spirit beast.
 *
 * <ul>
 *   <li>{@code beast}                         — describe the bound beast</li>
 *   <li>{@code beast summon | dismiss}        — call the companion to your side, or send it off</li>
 *   <li>{@code beast release}                 — let the beast go, freeing the slot</li>
 *   <li>{@code beast feed}                    — feed it the spirit core in your hand for XP</li>
 *   <li>{@code beast evolve}                  — begin its evolution ritual</li>
 *   <li>{@code beast mount}                   — summon its rideable body</li>
 *   <li>{@code beast expedition [send <type> | status | claim]}</li>
 *   <li>{@code beast breed [offer <player> | accept <player>]}</li>
 *   <li>{@code beast art}, {@code beast den}  — see BeastArtCmd and BeastDenCmd</li>
 * </ul>
 */
public class BeastCmd extends AbstractPlayerCommand {

    /**
     * Matched by exact item id in FeedCmd.qiValueOf. Any other item is worth 0 Qi and is refused
     * as food.
     */
    private static final String SPIRIT_CORE_ITEM_ID = "Cultivation_SpiritCore";
    private static final String PROFOUND_CORE_ITEM_ID = "Cultivation_ProfoundCore";
    private static final String DIVINE_CORE_ITEM_ID = "Cultivation_DivineCore";

    /**
     * Registers ten subcommands and the beasts alias; art and den are their own classes.
     */
    public BeastCmd() {
        super("beast", "server.commands.cultivation.beast.desc");
        this.addAliases("beasts");
        this.addSubCommand(new SummonCmd());
        this.addSubCommand(new DismissCmd());
        this.addSubCommand(new ReleaseCmd());
        this.addSubCommand(new FeedCmd());
        this.addSubCommand(new EvolveCmd());
        this.addSubCommand(new MountCmd());
        this.addSubCommand(new ExpeditionCmd());
        this.addSubCommand(new BreedCmd());
        this.addSubCommand(new BeastArtCmd());
        this.addSubCommand(new BeastDenCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Uses requireBeast, not requireBeastAtHand, so a beast away on an expedition still gets a
        // status, with away as its state.
        SpiritBeastComponent beast = requireBeast(store, ref, playerRef);
        if (beast == null) {
            return;
        }
        // Done by hand because requireBeast skips the species check, and kind and element below
        // come from the species.
        BeastSpecies species = BeastManager.getSpecies(beast);
        if (species == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.speciesGone"));
            return;
        }
        Message state;
        // Away wins over the summoned flag. A summoned beast is then shown as mounted or summoned
        // by which body is out.
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            state = Text.of("server.cultivation.beast.state.away");
        } else if (beast.isSummoned()) {
            state = Text.of(beast.isMountBody() ? "server.cultivation.beast.state.mounted" : "server.cultivation.beast.state.summoned");
        } else {
            state = Text.of("server.cultivation.beast.state.dismissed");
        }
        // XP and the next threshold are cast to int, so 12.9 of 40.0 shows as 12 of 40. An unset
        // element shows as a dash.
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.status")
                .param("beast", BeastManager.nameOf(beast))
                .param("kind", Text.of(species.getKind().getTranslationKey()))
                .param("element", species.getElement() == null ? Message.raw("-") : Text.of(species.getElement().getTranslationKey()))
                .param("realm", Text.of(beast.getRealm().getTranslationKey()))
                .param("stage", Text.of(beast.getStage().getTranslationKey()))
                .param("xp", String.valueOf((int) beast.getXp()))
                .param("xpNext", String.valueOf((int) BeastManager.getXpRequiredForNext(beast)))
                .param("state", state));
        String evolvesTo = species.getEvolvesTo();
        // The evolution hint needs the target species to still be in the registry, and Familiars
        // never get it. The realm it names is the current species' evolve realm.
        BeastSpecies target = evolvesTo == null ? null : BeastRegistry.get(evolvesTo);
        if (target != null && species.getKind() != BeastKind.FAMILIAR) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.statusEvolve")
                    .param("beast", Text.of(target.getTranslationKey()))
                    .param("realm", Text.of(CultivationRealm.get(species.getEvolveRealm()).getTranslationKey())));
        }
    }

    /** The player's beast, or null (after telling them why) when beasts are off or they have none. */
    @Nullable
    private static SpiritBeastComponent requireBeast(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                     @Nonnull PlayerRef playerRef) {
        // Unlike requireBeastAtHand, this checks neither the species nor an expedition, so callers
        // that need those check them themselves.
        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return null;
        }
        // The result is used without a null check; whether a beast is bound is read from hasBeast.
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (!beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return null;
        }
        return beast;
    }

    /**
     * The shared opening checks of every beast action: beasts enabled, a beast bound, its species
     * still listed, and the beast not away on an expedition. Returns the species, or null after
     * telling the player why not.
     */
    @Nullable
    private static BeastSpecies requireBeastAtHand(@Nonnull SpiritBeastComponent beast, @Nonnull PlayerRef playerRef) {
        // The checks run in this order and only the first failure is reported, so a player with
        // beasts turned off never hears about a missing beast.
        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return null;
        }
        if (!beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return null;
        }
        BeastSpecies species = BeastManager.getSpecies(beast);
        if (species == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.speciesGone"));
            return null;
        }
        // The away reply comes from ExpeditionManager and describes the trip, rather than using a
        // fixed key.
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return null;
        }
        return species;
    }

    /** Despawns whichever body is out and takes back any mounted flight. */
    private static void putAway(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull PlayerRef playerRef, @Nonnull SpiritBeastComponent beast) {
        // Flight is stopped before the body is dismissed. The flight check reads the owner's
        // entity, not the beast's.
        if (BeastFlightManager.isFlying(store, ref)) BeastFlightManager.stopFlight(store, ref, playerRef);
        BeastManager.dismiss(store, beast);
    }

    /* ── summon ── */

    private static final class SummonCmd extends AbstractPlayerCommand {
        private SummonCmd() {
            super("summon", "server.commands.cultivation.beast.summon.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Fetched first because requireBeastAtHand takes the component rather than the store.
            SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
            BeastSpecies species = requireBeastAtHand(beast, playerRef);
            if (species == null) return;
            // Familiars have their own config switch, checked after the general beast checks.
            if (species.getKind() == BeastKind.FAMILIAR && !Cultivation.getBeastConfig().get().isFamiliarsEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.familiar.playerMsg.disabled"));
                return;
            }
            // Only a summoned companion counts as already out. A summoned mount body falls through
            // and is replaced below.
            if (beast.isSummoned() && !beast.isMountBody()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.alreadySummoned")
                        .param("beast", BeastManager.nameOf(beast)));
                return;
            }
            // A mount body out is put away first: the beast is one animal with one body.
            putAway(store, ref, playerRef, beast);
            // The component is updated only inside the callback, once a body exists. A null ref
            // means the summon was refused, and by then putAway has already run.
            BeastManager.summon(store, ref, species, beastRef -> {
                if (beastRef == null) {
                    playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
                    return;
                }
                // Clearing the mount-body flag marks this body as the companion, which the summon
                // and mount checks tell apart by that flag.
                beast.setBeastRef(beastRef);
                beast.setMountBody(false);
                // Exempts the owner from this body's hostility, as the mount path does for its
                // body.
                BeastManager.exemptOwnerFromHostility(store, beastRef, ref);
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.summoned")
                        .param("beast", BeastManager.nameOf(beast)));
            });
        }
    }

    /* ── dismiss ── */

    private static final class DismissCmd extends AbstractPlayerCommand {
        private DismissCmd() {
            super("dismiss", "server.commands.cultivation.beast.dismiss.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Dismiss only needs a bound beast; it skips the species and expedition checks of
            // requireBeastAtHand.
            SpiritBeastComponent beast = requireBeast(store, ref, playerRef);
            if (beast == null) {
                return;
            }
            // A mount body also counts as summoned, as the status and mount checks read the flag,
            // so dismiss puts either body away.
            if (!beast.isSummoned()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.notSummoned"));
                return;
            }
            putAway(store, ref, playerRef, beast);
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.dismissed")
                    .param("beast", BeastManager.nameOf(beast)));
        }
    }

    /* ── release ── */

    private static final class ReleaseCmd extends AbstractPlayerCommand {
        private ReleaseCmd() {
            super("release", "server.commands.cultivation.beast.release.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // requireBeast skips the species check, so a beast whose species is no longer listed
            // can still be released.
            SpiritBeastComponent beast = requireBeast(store, ref, playerRef);
            if (beast == null) {
                return;
            }
            // A beast away on an expedition cannot be released until it is back.
            if (ExpeditionManager.isAway(playerRef.getUuid())) {
                playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
                return;
            }
            // The name is taken before release, which forgets the species.
            Message name = BeastManager.nameOf(beast);
            // The body is put away before release, so nothing spawned is left tied to the cleared
            // component.
            putAway(store, ref, playerRef, beast);
            beast.release();
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.released").param("beast", name));
        }
    }

    /* ── feed ── */

    private static final class FeedCmd extends AbstractPlayerCommand {
        private FeedCmd() {
            super("feed", "server.commands.cultivation.beast.feed.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        /**
         * Feeds ONE spirit core from the active hotbar slot. The beast gains
         * Beast-Xp-Per-Qi-Item-Point XP per point of Qi the core holds. A beast that cannot grow
         * (capped by its owner's realm or the familiar cap) refuses it and the core is kept.
         */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The gates run from the cheap checks to the one that changes the inventory, so every
            // refusal leaves the core in hand.
            SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
            BeastSpecies species = requireBeastAtHand(beast, playerRef);
            if (species == null) return;

            InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
            ItemStack held = hotbar == null ? null : hotbar.getActiveItem();
            // qi is 0 when there is no hotbar, nothing is held, or the item is not a core. So past
            // the next check, hotbar and held are both non-null.
            float qi = held == null || held.isEmpty() ? 0.0F : qiValueOf(held.getItemId());
            if (qi <= 0.0F) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.feed.playerMsg.notFood"));
                return;
            }
            CultivationComponent owner = store.getComponent(ref, CultivationComponent.getComponentType());
            // Both caps are checked before the removal below, so a refused feed costs nothing.
            if (BeastManager.isAtOwnerCap(beast, owner) || BeastManager.isAtFamiliarRealmCap(beast, species)) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.feed.playerMsg.capped")
                        .param("beast", BeastManager.nameOf(beast)));
                return;
            }
            // Removes exactly one item from the active slot. If that fails, the command ends
            // silently and no XP is given.
            ItemStackSlotTransaction remove = hotbar.getInventory().removeItemStackFromSlot(hotbar.getActiveSlot(), held, 1);
            if (!remove.succeeded()) return;

            // For example, a core worth 50 Qi at 2 XP per point gives 100 XP. The message rounds
            // it, while addXp gets the exact float.
            float xp = qi * Cultivation.getBeastConfig().get().getBeastXpPerQiItemPoint();
            // Sent before addXp, so this line comes ahead of anything addXp reports.
            playerRef.sendMessage(Text.of("server.cultivation.beast.feed.playerMsg.fed")
                    .param("beast", BeastManager.nameOf(beast))
                    .param("xp", String.valueOf(Math.round(xp))));
            BeastManager.addXp(store, ref, beast, xp, playerRef);
        }

        /** The configured Qi of a cultivation core; 0 for anything else. */
        private static float qiValueOf(@Nonnull String itemId) {
            // The Qi values are read from the spirit core config on each call rather than kept
            // here.
            SpiritCoreConfig cores = Cultivation.getSpiritCoreConfig().get();
            return switch (itemId) {
                case SPIRIT_CORE_ITEM_ID -> cores.getSpiritCoreQiValue();
                case PROFOUND_CORE_ITEM_ID -> cores.getProfoundCoreQiValue();
                case DIVINE_CORE_ITEM_ID -> cores.getDivineCoreQiValue();
                default -> 0.0F;
            };
        }
    }

    /* ── evolve ── */

    private static final class EvolveCmd extends AbstractPlayerCommand {
        private EvolveCmd() {
            super("evolve", "server.commands.cultivation.beast.evolve.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        /**
         * Pays the Qi cost up front and starts the evolution ritual, holding the owner in
         * meditation while it runs; the meditation tick resolves it. The gates run in a fixed
         * order and the first failing one is the only message the player gets.
         */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Evolution has its own switch, checked before any beast lookup.
            if (!BeastEvolutionManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.disabled"));
                return;
            }
            SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
            BeastSpecies species = requireBeastAtHand(beast, playerRef);
            if (species == null) return;
            // A non-null value is a ready message key explaining why this Familiar cannot evolve.
            String familiarBlock = BeastManager.getEvolveBlockReasonForFamiliar(species);
            if (familiarBlock != null) {
                playerRef.sendMessage(Text.of(familiarBlock));
                return;
            }
            String targetId = species.getEvolvesTo();
            if (targetId == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.finalForm")
                        .param("beast", BeastManager.nameOf(beast)));
                return;
            }
            // A target id that is not in the registry is shown raw, since there is no species to
            // name.
            BeastSpecies target = BeastRegistry.get(targetId);
            if (target == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.targetGone")
                        .param("target", targetId));
                return;
            }
            // The beast's own realm must reach the current species' evolve realm; the message
            // names that realm.
            if (!BeastEvolutionManager.hasReachedEvolveRealm(beast, species)) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.realmTooLow")
                        .param("beast", BeastManager.nameOf(beast))
                        .param("realm", Text.of(CultivationRealm.get(species.getEvolveRealm()).getTranslationKey())));
                return;
            }
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
            // Without either component there is no Qi to pay and nowhere to record the ritual, so
            // nothing changes. The meditate command's message key is reused.
            if (cultivation == null || state == null) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.noComponent"));
                return;
            }
            // The evolution shares the meditation tick with every other ritual, so it cannot run
            // alongside one.
            ReincarnationComponent reincarnation = store.getComponent(ref, ReincarnationComponent.getComponentType());
            // Reincarnation lives on its own component, which may be absent; an absent one counts
            // as not attempting.
            if (state.isBeastEvolutionAttempting() || state.isRefinementAttempting() || state.isBreakthroughAttempting()
                    || state.isAdvancementAttempting() || state.isRetreatAttempting()
                    || (reincarnation != null && reincarnation.isAttempting())) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.busy"));
                return;
            }
            float cost = BeastEvolutionManager.getQiCost(beast);
            // The message casts the cost to int, so a cost of 120.7 shows as 120.
            if (cultivation.getQi() < cost) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.notEnoughQi")
                        .param("cost", String.valueOf((int) cost)));
                return;
            }
            // Qi is paid before the ritual is recorded, and the HUD is refreshed at once to show
            // the new total.
            cultivation.setQi(cultivation.getQi() - cost);
            CultivationManager.refreshHud(store, ref, cultivation);
            // An owner who is already meditating keeps their current anchor and animation.
            // Otherwise meditation starts with the anchor at their present position, which is
            // skipped if they have no transform.
            if (!state.isMeditating()) {
                state.setMeditating(true);
                TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
                if (transform != null) {
                    Vector3d pos = transform.getPosition();
                    state.setAnchor(pos.x, pos.y, pos.z);
                }
                CultivationManager.setMeditationAnimation(store, ref, true);
            }
            // The chance is shown as a rounded percentage, so 0.5 shows as 50; the same value is
            // stored with the ritual.
            float chance = BeastEvolutionManager.getSuccessChance(beast);
            // The ritual stores the target species' role id and the chance. The duration in the
            // message comes separately from BeastEvolutionManager.
            state.startBeastEvolution(target.getRoleId(), chance);
            playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.begins")
                    .param("beast", BeastManager.nameOf(beast))
                    .param("target", Text.of(target.getTranslationKey()))
                    .param("chance", String.valueOf(Math.round(chance * 100f)))
                    .param("seconds", String.valueOf((int) BeastEvolutionManager.getDurationSeconds())));
        }
    }

    /* ── mount ── */

    private static final class MountCmd extends AbstractPlayerCommand {
        private MountCmd() {
            super("mount", "server.commands.cultivation.beast.mount.desc");
            this.addAliases("ride");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        /**
         * Swaps the companion for the species' rideable body (its MountRoleId), spawned at the
         * owner's side. Climbing on is the ordinary interact-to-mount flow of that role.
         */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            BeastConfig cfg = Cultivation.getBeastConfig().get();
            // The mount switch is checked only while beasts are on. With beasts off,
            // requireBeastAtHand below gives the general disabled message instead.
            if (BeastManager.isEnabled() && !cfg.isBeastMountsEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.mount.playerMsg.disabled"));
                return;
            }
            SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
            BeastSpecies species = requireBeastAtHand(beast, playerRef);
            if (species == null) return;
            // As in evolve, a Familiar's refusal comes back as a ready message key.
            String familiarBlock = BeastManager.getMountBlockReasonForFamiliar(species);
            if (familiarBlock != null) {
                playerRef.sendMessage(Text.of(familiarBlock));
                return;
            }
            if (!species.isMountable()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.mount.playerMsg.notMountable")
                        .param("beast", BeastManager.nameOf(beast)));
                return;
            }
            // Compares the beast realm's ordinal with the species' mount realm index, so the order
            // of the realm enum decides this gate.
            if (beast.getRealm().ordinal() < species.getMountRealm()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.mount.playerMsg.realmTooLow")
                        .param("beast", BeastManager.nameOf(beast))
                        .param("realm", Text.of(CultivationRealm.get(species.getMountRealm()).getTranslationKey())));
                return;
            }
            // A summoned companion passes this check and is swapped for the mount below.
            if (beast.isSummoned() && beast.isMountBody()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.mount.playerMsg.alreadyOut")
                        .param("beast", BeastManager.nameOf(beast)));
                return;
            }
            // Fired before putAway, so a cancelled mount leaves the companion where it is.
            if (!BeastEvents.firePreBeastSummon(new BeastEvents.PreBeastSummonEvent(ref, playerRef, species))) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
                return;
            }
            putAway(store, ref, playerRef, beast);
            // A refused spawn is reported after the companion has already been put away.
            Ref<EntityStore> mountRef = spawnMount(store, ref, species);
            if (mountRef == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
                return;
            }
            // The mount takes the same beast ref slot as the companion, told apart by the
            // mount-body flag.
            beast.setBeastRef(mountRef);
            beast.setMountBody(true);
            // The same hostility exemption the summoned companion gets.
            BeastManager.exemptOwnerFromHostility(store, mountRef, ref);
            playerRef.sendMessage(Text.of("server.cultivation.beast.mount.playerMsg.summoned")
                    .param("beast", BeastManager.nameOf(beast)));
            // The flight hint needs both a flying species and the mount-flight config switch.
            if (species.isFlying() && cfg.isBeastMountFlyingEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.mount.playerMsg.canFly")
                        .param("beast", BeastManager.nameOf(beast)));
            }
        }

        /**
         * Spawns the rideable role at the owner and tags it with its owner, as a summoned
         * companion is. Null when the spawn is refused.
         */
        @Nullable
        private static Ref<EntityStore> spawnMount(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ownerRef,
                                                   @Nonnull BeastSpecies species) {
            TransformComponent transform = store.getComponent(ownerRef, TransformComponent.getComponentType());
            // Without the owner's transform there is no position to spawn at.
            if (transform == null) return null;
            // The mount spawns at the owner's position and facing. Both are copied into new
            // objects before they are passed in.
            Pair<Ref<EntityStore>, INonPlayerCharacter> result = NPCPlugin.get().spawnNPC(
                    store, species.getMountRoleId(), null,
                    new Vector3d(transform.getPosition()), new Rotation3f(transform.getRotation()));
            if (result == null) return null;
            Ref<EntityStore> mountRef = result.first();
            // A missing or already invalid ref is treated as a refused spawn.
            if (mountRef == null || !mountRef.isValid()) return null;
            store.ensureComponent(mountRef, EntityStore.REGISTRY.getNonSerializedComponentType());
            // The owner tag is a fresh component pointing at the owner's ref, put on the mount
            // before the ref is returned.
            BeastOwnerComponent owner = new BeastOwnerComponent();
            owner.setOwnerRef(ownerRef);
            store.putComponent(mountRef, BeastOwnerComponent.getComponentType(), owner);
            return mountRef;
        }
    }

    /* ── expedition ── */

    private static final class ExpeditionCmd extends AbstractPlayerCommand {
        private ExpeditionCmd() {
            super("expedition", "server.commands.cultivation.beast.expedition.desc");
            this.addAliases("exp");
            this.addSubCommand(new ExpeditionSendCmd());
            this.addSubCommand(new ExpeditionStatusCmd());
            this.addSubCommand(new ExpeditionClaimCmd());
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        /** Lists the expedition types: name, id to send with, and length. */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Checked first, so a disabled feature lists no types.
            if (!ExpeditionManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.disabled"));
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.typesHeader"));
            for (ExpeditionType type : ExpeditionManager.getAllTypes()) {
                // Hours use whole-number division, so a 90-minute expedition is listed as 1 hour
                // and anything under an hour as 0.
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.typeLine")
                        .param("type", Text.of(type.getTranslationKey()))
                        .param("id", type.getId())
                        .param("hours", String.valueOf(type.getDurationMillis() / 3_600_000L)));
            }
        }
    }

    private static final class ExpeditionSendCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> typeArg = this.withRequiredArg("type",
                "server.commands.cultivation.beast.expedition.arg.type.desc", ArgTypes.STRING);

        private ExpeditionSendCmd() {
            super("send", "server.commands.cultivation.beast.expedition.send.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // There is no requireBeast here: ExpeditionManager.send reports a missing beast, an
            // ineligible Familiar and an unknown type through its result.
            SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
            String requested = this.typeArg.get(ctx);
            // A beast in the middle of its evolution or of a breeding ritual cannot leave.
            CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
            BreedingRitualComponent ritual = store.getComponent(ref, BreedingRitualComponent.getComponentType());
            // A missing state or ritual component counts as not busy.
            if ((state != null && state.isBeastEvolutionAttempting()) || (ritual != null && ritual.isActive())) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.beastBusy"));
                return;
            }
            // Only SUCCESS changes anything in this command; the other results are replies.
            ExpeditionManager.SendResult result = ExpeditionManager.send(playerRef.getUuid(), beast, requested);
            switch (result) {
                case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.disabled"));
                // An expedition already running is described rather than named by a fixed key.
                case ALREADY_AWAY -> playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
                case NO_BEAST -> playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
                case FAMILIAR_INELIGIBLE ->
                        playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.familiarIneligible"));
                // The unknown type is echoed back exactly as typed.
                case UNKNOWN_TYPE -> playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.unknownType")
                        .param("type", requested));
                case SUCCESS -> {
                    // The beast leaves: whatever body was out goes with it.
                    putAway(store, ref, playerRef, beast);
                    // The type is looked up again for its name and length. If it is gone, the raw
                    // id and 0 hours are shown.
                    ExpeditionType type = ExpeditionManager.getType(requested);
                    playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.sent")
                            .param("beast", BeastManager.nameOf(beast))
                            .param("type", type == null ? Message.raw(requested) : Text.of(type.getTranslationKey()))
                            .param("hours", String.valueOf(type == null ? 0L : type.getDurationMillis() / 3_600_000L)));
                }
            }
        }
    }

    private static final class ExpeditionStatusCmd extends AbstractPlayerCommand {
        private ExpeditionStatusCmd() {
            super("status", "server.commands.cultivation.beast.expedition.status.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!ExpeditionManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.disabled"));
                return;
            }
            // The personal expedition record decides between the none-active reply and the full
            // description.
            if (ExpeditionManager.getPersonal(playerRef.getUuid()) == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.noneActive"));
                return;
            }
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
        }
    }

    private static final class ExpeditionClaimCmd extends AbstractPlayerCommand {
        private ExpeditionClaimCmd() {
            super("claim", "server.commands.cultivation.beast.expedition.claim.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        /**
         * One line per thing handed over this time, then whether the trip is settled or something
         * is still held back for a later claim.
         */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // claim hands over the rewards itself, given the store and ref; this command only
            // reports the outcome.
            ExpeditionManager.ClaimOutcome outcome = ExpeditionManager.claim(playerRef.getUuid(), store, ref, playerRef);
            switch (outcome.kind()) {
                case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.disabled"));
                case NO_EXPEDITION -> playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.noneActive"));
                case TYPE_GONE -> playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.typeGone"));
                // The remaining time splits into whole hours and leftover minutes, so 5,400,000 ms
                // shows as 1 hour 30 minutes.
                case NOT_READY -> playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.notReady")
                        .param("hours", String.valueOf(outcome.remainingMillis() / 3_600_000L))
                        .param("minutes", String.valueOf((outcome.remainingMillis() % 3_600_000L) / 60_000L)));
                case SUCCESS -> sendClaim(playerRef, outcome);
            }
        }

        private static void sendClaim(@Nonnull PlayerRef playerRef, @Nonnull ExpeditionManager.ClaimOutcome outcome) {
            // The item name is a translation key built from the reward id. With no reward item it
            // is an empty message.
            Message item = outcome.rewardItemId() == null ? Message.raw("")
                    : Text.of("server.items." + outcome.rewardItemId() + ".name");
            // Items delivered now and items held back each get their own line, and either line is
            // skipped at 0.
            if (outcome.itemsDelivered() > 0) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.claimItems")
                        .param("amount", String.valueOf(outcome.itemsDelivered()))
                        .param("item", item));
            }
            if (outcome.itemsHeldBack() > 0) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.claimItemsHeld")
                        .param("amount", String.valueOf(outcome.itemsHeldBack()))
                        .param("item", item));
            }
            // The manual has the same pair of delivered and held-back lines, driven by flags
            // rather than counts.
            if (outcome.manualDelivered()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.claimManual"));
            }
            if (outcome.manualHeldBack()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.claimManualHeld"));
            }
            // XP is mentioned only when this call granted it and the amount is above 0.
            if (outcome.xpGrantedThisCall() && outcome.xpAmount() > 0f) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.claimXp")
                        .param("xp", String.valueOf(Math.round(outcome.xpAmount()))));
            }
            // The closing line is always sent, saying whether the trip is settled or has something
            // left for a later claim.
            playerRef.sendMessage(Text.of(outcome.fullyComplete()
                    ? "server.cultivation.beast.expedition.playerMsg.claimComplete"
                    : "server.cultivation.beast.expedition.playerMsg.claimPending"));
        }
    }

    /* ── breed ── */

    private static final class BreedCmd extends AbstractPlayerCommand {
        private BreedCmd() {
            super("breed", "server.commands.cultivation.beast.breed.desc");
            this.addSubCommand(new BreedOfferCmd());
            this.addSubCommand(new BreedAcceptCmd());
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        /** Reports a running ritual's progress, or how to start one. */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Breeding is gated on BeastPenManager being enabled, here and in offer and accept.
            if (!BeastPenManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.disabled"));
                return;
            }
            BreedingRitualComponent ritual = store.getComponent(ref, BreedingRitualComponent.getComponentType());
            // A running ritual shows its progress, with both times cut to whole seconds.
            if (ritual != null && ritual.isActive()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.progress")
                        .param("seconds", String.valueOf((int) ritual.getProgressSeconds()))
                        .param("total", String.valueOf((int) ritual.getDurationSeconds())));
                return;
            }
            // The usage reply differs when the caller has no pen, since an offer needs one.
            playerRef.sendMessage(Text.of(BeastPenManager.getPen(playerRef.getUuid()) == null
                    ? "server.cultivation.beast.breed.playerMsg.usageNoPen"
                    : "server.cultivation.beast.breed.playerMsg.usage"));
        }
    }

    /**
     * Why a player's beast cannot take part in breeding right now, as a message key with the
     * beast's name, or null when it can: it must be a summoned companion (not a mount body), never
     * a Familiar, and not away.
     */
    @Nullable
    private static String breedBlockReason(@Nonnull SpiritBeastComponent beast, @Nonnull PlayerRef owner) {
        // The checks run in this order and return the first reason. A bound beast whose species is
        // gone counts as having no beast.
        if (!beast.hasBeast()) return "server.cultivation.beast.breed.playerMsg.noBeast";
        BeastSpecies species = BeastManager.getSpecies(beast);
        if (species == null) return "server.cultivation.beast.breed.playerMsg.noBeast";
        String familiarBlock = BeastManager.getBreedBlockReasonForFamiliar(species);
        if (familiarBlock != null) return familiarBlock;
        if (ExpeditionManager.isAway(owner.getUuid())) return "server.cultivation.beast.breed.playerMsg.away";
        // Being dismissed and having a mount body out share one key.
        if (!beast.isSummoned() || beast.isMountBody()) return "server.cultivation.beast.breed.playerMsg.notSummoned";
        return null;
    }

    private static final class BreedOfferCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg = this.withRequiredArg("player",
                "server.commands.cultivation.beast.breed.arg.player.desc", ArgTypes.PLAYER_REF);

        private BreedOfferCmd() {
            super("offer", "server.commands.cultivation.beast.breed.offer.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!BeastPenManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.disabled"));
                return;
            }
            PlayerRef target = this.playerArg.get(ctx);
            // The argument may resolve to null or to a player who has gone; both get the offline
            // reply.
            if (target == null || !target.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.targetOffline"));
                return;
            }
            // Players are compared by UUID, so offering to yourself is refused.
            if (target.getUuid().equals(playerRef.getUuid())) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.self"));
                return;
            }
            // Only the offerer's own beast and pen are checked now. The partner's beast is checked
            // when the offer is accepted, in tryStart.
            SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
            String block = breedBlockReason(beast, playerRef);
            if (block != null) {
                playerRef.sendMessage(Text.of(block));
                return;
            }
            if (BeastPenManager.getPen(playerRef.getUuid()) == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.noPen"));
                return;
            }
            // The offer is keyed by offerer, then target UUID, and accept looks it up in that same
            // order.
            BeastBreedingSystem.offer(playerRef.getUuid(), target.getUuid());
            // The expiry is cast to whole seconds and shared by both messages.
            String seconds = String.valueOf((int) Cultivation.getBreedingConfig().get().getBreedingOfferExpirySeconds());
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.offerSent")
                    .param("player", target.getUsername())
                    .param("seconds", seconds));
            // The target is told who offered and whose beast, so they can accept by the offerer's
            // name.
            target.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.offerReceived")
                    .param("player", playerRef.getUsername())
                    .param("beast", BeastManager.nameOf(beast))
                    .param("seconds", seconds));
        }
    }

    private static final class BreedAcceptCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg = this.withRequiredArg("player",
                "server.commands.cultivation.beast.breed.arg.player.desc", ArgTypes.PLAYER_REF);

        private BreedAcceptCmd() {
            super("accept", "server.commands.cultivation.beast.breed.accept.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        /**
         * Accepting takes the offer whether or not the ritual can begin; a refused start names
         * what is missing and the offerer offers again once it is put right.
         */
        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!BeastPenManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.disabled"));
                return;
            }
            PlayerRef offerer = this.playerArg.get(ctx);
            // The accepting player names the offerer; a missing or departed offerer gets the
            // offline reply.
            if (offerer == null || !offerer.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.targetOffline"));
                return;
            }
            // The offer is taken before any other check, so a start refused below leaves no offer
            // to accept again.
            if (!BeastBreedingSystem.takeOffer(offerer.getUuid(), playerRef.getUuid())) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.noOffer")
                        .param("player", offerer.getUsername()));
                return;
            }
            Ref<EntityStore> offererRef = offerer.getReference();
            // Both must stand in the same world: the ritual runs on one world's tick.
            if (offererRef == null || !offererRef.isValid() || offererRef.getStore() != store) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.otherWorld")
                        .param("player", offerer.getUsername()));
                return;
            }
            // On a refusal both players get the same key, each with the other's name. On success,
            // tryStart sends the start messages itself.
            String start = tryStart(store, offererRef, offerer, ref, playerRef);
            if (start != null) {
                playerRef.sendMessage(Text.of(start).param("player", offerer.getUsername()));
                offerer.sendMessage(Text.of(start).param("player", playerRef.getUsername()));
            }
        }

        /**
         * Starts the ritual on the offerer, or returns the key of the first reason it cannot.
         */
        @Nullable
        private static String tryStart(@Nonnull Store<EntityStore> store,
                                       @Nonnull Ref<EntityStore> offererRef, @Nonnull PlayerRef offerer,
                                       @Nonnull Ref<EntityStore> partnerRef, @Nonnull PlayerRef partner) {
            // Both beasts are checked, the offerer's first, and the key of the first failing check
            // is returned.
            BreedingConfig cfg = Cultivation.getBreedingConfig().get();
            SpiritBeastComponent beastA = BeastManager.getOrCreate(store, offererRef);
            SpiritBeastComponent beastB = BeastManager.getOrCreate(store, partnerRef);
            String blockA = breedBlockReason(beastA, offerer);
            if (blockA != null) return blockA;
            String blockB = breedBlockReason(beastB, partner);
            if (blockB != null) return blockB;

            // The ritual runs at the offerer's pen; the partner needs no pen of their own.
            BeastPensData.Pen pen = BeastPenManager.getPen(offerer.getUuid());
            if (pen == null) return "server.cultivation.beast.breed.playerMsg.noPen";
            // An unknown world gives an empty name for the pen check.
            String worldName = store.getExternalData().getWorld() == null ? "" : store.getExternalData().getWorld().getName();
            float radius = cfg.getBreedingPenRadiusBlocks();
            // Both beasts' bodies must stand within the configured radius of the offerer's pen.
            if (!inPen(store, beastA, pen, worldName, radius) || !inPen(store, beastB, pen, worldName, radius)) {
                return "server.cultivation.beast.breed.playerMsg.notInPen";
            }

            CultivationComponent cultivation = store.getComponent(offererRef, CultivationComponent.getComponentType());
            // Only the offerer's Qi is checked against the start minimum; a missing cultivation
            // component is refused the same way.
            if (cultivation == null || cultivation.getQi() < cfg.getBreedingMinimumQiToStart()) {
                return "server.cultivation.beast.breed.playerMsg.offererLowQi";
            }
            BreedingRitualComponent ritual = store.getComponent(offererRef, BreedingRitualComponent.getComponentType());
            // One ritual at a time per offerer.
            if (ritual != null && ritual.isActive()) return "server.cultivation.beast.breed.playerMsg.offererBusy";
            // The ritual component is created on first use and reused on later rituals.
            if (ritual == null) {
                ritual = new BreedingRitualComponent();
                store.putComponent(offererRef, BreedingRitualComponent.getComponentType(), ritual);
            }
            // The ritual records the partner, the pen's world and position, both species and
            // levels, and the configured duration and Qi drain per second. It is started on the
            // offerer only.
            ritual.start(partner.getUuid(), pen.getWorld(), pen.getX(), pen.getY(), pen.getZ(),
                    beastA.getSpeciesRoleId(), beastA.getGlobalLevel(),
                    beastB.getSpeciesRoleId(), beastB.getGlobalLevel(),
                    cfg.getBreedingRitualDurationSeconds(), cfg.getBreedingQiDrainPerSecond());
            // Both players get the same start message, each naming the other, with the duration
            // cut to whole seconds.
            String seconds = String.valueOf((int) cfg.getBreedingRitualDurationSeconds());
            offerer.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.started")
                    .param("player", partner.getUsername())
                    .param("seconds", seconds));
            partner.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.started")
                    .param("player", offerer.getUsername())
                    .param("seconds", seconds));
            return null;
        }

        private static boolean inPen(@Nonnull Store<EntityStore> store, @Nonnull SpiritBeastComponent beast,
                                     @Nonnull BeastPensData.Pen pen, @Nonnull String worldName, float radius) {
            // A beast with no body ref or no transform never counts as in the pen.
            Ref<EntityStore> body = beast.getBeastRef();
            TransformComponent transform = body == null ? null : store.getComponent(body, TransformComponent.getComponentType());
            if (transform == null) return false;
            Vector3d pos = transform.getPosition();
            // The pen compares the world name and the body's position against the given radius.
            return pen.contains(worldName, pos.x, pos.y, pos.z, radius);
        }
    }
}
