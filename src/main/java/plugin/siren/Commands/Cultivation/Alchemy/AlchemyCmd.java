/*
 * Handles the alchemy player command. With no subcommand it reports the player's alchemy mastery,
 * their personal cauldron's location and any active refining progress. The refine subcommand
 * starts a pill-refining ritual and cancel stops one. The ritual lives on the player's entity as
 * an AlchemyRitualComponent: refine creates it on demand and fills it through start(), and cancel
 * clears it after tearing down its tending state and hiding the cauldron panel of the cultivation
 * HUD. Starting runs a fixed chain of checks, then a cancellable pre-start event, then herb
 * consumption, the ritual start and a start event.
 */
package plugin.siren.Commands.Cultivation.Alchemy;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.AlchemyEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AlchemyMasteryComponent;
import plugin.siren.ECS.Components.AlchemyRitualComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.Alchemy.AlchemyManager;
import plugin.siren.Utils.Alchemy.AlchemyMasteryManager;
import plugin.siren.Utils.Alchemy.AlchemyTendInput;
import plugin.siren.Utils.Alchemy.Cauldron;
import plugin.siren.Utils.Alchemy.CauldronManager;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationHud;

public class AlchemyCmd extends AbstractPlayerCommand {

    /**
     * Registers the pill and cauldron aliases and attaches the refine and cancel subcommands; the
     * root command and each subcommand require the cultivation permission separately.
     */
    public AlchemyCmd() {
        super("alchemy", "server.commands.cultivation.alchemy.desc");
        this.addAliases("pill");
        this.addAliases("cauldron");
        this.addSubCommand(new RefineCmd());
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
        // The bare command only prints the status report.
        sendStatus(store, ref, playerRef);
    }

    /**
     * Sends up to three messages once alchemy is enabled: always the mastery line, then either the
     * cauldron's rounded coordinates or a no-cauldron notice, then ritual progress only if a
     * ritual is active.
     */
    private static void sendStatus(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
        if (!AlchemyManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.disabled"));
            return;
        }
        // The component is used without a null check; the level and XP shown come straight from
        // it.
        AlchemyMasteryComponent mastery = AlchemyMasteryManager.getOrCreate(store, ref);
        // The XP needed for the next level is computed before the max-level test but only
        // displayed below max level; at max level the message shows "-" instead.
        float required = AlchemyMasteryManager.getXpRequiredForNext(mastery.getLevel());
        // XP and required XP are cast to int, so fractions are truncated, e.g. 12.9 XP shows as
        // 12.
        playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.masteryStatus")
            .param("level", String.valueOf(mastery.getLevel()))
            .param("xp", String.valueOf((int) mastery.getXp()))
            .param("required", mastery.isMaxLevel() ? "-" : String.valueOf((int) required)));

