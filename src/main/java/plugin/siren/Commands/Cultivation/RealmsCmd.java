/*
 * Lists every secret realm site from SecretRealmManager, after checking the feature switch. An
 * empty list gets a single "none" reply. Otherwise a header with the count is sent, then one line
 * per site. A stirring site shows the seconds until it opens and an open site shows the minutes
 * until it closes, each with its tier, world and centre block X/Z. When the config rule
 * restricting fragment realms is on and a site was fragment-opened, a second line names the
 * opener's sect, or the opener alone when no sect is recorded.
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

import plugin.siren.Cultivation;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation realms} — lists every secret realm that is stirring or open, in any world:
 * its kind, where its centre lies, and how long until it opens or collapses. A fragment-opened
 * realm that only welcomes its opener's sect says so.
 */
public class RealmsCmd extends AbstractPlayerCommand {

    public RealmsCmd() {
        super("realms", "server.commands.cultivation.realms.desc");
        this.requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        if (!SecretRealmManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.disabled"));
            return;
        }
        // Sites from every world are listed, not only the caller's world.
        List<SecretRealmSite> sites = SecretRealmManager.getSites();
        if (sites.isEmpty()) {
            playerRef.sendMessage(Text.of("server.cultivation.secretRealm.realms.none"));
            return;
        }
        // The restriction rule is read once, outside the loop, and applies to every site.
        boolean restrictedRule = Cultivation.getSecretRealmConfig().get().isFragmentRestrictedToOpenerSect();
        // One clock reading is shared by every line, so all countdowns in a single listing agree.
        long now = System.currentTimeMillis();
        playerRef.sendMessage(Text.of("server.cultivation.secretRealm.realms.header").param("count", sites.size()));
        for (SecretRealmSite site : sites) {
            // Math.max hides countdowns that have already passed. For example, an opening 5 s ago
            // gives (-5000 + 999) / 1000 = -4 with Java's truncating division, which is clamped to
            // 0.
            Message line = site.isStirring(now)
                    // Whole seconds, rounded up, so a realm opening in 0.2 s reads "1".
                    ? Text.of("server.cultivation.secretRealm.realms.entryStirring")
                            .param("seconds", Math.max(0L, (site.getOpensAtMillis() - now + 999L) / 1000L))
                    // Whole minutes, rounded up, so a realm with 30 s left reads "1".
                    : Text.of("server.cultivation.secretRealm.realms.entryOpen")
                            .param("minutes", Math.max(0L, (site.getClosesAtMillis() - now + 59_999L) / 60_000L));
            // The realm, world and centre parameters are added to whichever line was chosen above.
            playerRef.sendMessage(line
                    .param("realm", Text.of(site.getTier().getTranslationKey()))
                    .param("world", site.getWorld())
                    .param("x", site.getCenterBlockX())
                    .param("z", site.getCenterBlockZ()));
            // A fragment-opened site with an empty opener sect gets the generic opener line, and
            // otherwise the sect is named.
            if (restrictedRule && site.isFragmentOpened()) {
                playerRef.sendMessage(site.getOpenerSect().isEmpty()
                        ? Text.of("server.cultivation.secretRealm.realms.restrictedOpener")
                        : Text.of("server.cultivation.secretRealm.realms.restrictedSect").param("sect", site.getOpenerSect()));
            }
        }
    }
}
