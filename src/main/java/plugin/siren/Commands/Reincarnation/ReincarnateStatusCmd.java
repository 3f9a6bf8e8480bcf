/*
 * Sends a player a chat report of their reincarnation state. First comes one line chosen in this
 * order: an attempt in progress, a cooldown still running, a realm below the configured minimum,
 * or ready. A standing line built from the ledger follows. The command body only delegates to the
 * public static sendStatus, so other code holding a store, entity reference and player can send
 * the same report. Both the cultivation and reincarnation components must be present; otherwise
 * only the missing-component message is sent and the standing line is skipped.
 */
package plugin.siren.Commands.Reincarnation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.ReincarnationConfig;
import plugin.siren.Utils.Reincarnation.ReincarnationLedger;
import plugin.siren.Utils.Reincarnation.ReincarnationManager;
import plugin.siren.Utils.Text;

public class ReincarnateStatusCmd extends AbstractPlayerCommand {

    public ReincarnateStatusCmd() {
        super("status", "server.commands.reincarnate.status.desc");
        this.requirePermission("cultivation.reincarnate");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        sendStatus(store, ref, playerRef);
    }

    public static void sendStatus(@Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef) {
        CultivationComponent cc = store.getComponent(ref, CultivationComponent.getComponentType());
        ReincarnationComponent rc = store.getComponent(ref, ReincarnationComponent.getComponentType());
        ReincarnationConfig config = Cultivation.getReincarnationConfig().get();

        if (cc == null || rc == null) {
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.noComponent"));
            return;
        }

        if (rc.isAttempting()) {
            // The required time has a floor of 0.5 seconds, so a zero or negative configured base
            // cannot cause a division by zero. For example, a base of 0 becomes 0.5 s, and 0.25 s
            // of progress shows as 50 percent; progress past the requirement shows above 100.
            float required = Math.max(0.5f, config.getReincarnationBaseSeconds());
            int percent = required > 0f
                    ? Math.round(100f * rc.getProgressSeconds() / required)
                    : 0;
            playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.statusAttempting")
                    .param("percent", String.valueOf(percent)));
        } else {
            long now = System.currentTimeMillis();
            // The cooldown only applies while its end time is still in the future. An end time at
            // or before now falls through to the realm check.
            if (rc.getCooldownUntilMillis() > now) {
                // Integer division truncates, so 2,500 ms remaining is reported as 2 seconds.
                long secs = (rc.getCooldownUntilMillis() - now) / 1000L;
                playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.statusCooldown")
                        .param("seconds", String.valueOf(secs)));
            } else {
                // A negative configured minimum is clamped to 0, and realms are compared by enum
                // ordinal. The same clamped value then picks the realm named in the message.
                if (cc.getRealm().ordinal() < Math.max(0, config.getReincarnationMinRealmOrdinal())) {
                    CultivationRealm minRealm = CultivationRealm.get(Math.max(0, config.getReincarnationMinRealmOrdinal()));
                    playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.statusRealmTooLow")
                            .param("realm", Text.of(minRealm.getTranslationKey())));
                } else {
                    playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.statusReady"));
                }
            }
        }

        // The ledger is keyed by player UUID and is independent of the components checked above; a
        // missing entry is reported as zero reincarnations and zero points.
        ReincarnationLedger.LedgerEntry entry = ReincarnationLedger.get(playerRef.getUuid());
        int bp = entry == null ? 0 : entry.bloodlinePoints();
        int count = entry == null ? 0 : entry.reincarnationCount();
        // Turns the multiplier into a percentage bonus: 1.15 becomes 15.00, and 1.0 becomes 0.00.
        // String.format uses the default locale, so the decimal separator can differ between
        // servers.
        float bonusPct = (ReincarnationManager.getBloodlineMultiplier(playerRef.getUuid()) - 1.0f) * 100f;
        playerRef.sendMessage(Text.of("server.cultivation.reincarnation.playerMsg.statusStanding")
                .param("count", String.valueOf(count))
                .param("points", String.valueOf(bp))
                .param("bonus", String.format("%.2f", bonusPct)));
    }
}
