package plugin.siren.Commands.Cultivation.Rival;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Rival.RivalNemesisData;
import plugin.siren.Utils.Rival.RivalNemesisManager;
import plugin.siren.Utils.Text;

/**
 * Shows the player's Nemesis: name, tier, and the record against them.
 *
 * <p>If the player has no Nemesis record, shows a "no Nemesis yet"
 * message rather than silently doing nothing.
 */
public final class RivalNemesisStatus {

    private RivalNemesisStatus() {}

    /**
     * Sends the header, the win/loss record and, only for a retired Nemesis, a retirement line.
     */
    public static void send(@Nonnull PlayerRef playerRef) {
        String uuid = playerRef.getUuid().toString();
        RivalNemesisData.NemesisRecord record = RivalNemesisManager.getRecord(uuid);

        if (record == null) {
            playerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.nemesisStatusNone"));
            return;
        }

        playerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.nemesisStatusHeader")
                .param("name", record.getName())
                .param("tier", record.getTier()));
        // The record counts from the Nemesis's side. The player's wins are the Nemesis's losses,
        // and the Nemesis's wins are its wins against the player.
        playerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.nemesisStatusRecord")
                .param("playerWins", record.getLossesAgainstPlayer())
                .param("nemesisWins", record.getWinsAgainstPlayer()));
        // The retirement notice is extra and comes after the record, not instead of it.
        if (record.isRetired()) {
            playerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.nemesisStatusRetired")
                    .param("name", record.getName()));
        }
    }
}
