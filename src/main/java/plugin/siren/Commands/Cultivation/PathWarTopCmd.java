/*
 * Sends a snapshot of the Righteous-versus-Devil path war. It shows the rounded side totals,
 * whether the heavenly_schism celestial event is active and its seconds left, the victor if one is
 * recorded, up to MAX_ROWS top contributors and the caller's own entry. Standings come from
 * PathWarManager and the window from CelestialManager. PathWarManager.refreshType is called before
 * anything is read.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.Utils.Celestial.CelestialEventType;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.PathWar.PathWarEntry;
import plugin.siren.Utils.PathWar.PathWarManager;
import plugin.siren.Utils.Text;

/**
 * <b>/cultivation top war</b> — standing snapshot for the Righteous-vs-Devil war:
 * the two side totals, whether the Heavenly Schism window is currently open (and how long it has left),
 * the victor side, and the top contributing cultivators.
 */
public class PathWarTopCmd extends AbstractPlayerCommand {

    /**
     * Caps how many contributor rows are requested from PathWarManager.topContributors.
     */
    private static final int MAX_ROWS = 5;

    public PathWarTopCmd() {
        super("war", "server.commands.cultivation.top.war.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Runs first, before any standings are read below.
        PathWarManager.refreshType();

        Message header = Text.of("server.commands.cultivation.top.war.playerMsg.header").color("#F6D77B").bold(true);
        playerRef.sendMessage(header);

        PathWarManager.SideTotals totals = PathWarManager.sideTotals();
        // The float totals are rounded to whole numbers for display, so 10.5 shows as 11.
        int righteous = Math.round(totals.righteous());
        int devil = Math.round(totals.devil());
        playerRef.sendMessage(Text.of("server.commands.cultivation.top.war.playerMsg.totals")
                .param("righteous", String.valueOf(righteous))
                .param("devil", String.valueOf(devil))
                .color("#E4D6B0"));

        CelestialEventType type = CelestialManager.active();
        // The window counts as open only when an event is active and its id is exactly
        // "heavenly_schism". A null active event or any other id reports it as closed.
        if (type != null && "heavenly_schism".equals(type.id())) {
            // Integer division drops partial seconds, so 90,999 ms remaining shows as 90.
            long remainingSec = CelestialManager.activeRemainingMillis() / 1000L;
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.war.playerMsg.windowOpen")
                    .param("seconds", String.valueOf(remainingSec))
                    .color("#E4D6B0"));
        } else {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.war.playerMsg.windowClosed").color("#E4D6B0"));
        }

        String victor = PathWarManager.getVictorSide();
        // An empty string means no victor, and the line is skipped. Any other value that does not
        // match RIGHTEOUS, ignoring case, is reported as a Devil victory.
        if (!victor.isEmpty()) {
            String key = CultivationPath.RIGHTEOUS.name().equalsIgnoreCase(victor)
                    ? "server.commands.cultivation.top.war.playerMsg.victorRighteous"
                    : "server.commands.cultivation.top.war.playerMsg.victorDevil";
            playerRef.sendMessage(Text.of(key).color("#E4D6B0"));
        }

        // Ranks are numbered from 1 in the order the list is returned, and an empty list sends a
        // single "empty" line instead.
        List<PathWarEntry> top = PathWarManager.topContributors(MAX_ROWS);
        if (top.isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.war.playerMsg.empty").color("#E4D6B0"));
        } else {
            int rank = 1;
            for (PathWarEntry entry : top) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.top.war.playerMsg.entry")
                        .param("rank", String.valueOf(rank))
                        .param("player", entry.getUsername())
                        .param("side", sideLabel(entry.getSide()))
                        .param("score", String.valueOf(entry.getScore()))
                        .color("#E4D6B0"));
                rank++;
            }
        }

        // The caller's own standing — handy when they're outside the visible top rows.
        PathWarEntry self = PathWarManager.getEntry(playerRef.getUuid());
        // A caller with no entry gets the "selfNone" line instead of side and score.
        if (self != null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.war.playerMsg.self")
                    .param("side", sideLabel(self.getSide()))
                    .param("score", String.valueOf(self.getScore()))
                    .color("#E4D6B0"));
        } else {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.war.playerMsg.selfNone").color("#E4D6B0"));
        }
    }

    /**
     * Compares the stored side with the CultivationPath enum names, ignoring case, and returns the
     * translated label. An unrecognised side gives an empty Message, so the side parameter renders
     * blank instead of failing.
     */
    @Nonnull
    private static Message sideLabel(@Nonnull String side) {
        if (CultivationPath.RIGHTEOUS.name().equalsIgnoreCase(side)) {
            return Text.of("server.cultivation.pathwar.side.righteous");
        }
        if (CultivationPath.DEVIL.name().equalsIgnoreCase(side)) {
            return Text.of("server.cultivation.pathwar.side.devil");
        }
        return Message.empty();
    }
}
