/*
 * Admin command tree for the Reclusive Cultivator balance preset. The root prints one status line
 * from ReclusiveManager.isEnabled(). The reclusive subcommand adds the four multipliers read from
 * the ReclusiveConfig held by Cultivation. Its on and off children call
 * ReclusiveManager.setEnabled only when the requested state differs from the current one. onOff
 * and format are shared helpers that turn a boolean into a localised on/off message and a float
 * into a short multiplier string.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.ReclusiveConfig;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation preset (admin) shows the server-wide balance presets and switches them. The one
 * built-in preset is the Reclusive Cultivator: "preset reclusive" shows its multipliers and state,
 * "preset reclusive on|off" switches it and saves the config. Works from the console too.
 */
public class PresetCmd extends AbstractCommand {

    public PresetCmd() {
        super("preset", "server.commands.cultivation.preset.desc");
        addAliases("presets");
        // Registering ReclusiveCmd here is what makes "preset reclusive" and its on/off children
        // reachable; the root itself takes no arguments.
        addSubCommand(new ReclusiveCmd());
        requirePermission("cultivation.admin");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        context.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.header").bold(true).color("#F6D77B"));
        // A single entry for the one preset; the state is read live on each call, so it reflects
        // any switch made since.
        context.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.entry")
                .param("preset", "reclusive")
                .param("name", Text.of("server.commands.cultivation.preset.reclusive.name"))
                .param("state", onOff(ReclusiveManager.isEnabled()))
                .color("#E4D6B0"));
        return CompletableFuture.completedFuture(null);
    }

    /** "preset reclusive": its state and multipliers; "on" / "off" switch it. */
    private static final class ReclusiveCmd extends AbstractCommand {
        private ReclusiveCmd() {
            super("reclusive", "server.commands.cultivation.preset.reclusive.desc");
            // Both switches share one class and differ only in the boolean passed here; the name
            // also builds their description key.
            addSubCommand(new SwitchCmd("on", true));
            addSubCommand(new SwitchCmd("off", false));
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // The config is fetched on each call rather than cached, so the values shown follow
            // whatever config object Cultivation holds now.
            ReclusiveConfig config = Cultivation.getReclusiveConfig().get();
            context.sendMessage(Text.of("server.commands.cultivation.preset.reclusive.playerMsg.status")
                    .param("state", onOff(ReclusiveManager.isEnabled()))
                    .bold(true).color("#F6D77B"));
            context.sendMessage(Text.of("server.commands.cultivation.preset.reclusive.playerMsg.multipliers")
                    .param("veinDrain", format(config.getVeinDrainMultiplier()))
                    .param("enlightenment", format(config.getTechniqueEnlightenmentChanceMultiplier()))
                    .param("tribulationDamage", format(config.getTribulationDamageMultiplier()))
                    .param("tribulationInterval", format(config.getTribulationIntervalMultiplier()))
                    .color("#E4D6B0"));
            return CompletableFuture.completedFuture(null);
        }
    }

    private static final class SwitchCmd extends AbstractCommand {
        /**
         * The state this subcommand sets: true for "on", false for "off".
         */
        private final boolean enabled;

        private SwitchCmd(@Nonnull String name, boolean enabled) {
            super(name, "server.commands.cultivation.preset.reclusive." + name + ".desc");
            this.enabled = enabled;
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // Asking for the state already in force reports it unchanged and returns before
            // setEnabled and the log line, so a repeated switch causes no write and no log entry.
            if (ReclusiveManager.isEnabled() == enabled) {
                context.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.unchanged")
                        .param("name", Text.of("server.commands.cultivation.preset.reclusive.name"))
                        .param("state", onOff(enabled)));
                return CompletableFuture.completedFuture(null);
            }
            ReclusiveManager.setEnabled(enabled);
            Cultivation.LOGGER.atInfo().log("Reclusive Cultivator preset switched %s by command.", enabled ? "on" : "off");
            context.sendMessage(Text.of("server.commands.cultivation.preset.playerMsg.switched")
                    .param("name", Text.of("server.commands.cultivation.preset.reclusive.name"))
                    .param("state", onOff(enabled)));
            return CompletableFuture.completedFuture(null);
        }
    }

    @Nonnull
    private static Message onOff(boolean on) {
        return Text.of(on ? "server.commands.cultivation.playerMsg.on" : "server.commands.cultivation.playerMsg.off");
    }

    /** A multiplier as "x1.5". */
    @Nonnull
    private static String format(float multiplier) {
        // %.2f with Locale.ROOT always gives a dot and two decimals, so the regex passes strip
        // trailing zeros and then a bare dot. For example, 1.5f gives "1.50", then "1.5", then
        // "x1.5"; 2f gives "2.00", then "2.", then "x2"; 0.25f stays "x0.25". Values are rounded
        // to two places before stripping.
        return "x" + String.format(Locale.ROOT, "%.2f", multiplier).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
