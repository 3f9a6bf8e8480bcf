/*
 * Prints the caller's Partnered Cultivation status as a run of messages, stopping at the first
 * gate the caller fails: feature disabled, no spouse, or realm not reached. It reads spouse data
 * through MarriageCompat, settings from PartnerConfig, and the caller's cultivation, state and
 * pact components from the entity store. It changes none of them.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.SpiritPactComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Partner.PartnerManager;
import plugin.siren.Utils.Partner.TwinPactManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation partner reports the caller's standing in Partnered Cultivation: their spouse, the
 * realm gate, whether they are partnered right now, and their Twin Spirit Reservoir. Partnering
 * itself needs no command; it happens when both spouses meditate near each other.
 */
public class PartnerCmd extends AbstractPlayerCommand {
    public PartnerCmd() {
        super("partner", "server.commands.cultivation.partner.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!PartnerManager.isEnabled()) {
            // Without the Marriage mod the feature is off whatever the config says, so the player
            // is told which of the two is missing.
            playerRef.sendMessage(Text.of(Cultivation.ifMarriage()
                    ? "server.cultivation.partner.playerMsg.disabled"
                    : "server.cultivation.partner.playerMsg.marriageMissing"));
            return;
        }
        // The header with radius and Qi multiplier is sent before the spouse check, so even an
        // unmarried caller sees the rules.
        PartnerConfig config = Cultivation.getPartnerConfig().get();
        playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.header")
                .param("radius", PartnerManager.formatNumber(config.getPartnerRadiusBlocks()))
                .param("multiplier", PartnerManager.formatNumber(config.getPartnerQiMultiplier())));

        UUID spouse = MarriageCompat.getPartner(playerRef.getUuid());
        if (spouse == null) {
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.notMarried"));
            return;
        }
        // The spouse's name may be unavailable, in which case the UUID string is shown instead.
        String spouseName = MarriageCompat.getPartnerName(playerRef.getUuid());
        playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.spouse")
                .param("partner", spouseName == null ? spouse.toString() : spouseName));

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // A caller with no cultivation component is treated as below the realm gate. The null
        // check also keeps meetsRealmRequirement from being handed null.
        if (cultivation == null || !PartnerManager.meetsRealmRequirement(store, ref, cultivation)) {
            // With no required realm returned, the message still goes out with an empty realm
            // parameter.
            CultivationRealm required = PartnerManager.getRequiredRealm();
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.realmLocked")
                    .param("realm", required == null ? Text.of("") : Text.of(required.getTranslationKey())));
            return;
        }

        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        // Partnered means the state component currently records a partner. A missing component
        // reads as not partnered.
        boolean partnered = state != null && state.getPartneredWith() != null;
        playerRef.sendMessage(Text.of(partnered
                ? "server.cultivation.partner.playerMsg.partneredNow"
                : "server.cultivation.partner.playerMsg.notPartnered"));

        // The reservoir line appears only when Twin Pact is enabled, and only for callers who
        // passed the spouse and realm gates above.
        if (TwinPactManager.isEnabled()) {
            SpiritPactComponent pact = store.getComponent(ref, SpiritPactComponent.getComponentType());
            // No pact component means the pair has never filled a reservoir together.
            if (pact == null) {
                playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.twinPactNone"));
            } else {
                // Pact time is rounded to the nearest minute; for example, 90 seconds gives
                // round(1.5) = 2.
                playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.twinPact")
                        .param("reservoir", PartnerManager.formatNumber(TwinPactManager.currentReservoir(pact)))
                        .param("minutes", String.valueOf(Math.round(pact.getPactSeconds() / 60f))));
            }
        }
    }
}
