package plugin.siren.Commands.Cultivation.DaoInheritance;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Utils.DaoInheritance.DaoInheritanceGraph;
import plugin.siren.Utils.DaoInheritance.DaoInheritanceManager;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation inheritance tree — list the caller's place in the Dao inheritance tree in chat:
 * their direct relations (master, disciples, heir, benefactors) and the kinship tree that counts
 * toward their comprehension bonus.
 */
public class InheritanceTreeCmd extends AbstractPlayerCommand {
    /** Cap on the kinship lines sent, so a large tree does not flood the chat. */
    private static final int MAX_KIN_LINES = 20;

    public InheritanceTreeCmd() {
        super("tree", "server.commands.cultivation.inheritance.tree.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef sender, @Nonnull World world) {
        if (!DaoInheritanceManager.isEnabled()) {
            sender.sendMessage(Text.of("server.cultivation.daoInheritance.playerMsg.disabled"));
            return;
        }
        UUID self = sender.getUuid();
        DaoInheritanceGraph.DirectEdges edges = DaoInheritanceGraph.getDirectEdges(self);
        sender.sendMessage(Text.of("server.cultivation.daoInheritance.tree.playerMsg.header"));

        sender.sendMessage(edges.master() != null
                ? Text.of("server.cultivation.daoInheritance.tree.playerMsg.master").param("name", nameOf(edges.master()))
                : Text.of("server.cultivation.daoInheritance.tree.playerMsg.noMaster"));
        sendNames(sender, "server.cultivation.daoInheritance.tree.playerMsg.disciples",
                "server.cultivation.daoInheritance.tree.playerMsg.noDisciples", edges.disciples());
        sender.sendMessage(edges.heir() != null
                ? Text.of("server.cultivation.daoInheritance.tree.playerMsg.heir").param("name", nameOf(edges.heir()))
                : Text.of("server.cultivation.daoInheritance.tree.playerMsg.noHeir"));
        sendNames(sender, "server.cultivation.daoInheritance.tree.playerMsg.benefactors",
                "server.cultivation.daoInheritance.tree.playerMsg.noBenefactors", edges.benefactors());

        // The guarded tree is the one the comprehension bonus is computed over, so unconfirmed
        // heir edges are left out here, unlike the house lookup.
        Set<UUID> kin = DaoInheritanceGraph.getConnectedMembers(self, true);
        int others = kin.size() - 1;
        float combined = DaoInheritanceManager.computeTreeCombinedScoreLive(self);
        sender.sendMessage(Text.of("server.cultivation.daoInheritance.tree.playerMsg.kinHeader")
                .param("count", String.valueOf(others))
                .param("combined", String.valueOf(Math.round(combined))));
        int sent = 0;
        for (UUID member : kin) {
            if (member.equals(self)) {
                continue;
            }
            if (sent >= MAX_KIN_LINES) {
                sender.sendMessage(Text.of("server.cultivation.daoInheritance.tree.playerMsg.kinMore")
                        .param("count", String.valueOf(others - sent)));
                break;
            }
            sender.sendMessage(Text.of("server.cultivation.daoInheritance.tree.playerMsg.kinEntry")
                    .param("name", nameOf(member)));
            sent++;
        }
    }

    /** One line naming every player in {@code uuids}, or the empty line when there are none. */
    private static void sendNames(@Nonnull PlayerRef sender, @Nonnull String key, @Nonnull String emptyKey,
                                  @Nonnull List<UUID> uuids) {
        if (uuids.isEmpty()) {
            sender.sendMessage(Text.of(emptyKey));
            return;
        }
        StringBuilder names = new StringBuilder();
        for (UUID uuid : uuids) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(nameOf(uuid));
        }
        sender.sendMessage(Text.of(key)
                .param("count", String.valueOf(uuids.size()))
                .param("names", names.toString()));
    }

    /**
     * The player's current name when online; otherwise the master or disciple name kept on their
     * bond, and the UUID string as a last resort.
     */
    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        PlayerRef online = Universe.get().getPlayer(uuid);
        if (online != null && online.isValid()) {
            return online.getUsername();
        }
        UUID theirMaster = MasterDiscipleManager.getMasterOf(uuid);
        if (theirMaster != null) {
            // As a disciple, their name snapshot sits on their own bond, at the same index as
            // their UUID in the master's disciple list.
            List<UUID> siblings = MasterDiscipleManager.getDisciplesOf(theirMaster);
            List<String> names = MasterDiscipleManager.getDiscipleNamesOf(theirMaster);
            int index = siblings.indexOf(uuid);
            if (index >= 0 && index < names.size() && !names.get(index).isEmpty()) {
                return names.get(index);
            }
        }
        List<UUID> disciples = MasterDiscipleManager.getDisciplesOf(uuid);
        if (!disciples.isEmpty()) {
            String asMaster = MasterDiscipleManager.getMasterNameOf(disciples.get(0));
            if (asMaster != null && !asMaster.isEmpty()) {
                return asMaster;
            }
        }
        return uuid.toString();
    }
}
