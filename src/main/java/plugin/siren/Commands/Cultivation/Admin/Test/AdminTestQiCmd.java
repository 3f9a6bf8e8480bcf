/*
 * Admin test command that sets a player's qi to a given non-negative finite number and redraws
 * their HUD. It supplies its player argument through playerArg() and does its work in run, both
 * overrides of AdminTestCommand. run stops early unless requireTestActive passes, then validates
 * the number, writes it to the CultivationComponent and messages both the target and the caller.
 */
package plugin.siren.Commands.Cultivation.Admin.Test;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;

/**
 * {@code qi <n> <player>} — sets cultivation qi to {@code <n>} and redraws the HUD.
 * Only runs while a test is active (see {@link AdminTestCommand}).
 */
public class AdminTestQiCmd extends AdminTestCommand {

    private final RequiredArg<Float> qiArg = withRequiredArg(
            "qi", "server.commands.cultivation.profile.arg.qi.desc", ArgTypes.FLOAT);
    private final RequiredArg<PlayerRef> playerArg = withRequiredArg(
            "player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

    public AdminTestQiCmd() {
        super("qi", "server.commands.cultivation.admin.test.qi.desc");
    }

    @Override
    protected RequiredArg<PlayerRef> playerArg() {
        return playerArg;
    }

    @Override
    protected void run(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                       @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef target) {
        // The command does nothing unless a test is active; requireTestActive decides whether to
        // continue.
        if (!requireTestActive(context, store, ref, target)) return;

        float amount = qiArg.get(context);
        // Float.isFinite rejects NaN and both infinities, and negatives are refused, while zero is
        // allowed. For example, -5 is echoed back as "-5.0" with the badNumber message.
        if (!Float.isFinite(amount) || amount < 0) {
            context.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.badNumber")
                    .param("value", Message.raw(String.valueOf(amount))));
            return;
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            // A missing component is reported with the NOT_READY result text.
            sendError(context, ProfileManager.Result.NOT_READY);
            return;
        }

        cultivation.setQi(amount);
        // The HUD is redrawn after the write so that it shows the new value.
        CultivationManager.refreshHud(store, ref, cultivation);

        // Both messages show the rounded value, so 12.6 is reported as "13" while 12.6 is what
        // gets stored.
        target.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testQiSet")
                .param("qi", String.valueOf(Math.round(amount))));
        context.sendMessage(Text.of("server.commands.cultivation.admin.test.playerMsg.qiConfirm")
                .param("player", target.getUsername())
                .param("qi", String.valueOf(Math.round(amount))));
    }
}
