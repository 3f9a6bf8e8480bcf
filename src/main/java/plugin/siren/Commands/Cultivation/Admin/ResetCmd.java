/*
 * Resets a player's cultivation to realm BODY_REFINEMENT, stage EARLY with zero qi, and zeroes the
 * purity, difficulty, location, tribulation, timing and sacrifice percentages. The bare command
 * and its player subcommand both hand the same apply method to AdminTarget, differing only in
 * which player is targeted. apply changes the CultivationComponent in place, then re-applies realm
 * stats, then abandons any breakthrough ritual, and finally notifies the target and, when someone
 * else was targeted, the caller.
 */
package plugin.siren.Commands.Cultivation.Admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * {@code reset} — returns the caller (or, via the {@code player} subcommand, another
 * player) to the early-Body-Refinement baseline: realm {@link CultivationRealm#BODY_REFINEMENT}
 * / {@link CultivationStage#EARLY}, {@code qi = 0}, every breakthrough/sacrifice modifier
 * cleared, and the realm stats re-applied.
 *
 * <p>Bare {@code reset} targets yourself, {@code reset player <player>} another player.</p>
 */
public class ResetCmd extends AbstractCommand {

    public ResetCmd() {
        super("reset", "server.commands.cultivation.admin.reset.desc");
        addSubCommand(new PlayerVariant());
        requirePermission("cultivation.admin");
    }

    /**
     * The bare form passes no player argument, so the caller is the target.
     */
    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        return AdminTarget.onSelf(context, ResetCmd::apply);
    }

    private static final class PlayerVariant extends AbstractCommand {
        private final RequiredArg<PlayerRef> playerArg = withRequiredArg(
                "player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        private PlayerVariant() {
            super("player", "server.commands.cultivation.admin.reset.player.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // The player argument is read here and handed to AdminTarget, which runs the same
            // apply as the bare form.
            return AdminTarget.onPlayer(context, playerArg.get(context), ResetCmd::apply);
        }
    }

    /**
     * Applies the reset: mutate the component, re-apply the realm stats, then abandon
     * any in-flight breakthrough ritual.
     */
    private static void apply(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef target, boolean targetingSelf) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // A player without a CultivationComponent is reported to the caller, and nothing is
        // changed for them.
        if (cultivation == null) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.noComponent")
                    .param("player", target.getUsername()));
            return;
        }

        // The realm, stage and qi are set first so that the stat update below sees the reset
        // values.
        cultivation.setRealm(CultivationRealm.BODY_REFINEMENT);
        cultivation.setStage(CultivationStage.EARLY);
        cultivation.setQi(0f);

        // Clear the Qi purity tracking and the breakthrough-carried penalty.
        CultivationManager.resetQiPurityTracking(cultivation);
        // The penalty is zeroed on its own after the purity tracking reset.
        cultivation.setBreakthroughImpurityPenaltyPercent(0f);
        // And the difficulty / location / sacrifice tracking.
        CultivationManager.resetDifficultyTracking(cultivation);
        cultivation.setDifficultyStrengthPercent(0f);
        cultivation.setLocationStrengthPercent(0f);
        cultivation.setTribulationPerformancePercent(0f);
        cultivation.setAuspiciousTimingPercent(0f);
        cultivation.setSacrificePenaltyPercent(0f);

        // This must come after every field above is reset, because it is handed the
        // already-changed component; running it earlier would apply stats from the old realm.
        CultivationManager.applyRealmStats(store, ref, cultivation);
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // The ritual state lives in a separate CultivationStateComponent and is fetched from the
        // store just before the ritual is abandoned.
        CultivationManager.abandonBreakthroughRitual(store, ref, state);

        // The target is always told. The caller gets a separate confirmation only when targeting
        // another player, so a self-reset produces one message.
        target.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.resetByAdmin"));
        if (!targetingSelf) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.resetConfirm")
                    .param("player", target.getUsername()));
        }
    }
}
