/*
 * Registers the master/disciple command root with five sub-commands and the "md" alias. Run with
 * no sub-command, it shows the caller a report on their bonds. It checks the feature switch,
 * refreshes the caller's cached syllabus, prints the configured bond radius and Qi multiplier,
 * then names the caller's master, or says there is none. Last it lists each disciple against the
 * configured maximum, marking the entries whose teaching cooldown is still running.
 */
package plugin.siren.Commands.Cultivation.MasterDisciple;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.MasterDiscipleConfig;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Partner.PartnerManager;
import plugin.siren.Utils.Text;

/**
 * Master &amp; Disciple command hub.
 *
 * Registers under the key "masterdisciple" with alias "md".
 */
public class MasterDiscipleCmd extends AbstractPlayerCommand {

    public MasterDiscipleCmd() {
        super("masterdisciple", "server.commands.cultivation.masterDisciple.desc");
        addAliases(new String[]{"md"});
        addSubCommand(new MasterDiscipleOfferCmd());
        addSubCommand(new MasterDiscipleAcceptCmd());
        addSubCommand(new MasterDiscipleDeclineCmd());
        addSubCommand(new MasterDiscipleDissolveCmd());
        addSubCommand(new MasterDiscipleTeachCmd());
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Returning here means the cached syllabus is not refreshed while the feature is off.
        if (!MasterDiscipleManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.disabled"));
            return;
        }
        // The config is fetched once and reused for both the header values and the per-master
        // disciple limit shown below.
        final MasterDiscipleConfig config = Cultivation.getMasterDiscipleConfig().get();
        // `/md` is used by the player to review their current bond; the cached
        // syllabus is refreshed from the player's current state first.
        MasterDiscipleManager.refreshSyllabus(playerRef.getUuid(),
            MasterDiscipleManager.captureSyllabus(store, ref));
        playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.header")
            .param("radius", PartnerManager.formatNumber(config.getBondRadiusBlocks()))
            .param("multiplier", PartnerManager.formatNumber(config.getBondQiMultiplier())));

        // A null result means the caller has no master, which selects the "noMaster" message.
        UUID masterUuid = MasterDiscipleManager.getMasterOf(playerRef.getUuid());
        if (masterUuid != null) {
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.yourMaster")
                .param("player", nameOf(masterUuid)));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.noMaster"));
        }

        // An empty list prints a single "noDisciples" line. Otherwise a header shows how many
        // disciples there are out of the configured maximum, for example "2" of "3".
        List<UUID> disciples = MasterDiscipleManager.getDisciplesOf(playerRef.getUuid());
        if (disciples.isEmpty()) {
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.noDisciples"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.disciplesHeader")
                .param("count", String.valueOf(disciples.size()))
                .param("max", String.valueOf(config.getBondMaxDisciplesPerMaster())));
            for (UUID disciple : disciples) {
                // Any positive remaining time selects the cooldown variant of the entry. Zero or
                // less selects the plain entry.
                long remaining = MasterDiscipleManager.getTeachCooldownRemainingSeconds(playerRef.getUuid(), disciple);
                String key = remaining > 0L
                    ? "server.cultivation.masterDisciple.playerMsg.discipleEntryOnCooldown"
                    : "server.cultivation.masterDisciple.playerMsg.discipleEntry";
                // Hours are the remaining seconds divided by 3600, rounded and raised to at least
                // 1. For example, 5400 s gives 1.5, which rounds to 2. 600 s gives about 0.17,
                // which rounds to 0 and is raised to 1. A remaining time of 0 also yields 1,
                // though the plain entry key is used then.
                playerRef.sendMessage(Text.of(key)
                    .param("player", nameOf(disciple))
                    .param("hours", String.valueOf(Math.max(1, Math.round(remaining / 3600f)))));
            }
        }
    }

    /**
     * Looks the UUID up among the players in the universe. It returns the username only when that
     * player is found and still valid; otherwise it falls back to the UUID's string form, so
     * offline partners still get a label.
     */
    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        PlayerRef other = Universe.get().getPlayer(uuid);
        return other != null && other.isValid() ? other.getUsername() : uuid.toString();
    }
}
