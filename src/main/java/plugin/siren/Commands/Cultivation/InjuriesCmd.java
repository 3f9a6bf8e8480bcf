/*
 * Lists the caller's Meridian Injuries in chat. The feature switch is checked first, then the
 * injury component is read. If nothing is carried, a single "none" line is sent. Otherwise a
 * header gives the carried count against the configured maximum, followed by one line per carried
 * injury. Each line shows the injury's magnitude, the whole minutes left, and an effect text from
 * describeEffect. That text is worked out from the live multipliers on MeridianInjuryManager, so
 * the numbers match the current state.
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

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Meridian.MeridianRepairUtil;
import plugin.siren.Utils.Text;

/**
 * <b>/cultivation injuries</b> — lists the Meridian Injuries the player carries, each with its
 * magnitude, the time left to heal, and what it does to them right now. Pure read — no component
 * writes.
 */
public class InjuriesCmd extends AbstractPlayerCommand {

    public InjuriesCmd() {
        super("injuries", "server.commands.cultivation.injuries.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!MeridianInjuryManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.disabled"));
            return;
        }
        MeridianInjuryComponent injuries = MeridianInjuryManager.getIfPresent(store, ref);
        // The component from getIfPresent goes straight to hasAnyInjury with no separate null
        // check here.
        if (!MeridianRepairUtil.hasAnyInjury(injuries)) {
            playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.none"));
            return;
        }

        playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.listHeader")
                .param("count", MeridianInjuryManager.countCarried(injuries))
                .param("max", Cultivation.getMeridianConfig().get().getMaxSimultaneousInjuries()));
        // Walking the enum and filtering with has() prints injuries in their declaration order,
        // not in the order they were gained.
        for (MeridianInjury injury : MeridianInjury.values()) {
            if (!MeridianInjuryManager.has(injuries, injury)) continue;
            // Worked values: a magnitude of 0.35 shows as 35 percent. 61 seconds left gives
            // ceil(61 / 60) = 2 minutes, and 30 seconds gives 1.
            playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.listEntry")
                    .param("injury", Text.of(injury.getNameKey()))
                    .param("percent", Math.round(MeridianInjuryManager.magnitudeOf(injuries, injury) * 100f))
                    // Rounded up, so the last seconds still read as 1 minute.
                    .param("minutes", (int) Math.ceil(MeridianInjuryManager.remainingSecondsOf(injuries, injury) / 60f))
                    .param("effect", describeEffect(store, ref, injury)));
        }
        // The hint line is sent only after a non-empty list, since both early exits return before
        // reaching it.
        playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.listHint"));
    }

    /** What the injury does right now, read from the same multipliers the game applies. */
    @Nonnull
    private static Message describeEffect(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                          @Nonnull MeridianInjury injury) {
        // The switch expression has no default, so a new MeridianInjury constant will not compile
        // until it gets a case here.
        return switch (injury) {
            case CRACKED_DANTIAN -> {
                CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
                // Float.MAX_VALUE stands for "no ceiling" both when cultivation data is missing
                // and when the manager returns it, and both lead to the no-ceiling text.
                float ceiling = cultivation == null ? Float.MAX_VALUE
                        : MeridianInjuryManager.getQiCeiling(store, ref, cultivation);
                // With no next rank-up to measure against, the crack holds no ceiling.
                yield ceiling == Float.MAX_VALUE
                        ? Text.of("server.cultivation.meridian.effect.crackedDantianNoCeiling")
                        : Text.of("server.cultivation.meridian.effect.crackedDantian").param("ceiling", Math.round(ceiling));
            }
            // The multiplier scales meditation Qi, so 0.75 is shown as a 25 percent loss.
            case BLOCKED_MERIDIANS -> Text.of("server.cultivation.meridian.effect.blockedMeridians")
                    .param("percent", Math.round((1f - MeridianInjuryManager.getMeditationQiMultiplier(store, ref)) * 100f));
            // The cost multiplier sits above 1, so 1.3 is shown as 30 percent more Qi spent on
            // techniques.
            case SCORCHED_CHANNELS -> Text.of("server.cultivation.meridian.effect.scorchedChannels")
                    .param("percent", Math.round((MeridianInjuryManager.getTechniqueQiCostMultiplier(store, ref) - 1f) * 100f));
            // The same sum as the line above: a composure drain multiplier of 1.5 reads as 50
            // percent.
            case SHAKEN_HEART_VESSEL -> Text.of("server.cultivation.meridian.effect.shakenHeartVessel")
                    .param("percent", Math.round((MeridianInjuryManager.getComposureDrainMultiplier(store, ref) - 1f) * 100f));
            // Healing is scaled down, so a multiplier of 0.6 is reported as 40 percent.
            case BLOOD_STASIS -> Text.of("server.cultivation.meridian.effect.bloodStasis")
                    .param("percent", Math.round((1f - MeridianInjuryManager.getHealMultiplier(store, ref)) * 100f));
        };
    }
}
