/*
 * Prints a player's cultivation achievement statistics followed by the status of five related
 * titles. It reads the counters from the player's CultivationAchievementsComponent. reportStat
 * then sends one line per counter. reportTitle looks up each title through CultivationAPI and
 * prints it as unlocked or locked with progress. If the feature is disabled or the component is
 * absent, the player sees one "disabled" message instead.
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

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.ECS.Components.CultivationAchievementsComponent;
import plugin.siren.Utils.CultivationAchievements;
import plugin.siren.Utils.Text;

public class AchievementsCmd extends AbstractPlayerCommand {

    public AchievementsCmd() {
        super("achievements", "server.commands.cultivation.achievements.desc");
        requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The feature switch is checked before any component lookup, so a disabled system never
        // touches entity data.
        if (!CultivationAchievements.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.achievements.playerMsg.disabled").color("#E4D6B0"));
            return;
        }

        CultivationAchievementsComponent achievements = store.getComponent(ref, CultivationAchievementsComponent.getComponentType());
        // A missing component produces the same "disabled" text as the global switch, so the
        // player can't tell the two cases apart.
        if (achievements == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.achievements.playerMsg.disabled").color("#E4D6B0"));
            return;
        }

        playerRef.sendMessage(Text.of("server.commands.cultivation.achievements.playerMsg.header")
                .color("#F6D77B").bold(true));

        reportStat(playerRef, "server.commands.cultivation.achievements.playerMsg.statTribulations", achievements.getTribulationsSurvived());
        reportStat(playerRef, "server.commands.cultivation.achievements.playerMsg.statBeasts", achievements.getBeastsBound());
        reportStat(playerRef, "server.commands.cultivation.achievements.playerMsg.statSectLeader", achievements.getTimesSectLeader());
        reportStat(playerRef, "server.commands.cultivation.achievements.playerMsg.statTechniques", achievements.getTechniquesMasteredMax());
        reportStat(playerRef, "server.commands.cultivation.achievements.playerMsg.statFormations", achievements.getFormationsPlaced());

        playerRef.sendMessage(Text.of("server.commands.cultivation.achievements.playerMsg.titlesHeading")
                .color("#F6D77B").bold(true));

        // The threshold numbers here are only displayed in the locked line. Whether a title counts
        // as unlocked is decided by the title itself. For example, 7 tribulations against a
        // threshold of 10 prints a progress line of 7 and 10 only when isUnlockedFor returns
        // false.
        reportTitle(store, ref, playerRef, "cultivation:achievement:stormTempered", achievements.getTribulationsSurvived(), 10);
        reportTitle(store, ref, playerRef, "cultivation:achievement:beastWhisperer", achievements.getBeastsBound(), 5);
        reportTitle(store, ref, playerRef, "cultivation:achievement:sectFounder", achievements.getTimesSectLeader(), 1);
        reportTitle(store, ref, playerRef, "cultivation:achievement:grandmasterOfArts", achievements.getTechniquesMasteredMax(), 3);
        reportTitle(store, ref, playerRef, "cultivation:achievement:arrayMaster", achievements.getFormationsPlaced(), 10);
    }

    /**
     * The label is passed as a nested translatable message rather than a plain string, so the
     * label and the surrounding line template are both localized.
     */
    private void reportStat(@Nonnull PlayerRef playerRef, @Nonnull String labelKey, int value) {
        playerRef.sendMessage(Text.of("server.commands.cultivation.achievements.playerMsg.statLine")
                .param("label", Text.of(labelKey))
                .param("value", value)
                .color("#E4D6B0"));
    }

    /**
     * The title ID, the player's current counter and the display threshold produce one line that
     * is either unlocked or locked.
     */
    private void reportTitle(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull String titleId, int current, int threshold) {
        CultivationTitle title = CultivationAPI.getTitle(titleId);
        // A title ID with no registered title is skipped silently, so that entry simply has no
        // line.
        if (title == null) return;
        Message name = title.getName();
        // Unlock status comes from the title's own check against the store and entity, which may
        // use rules other than current >= threshold.
        boolean unlocked = title.isUnlockedFor(store, ref, playerRef);
        Message line = unlocked
                ? Text.of("server.commands.cultivation.achievements.playerMsg.titleUnlocked").param("title", name)
                : Text.of("server.commands.cultivation.achievements.playerMsg.titleLocked")
                .param("title", name).param("current", current).param("threshold", threshold);
        playerRef.sendMessage(line.color("#E4D6B0"));
    }
}
