package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.API.ItemEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Text;

/**
 * {@code /refine [start <element>]} — refines the held weapon toward a {@link DaoElement}.
 *
 * <p>With no subcommand it reports the held weapon's current element and tier, and the cost, chance,
 * duration and risk of refining a tier higher. {@code /refine start <element>} pays the qi cost and
 * begins the refinement ritual, holding the player in meditation while it runs. The ritual is refused
 * while a refinement, breakthrough, advancement or reincarnation is already being attempted.
 */
public class RefineCmd extends AbstractPlayerCommand {

    public RefineCmd() {
        super("refine", "server.commands.cultivation.refine.desc");
        addAliases("temper");
        addSubCommand(new StartCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // The config is fetched on every run, so a change to the enabled flag applies from the
        // next /refine.
        RefinementConfig cfg = Cultivation.getRefinementConfig().get();
        if (!cfg.isRefinementEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.disabled"));
            return;
        }
        // The status report needs only the held weapon, so no cultivation components are looked up
        // here.
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (null == held) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.noWeapon"));
            return;
        }
        sendStatus(playerRef, held, cfg);
    }

    /** {@code /refine start <element>} — begin refining toward {@code element}. */
    private static final class StartCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> elementArg = withRequiredArg("element",
                "server.commands.cultivation.refine.arg.element.desc", ArgTypes.STRING);

        private StartCmd() {
            super("start", "server.commands.cultivation.refine.start.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            start(store, ref, playerRef, elementArg.get(context));
        }
    }

    /** Begin a refinement toward the named element, deducting its qi cost and starting the ritual —
     *  or report whatever gates it (disabled, no weapon, bad element, realm too low, a busy attempt,
     *  max tier, a vetoed event or too little qi). */
    private static void start(@Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef,
                              String elementName) {
        // StartCmd calls this method directly rather than going through the parent's execute, so
        // the enabled gate has to be repeated here.
        RefinementConfig cfg = Cultivation.getRefinementConfig().get();
        if (!cfg.isRefinementEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.disabled"));
            return;
        }
        CultivationComponent component = store.getComponent(ref, CultivationComponent.getComponentType());
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // Both components are required, because qi comes from one and ritual flags and the anchor
        // live on the other.
        if (null == component || null == state) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.noComponent"));
            return;
        }
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (null == held) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.noWeapon"));
            return;
        }
        // The gates run in a fixed order, and the first failing gate decides the only message the
        // player gets.
        DaoElement element = DaoElement.fromName(elementName);
        if (null == element) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.unknownElement"));
            return;
        }
        if (!RefinementManager.isUnlocked(component)) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.realmTooLow"));
            return;
        }
        // Refinement conflicts with any other ritual of this entity (breakthrough, advancement,
        // reincarnation) and with itself.
        ReincarnationComponent reincarnation = store.getComponent(ref, ReincarnationComponent.getComponentType());
        if (state.isRefinementAttempting() || state.isBreakthroughAttempting() || state.isAdvancementAttempting()
                || (null != reincarnation && reincarnation.isAttempting())) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.alreadyRitualing"));
            return;
        }
        // This gate must stay ahead of the pre-event and the qi charge, so a weapon already at the
        // cap costs nothing and fires no event.
        int targetTier = RefinementManager.getTargetTier(held.stack(), element);
        if (targetTier > cfg.getRefinementMaxTier()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.maxTier")
                    .param("tier", RefinementManager.getTierNumeral(cfg.getRefinementMaxTier())));
            return;
        }
        // The pre-event may veto the start or adjust the qi cost before it is charged.
        float preCost = RefinementManager.getQiCost(targetTier);
        ItemEvents.PreRefinementStartEvent pre =
                new ItemEvents.PreRefinementStartEvent(ref, playerRef, element, targetTier, preCost);
        if (!ItemEvents.firePreRefinementStart(pre)) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.actionBlocked"));
            return;
        }
        // Listeners may rewrite the cost, and the clamp stops a negative cost from adding qi when
        // it is subtracted.
        float qiCost = Math.max(0f, pre.qiCost());
        if (component.getQi() < qiCost) {
            // The cost is truncated for display only; a cost of 12.7 shows as 12 while the
            // comparison still uses 12.7.
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.notEnoughQi")
                    .param("cost", String.valueOf((int) qiCost)));
            return;
        }
        // Qi is charged only after every gate has passed, and the HUD is refreshed so it shows the
        // new total at once.
        component.setQi(component.getQi() - qiCost);
        CultivationManager.refreshHud(store, ref, component);
        // Hold the player in a meditation pose, anchored where they stand, for the ritual.
        if (!state.isMeditating()) {
            state.setMeditating(true);
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (null != transform) {
                Vector3d pos = transform.getPosition();
                state.setAnchor(pos.x, pos.y, pos.z);
            }
            CultivationManager.setMeditationAnimation(store, ref, true);
        }
        // The enum's own name is stored, not the text the player typed.
        state.startRefinement(element.name(), targetTier);
        // The chance is rounded to a whole percent, so 0.375 shows as 38. The duration is
        // truncated, so 7.9 seconds shows as 7.
        playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.begins")
                .param("element", Text.of(element.getTranslationKey()))
                .param("tier", RefinementManager.getTierNumeral(targetTier))
                .param("chance", String.valueOf(Math.round(RefinementManager.getSuccessChance(targetTier) * 100f)))
                .param("seconds", String.valueOf((int) RefinementManager.getDurationSeconds(targetTier))));
        // Both events fire after the refinement has been recorded on the state, so listeners see
        // the attempt as already running.
        CultivationEvents.fireRitualStart(
                new CultivationEvents.RitualStartEvent(ref, playerRef, CultivationEvents.RitualType.REFINEMENT));
        // The event carries the clamped cost that was actually charged, not the cost from before
        // the pre-event.
        ItemEvents.fireRefinementStart(new ItemEvents.RefinementStartEvent(ref, playerRef, element, targetTier, qiCost));
    }

    /** Chat the held weapon's current refinement (or that it is unrefined) and the cost of the next
     *  step up. Shown when {@code /refine} is run with no element to start. */
    private static void sendStatus(PlayerRef playerRef, LifeBoundManager.HeldItemLocation held, RefinementConfig cfg) {
        DaoElement current = RefinementManager.getElement(held.stack());
        int tier = RefinementManager.getTier(held.stack());
        if (current == null) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.statusUnrefined"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.status")
                    .param("element", Text.of(current.getTranslationKey()))
                    .param("tier", RefinementManager.getTierNumeral(tier))
                    .param("percent", String.valueOf(Math.round(RefinementManager.getDamageBonusPercent(tier)))));
        }
        // The preview assumes the next step is the current tier plus one, whatever the element.
        // Start instead asks getTargetTier with the chosen element.
        int nextTier = tier + 1;
        if (nextTier > cfg.getRefinementMaxTier()) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.maxTier")
                    .param("tier", RefinementManager.getTierNumeral(cfg.getRefinementMaxTier())));
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.statusNext")
                .param("tier", RefinementManager.getTierNumeral(nextTier))
                .param("cost", String.valueOf((int) RefinementManager.getQiCost(nextTier)))
                .param("chance", String.valueOf(Math.round(RefinementManager.getSuccessChance(nextTier) * 100f)))
                .param("seconds", String.valueOf((int) RefinementManager.getDurationSeconds(nextTier))));
        // The risk line appears only when failing at the next tier would demote the weapon.
        if (RefinementManager.demotesOnFailure(nextTier)) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.statusRisk"));
        }
    }
}
