/*
 * Registers a player command tree that lets a player toggle and inspect a storm omen flag kept on
 * their CultivationSettingsComponent in the entity store. The root command only prints a usage
 * hint. Arm and disarm flip the flag in place and report a no-op when it already holds the
 * requested value. Status reads the flag together with the live meditation state. Arm and status
 * stop early when the breakthrough config turns the omen off, but disarm skips that check, so a
 * flag armed earlier can still be cleared afterwards.
 */
package plugin.siren.Commands.Cultivation.Tribulation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tribulation.TribulationOmen;

/**
 * Root tree for {@code tribulation <subcommand>}.
 *
 * <p>Carries the arm / disarm / status subcommands, which toggle and report the optional
 * {@link TribulationOmen#STORM} pre-tribulation weather omen.
 */
public class TribulationCmd extends AbstractCommand {

    /**
     * Each subcommand repeats the same permission and group setup in its own constructor instead
     * of leaving it to this root.
     */
    public TribulationCmd() {
        super("tribulation", "server.commands.cultivation.tribulation.desc");

        addSubCommand(new ArmCmd());
        addSubCommand(new DisarmCmd());
        addSubCommand(new StatusCmd());

        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // Console-safe: just a usage hint.
        if (context.isPlayer()) {
            // The null and validity checks mean nothing is sent when the sender cannot be resolved
            // to a live player.
            PlayerRef self = context.senderAs(PlayerRef.class);
            if (self != null && self.isValid()) {
                self.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.usage"));
            }
        }
        // Console senders also reach this line and get no output; the future is already complete
        // because the command does no asynchronous work.
        return CompletableFuture.completedFuture(null);
    }

    // ─── tribulation arm ────────────────────────────────────────────────────

    private static class ArmCmd extends AbstractPlayerCommand {
        ArmCmd() {
            super("arm", "server.commands.cultivation.tribulation.arm.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // The global switch is checked before the component lookup, so a disabled omen reports
            // omenDisabled even for a player who has no settings component.
            BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
            if (!config.isTribulationStormOmenEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenDisabled"));
                return;
            }
            CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            if (settings == null) {
                playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenNoComponent"));
                return;
            }
            // Arming an already armed flag sends its own message rather than repeating the set, so
            // the player always learns the current state.
            if (settings.isStormOmenArmed()) {
                playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenAlreadyArmed"));
                return;
            }
            // The component is changed in place; this command makes no separate call to write it
            // back to the store.
            settings.setStormOmenArmed(true);
            playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenArmed"));
        }
    }

    // ─── tribulation disarm ─────────────────────────────────────────────────

    private static class DisarmCmd extends AbstractPlayerCommand {
        DisarmCmd() {
            super("disarm", "server.commands.cultivation.tribulation.disarm.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            // There is no config check here, so an armed flag can be cleared even while the omen
            // feature is switched off.
            CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            if (settings == null) {
                playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenNoComponent"));
                return;
            }
            if (!settings.isStormOmenArmed()) {
                playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenAlreadyDisarmed"));
                return;
            }
            settings.setStormOmenArmed(false);
            playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenDisarmed"));
        }
    }

    // ─── tribulation status ─────────────────────────────────────────────────

    private static class StatusCmd extends AbstractPlayerCommand {
        StatusCmd() {
            super("status", "server.commands.cultivation.tribulation.status.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef,
                               @Nonnull World world) {
            BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
            if (!config.isTribulationStormOmenEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenDisabled"));
                return;
            }
            CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            // A missing settings component counts as disarmed here, whereas arm and disarm report
            // it as an error.
            boolean armed = settings != null && settings.isStormOmenArmed();
            playerRef.sendMessage(Text.of(armed
                    ? "server.cultivation.tribulation.playerMsg.omenStatusArmed"
                    : "server.cultivation.tribulation.playerMsg.omenStatusDisarmed"));

            // Also report whether the storm omen is active during the current meditation.
            CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
            // This extra line depends only on the meditation state, not on the armed flag read
            // above. It appears only while the player is meditating and the current omen is STORM,
            // so it can follow either status line.
            if (state != null && state.isMeditating() && state.getTribulationOmen() == TribulationOmen.STORM) {
                playerRef.sendMessage(Text.of("server.cultivation.tribulation.playerMsg.omenStatusActiveNow"));
            }
        }
    }
}
