package plugin.siren.Utils.DaoInheritance;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DaoInheritanceConfig;
import plugin.siren.Utils.Legacy.LegacyManager;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;

/**
 * Read-only traversal helpers over the master-disciple + legacy tree for Dao Inheritance:
 * direct edges and live connected-members BFS.
 *
 * <p>No membership store — "who is in this house" is answered on demand from the existing tree.
 */
public final class DaoInheritanceGraph {
    private DaoInheritanceGraph() {
    }

    /**
     * Direct tree neighbors of a player, split by edge type: master-disciple and legacy
     * (benefactor/heir).
     */
    public record DirectEdges(
            @Nullable UUID master,
            @Nonnull List<UUID> disciples,
            @Nullable UUID heir,
            @Nonnull List<UUID> benefactors
    ) {
    }

    @Nonnull
    public static DirectEdges getDirectEdges(@Nonnull UUID uuid) {
        // These are always unguarded. The heir confirmation is not consulted here, unlike
        // neighborsOf.
        UUID master = MasterDiscipleManager.getMasterOf(uuid);
        List<UUID> disciples = MasterDiscipleManager.getDisciplesOf(uuid);
        UUID heir = LegacyManager.getHeir(uuid);
        List<UUID> benefactors = LegacyManager.getBenefactorsOf(uuid);
        return new DirectEdges(master, disciples, heir, benefactors);
    }

    /**
     * @return The connected component of {@code start} in the master-disciple + legacy tree, up to
     *     {@link DaoInheritanceConfig#getDaoInheritanceBfsMaxNodes()} nodes (at least one).
     * @param requireConfirmedHeirEdges When true, a benefactor's heir edge only counts when its
     *     heir confirmation is active
     *     ({@link DaoInheritanceManager#isHeirEdgeConfirmed(UUID)}).
     */
    @Nonnull
    public static Set<UUID> getConnectedMembers(@Nonnull UUID start, boolean requireConfirmedHeirEdges) {
        // Clamped to at least 1, so a zero or negative setting still returns start alone.
        int cap = Math.max(1, Cultivation.getDaoInheritanceConfig().get().getDaoInheritanceBfsMaxNodes());

        // The LinkedHashSet keeps discovery order with start first. It also acts as the visited
        // guard, so cycles and a neighbor that is reachable by two edge types are added once.
        Set<UUID> visited = new LinkedHashSet<>();
        Deque<UUID> queue = new ArrayDeque<>();
        visited.add(start);
        queue.add(start);

        // Stops when the cap is reached even if the queue still holds nodes, so a large tree comes
        // back truncated.
        while (!queue.isEmpty() && visited.size() < cap) {
            UUID current = queue.poll();
            for (UUID neighbor : neighborsOf(current, requireConfirmedHeirEdges)) {
                // Checked per neighbor so one high-degree node cannot overshoot the cap. Example:
                // with a cap of 3 and a start that has 5 disciples, the result is start plus 2.
                if (visited.size() >= cap) {
                    break;
                }
                if (visited.add(neighbor)) {
                    queue.add(neighbor);
                }
            }
        }

        // Read-only view: callers cannot add members to the result.
        return Collections.unmodifiableSet(visited);
    }

    /** Tree neighbors of {@code uuid}: master, disciples, heir and benefactors (heir edges optionally guarded). */
    @Nonnull
    private static List<UUID> neighborsOf(@Nonnull UUID uuid, boolean requireConfirmedHeirEdges) {
        List<UUID> neighbors = new ArrayList<>();

        // Master and disciple edges always count. Only legacy edges are guarded.
        UUID master = MasterDiscipleManager.getMasterOf(uuid);
        if (master != null) {
            neighbors.add(master);
        }
        neighbors.addAll(MasterDiscipleManager.getDisciplesOf(uuid));

        UUID heir = LegacyManager.getHeir(uuid);
        // This is the outgoing edge, with uuid as the benefactor, checked against the heir just
        // read.
        if (heir != null && (!requireConfirmedHeirEdges
                || DaoInheritanceManager.isHeirEdgeConfirmed(uuid, heir))) {
            neighbors.add(heir);
        }
        // These are incoming edges, with uuid as the heir. Each is checked from the benefactor's
        // side, so a guarded edge counts the same in either traversal direction.
        for (UUID benefactor : LegacyManager.getBenefactorsOf(uuid)) {
            if (requireConfirmedHeirEdges
                    && !DaoInheritanceManager.isHeirEdgeConfirmed(benefactor)) {
                continue;
            }
            neighbors.add(benefactor);
        }

        return neighbors;
    }

    /**
     * @return The name of the house {@code uuid}'s connected tree currently belongs to, or null.
     *     Computed live on demand over the unguarded tree.
     */
    @Nullable
    public static String currentHouseNameOf(@Nonnull UUID uuid) {
        // Unguarded, so unconfirmed heir edges still join a player to a house here, while the
        // multiplier ignores them.
        Set<UUID> connected = getConnectedMembers(uuid, false);
        DaoHouse house = DaoInheritanceRivalryManager.findHouseAmong(connected);
        return house == null ? null : house.getName();
    }
}
