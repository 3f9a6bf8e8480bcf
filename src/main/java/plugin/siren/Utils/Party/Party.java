package plugin.siren.Utils.Party;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One party: a leader and the members in the order they joined, the leader first. Membership is
 * changed only by {@link PartyManager}, under its lock; everything here is a read or a
 * package-private write.
 */
public final class Party {

    /** member → name snapshot taken when they joined, in join order. */
    private final Map<UUID, String> members = new LinkedHashMap<>();
    private volatile UUID leader;

    Party(@Nonnull UUID leader, @Nonnull String leaderName) {
        this.leader = leader;
        this.members.put(leader, leaderName);
    }

    @Nonnull
    public UUID getLeader() {
        return leader;
    }

    public boolean isLeader(@Nonnull UUID uuid) {
        return leader.equals(uuid);
    }

    public boolean isMember(@Nonnull UUID uuid) {
        synchronized (members) {
            return members.containsKey(uuid);
        }
    }

    public int size() {
        synchronized (members) {
            return members.size();
        }
    }

    /**
     * A copy of the members in join order. Later changes to the party do not show in it, so a
     * caller such as a dungeon run keeps the roster it started with.
     */
    @Nonnull
    public Set<UUID> getMembers() {
        synchronized (members) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(members.keySet()));
        }
    }

    /** The name a member had when they joined, or null for a non-member. */
    @Nullable
    public String getMemberName(@Nonnull UUID uuid) {
        synchronized (members) {
            return members.get(uuid);
        }
    }

    /** The member whose joined-name matches {@code name} ignoring case, or null. */
    @Nullable
    UUID findMemberByName(@Nonnull String name) {
        synchronized (members) {
            for (Map.Entry<UUID, String> entry : members.entrySet()) {
                if (entry.getValue().equalsIgnoreCase(name)) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    void addMember(@Nonnull UUID uuid, @Nonnull String name) {
        synchronized (members) {
            members.put(uuid, name);
        }
    }

    /**
     * Removes a member. When the leader leaves, the longest-standing remaining member leads.
     *
     * @return true when the member was in the party
     */
    boolean removeMember(@Nonnull UUID uuid) {
        synchronized (members) {
            if (members.remove(uuid) == null) {
                return false;
            }
            if (leader.equals(uuid) && !members.isEmpty()) {
                leader = members.keySet().iterator().next();
            }
            return true;
        }
    }

    void setLeader(@Nonnull UUID uuid) {
        leader = uuid;
    }
}