        // The cauldron is looked up by the player's UUID, not by position, so this part of the
        // report works from anywhere; its coordinates are rounded for display, e.g. 10.5 becomes
        // 11.
        Cauldron cauldron = CauldronManager.getPersonal(playerRef.getUuid());
        if (cauldron == null) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.noCauldron"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.cauldronStatus")
                .param("world", cauldron.getWorld())
                .param("x", String.valueOf(Math.round(cauldron.getX())))
                .param("y", String.valueOf(Math.round(cauldron.getY())))
                .param("z", String.valueOf(Math.round(cauldron.getZ()))));
        }

        AlchemyRitualComponent ritual = store.getComponent(ref, AlchemyRitualComponent.getComponentType());
        if (ritual != null && ritual.isActive()) {
            // Progress is progress seconds over target seconds, capped at 1 and scaled to a
            // rounded percent: 30 of 60 seconds gives 50, and 75 of 60 gives 100. A target of zero
            // or below yields 0 instead of dividing by it.
            int percent = ritual.getTargetDurationSeconds() <= 0f ? 0
                : Math.round(Math.min(1f, ritual.getProgressSeconds() / ritual.getTargetDurationSeconds()) * 100f);
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.ritualStatus")
                .param("percent", String.valueOf(percent)));
        }
    }

    /* ── refine <effect> ── */

    private static final class RefineCmd extends AbstractPlayerCommand {
        /**
         * Free-form string; start() lowercases and trims it before resolving it to a pill item, so
         * letter case and surrounding spaces do not matter.
         */
        private final RequiredArg<String> effectArg = this.withRequiredArg("effect",
            "server.commands.cultivation.alchemy.refine.arg.effect.desc", ArgTypes.STRING);

        private RefineCmd() {
            super("refine", "server.commands.cultivation.alchemy.refine.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Delegates to the shared start routine, which owns every check and every message.
            start(store, ref, playerRef, world, this.effectArg.get(commandContext));
        }
    }

    /* ── cancel ── */

    private static final class CancelCmd extends AbstractPlayerCommand {
        private CancelCmd() {
            super("cancel", "server.commands.cultivation.alchemy.cancel.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // Cancelling needs an active ritual; a missing component and an inactive one get the
            // same not-refining reply.
            AlchemyRitualComponent ritual = store.getComponent(ref, AlchemyRitualComponent.getComponentType());
            if (ritual == null || !ritual.isActive()) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.notRefining"));
                return;
            }
            // Teardown runs while the ritual still holds its tending state: the player's tend
            // window is unpublished and the tending object reset before clear() wipes the ritual,
            // and the HUD cauldron panel is hidden last.
            AlchemyTendInput.unpublishWindow(playerRef.getUuid());
            AlchemyTendInput.resetTending(ritual.getTending());
            ritual.clear();
            hideCauldronIfShown(store, ref);
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.cancelled"));
        }

        /**
         * Only settings that exist and have the HUD switched off skip the hide; a missing settings
         * component still goes on to look for the HUD.
         */
        private static void hideCauldronIfShown(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
            CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            if (settings != null && !settings.isHudEnabled()) {
                return; // HUD was never on; nothing to hide.
            }
            Player p = store.getComponent(ref, Player.getComponentType());
            if (p == null) {
                return;
            }
            CustomUIHud hud = p.getHudManager().getCustomHud("plugin.siren:cultivation_hud");
            // The hide happens only when the HUD registered under the cultivation HUD id is a
            // CultivationHud; a missing HUD makes instanceof false, so null needs no separate
            // check.
            if (hud instanceof CultivationHud ch) {
                ch.hideCauldron();
            }
        }
    }

    /* ── shared start ── */

    private static void start(@Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef,
                              @Nonnull World world,
                              String effectName) {
        // Checks run in a fixed order, and each failure sends one message and returns, except a
        // missing cultivation or transform component, which returns silently.
        if (!AlchemyManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.disabled"));
            return;
        }
        // Normalises the effect name: null becomes empty, and any value is lowercased with the
        // root locale and trimmed, e.g. " Healing " becomes "healing". The ritual and both events
        // receive this normalised name.
        String effect = effectName == null ? "" : effectName.toLowerCase(Locale.ROOT).trim();
        // A null item id means the effect has no pill, and the command stops before touching the
        // cauldron or any components.
        String itemId = AlchemyManager.pillItemIdForEffect(effect);
        if (itemId == null) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.unknownEffect"));
            return;
        }
        // The player's personal cauldron is required; its stored position, not the player's,
        // becomes the ritual's location.
        Cauldron cauldron = CauldronManager.getPersonal(playerRef.getUuid());
        if (cauldron == null) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.noCauldron"));
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        AlchemyRitualComponent ritual = store.getComponent(ref, AlchemyRitualComponent.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (cultivation == null || transform == null) {
            return;
        }
        // A first-time refiner gets a fresh ritual component attached here, before the active,
        // distance and qi checks, so it stays attached even if a later check fails.
        if (ritual == null) {
            ritual = new AlchemyRitualComponent();
            store.putComponent(ref, AlchemyRitualComponent.getComponentType(), ritual);
        }
        // Only one ritual at a time: an active one blocks a new start and is left unchanged.
        if (ritual.isActive()) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.alreadyRefining"));
            return;
        }
        // The same config object supplies the radius, qi minimum, duration, herb count and drain
        // rate used below.
        AlchemyConfig config = Cultivation.getAlchemyConfig().get();

        // Must stand next to the cauldron to refine.
        Vector3d pos = transform.getPosition();
        if (!cauldron.isWithin(world.getName(), pos.x, pos.y, pos.z, config.getCauldronInteractionRadiusBlocks())) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.notNearCauldron"));
            return;
        }
        // Qi is only compared against the minimum here, not deducted, and having exactly the
        // minimum is enough; the per-second drain goes to the ritual below. The cost shown is the
        // minimum truncated to int.
        if (cultivation.getQi() < config.getRefineMinimumQiToStart()) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.notEnoughQi")
                .param("cost", String.valueOf((int) config.getRefineMinimumQiToStart())));
            return;
        }

        // The pre-start event carries the configured duration, which listeners may change. A false
        // return from firePreRefineStart aborts without a message of its own, and because this
        // comes before herb consumption, a cancelled start costs no herbs.
        AlchemyEvents.PreRefineStartEvent preEvent = new AlchemyEvents.PreRefineStartEvent(
            ref, playerRef, effect, config.getRefineDurationSeconds());
        if (!AlchemyEvents.firePreRefineStart(preEvent)) {
            return;
        }
        // A duration from a listener is sanitised: NaN or infinity falls back to the configured
        // duration, and negatives clamp to 0. For example, -5 becomes 0, while 42.5 stays 42.5.
        float rawDurationSeconds = preEvent.durationSeconds();
        float durationSeconds = Float.isFinite(rawDurationSeconds)
            ? Math.max(0f, rawDurationSeconds) : config.getRefineDurationSeconds();

        // Herbs are taken after every other check that can fail, so a start rejected by those
        // checks never spends them. A null result is treated as too few herbs and reported with
        // the configured requirement.
        AlchemyManager.HerbConsumeResult herbs = AlchemyManager.consumeHerbs(
            store, ref, config.getHerbsRequiredPerRefine(), effect);
        if (herbs == null) {
            playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.notEnoughHerbs")
                .param("required", String.valueOf(config.getHerbsRequiredPerRefine())));
            return;
        }
        // The ritual is anchored at the cauldron's world and coordinates and records the effect,
        // the herbs' average quality and count, the sanitised duration and the configured qi drain
        // per second.
        ritual.start(cauldron.getWorld(), cauldron.getX(), cauldron.getY(), cauldron.getZ(),
            effect, herbs.getQualityAvg(), herbs.getCount(),
            durationSeconds, config.getRefineQiDrainPerSecond());

        // Tending is seeded after start() from the player's mastery ladder fraction, so it is set
        // up on the ritual just started.
        float masteryFraction = AlchemyMasteryManager.getLadderFraction(store, ref);
        AlchemyTendInput.initializeTending(ritual.getTending(), masteryFraction);

        // The start event reports the qi drain rate, not the duration.
        AlchemyEvents.fireRefineStart(new AlchemyEvents.RefineStartEvent(
            ref, playerRef, effect, config.getRefineQiDrainPerSecond()));

        // The duration shown is truncated to whole seconds, e.g. 12.7 shows as 12.
        playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.refineBegins")
            .param("seconds", String.valueOf((int) durationSeconds)));
    }
}
