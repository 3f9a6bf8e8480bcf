package plugin.siren.Utils.Party;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.PartyConfig;
import plugin.siren.Utils.Text;

/**
 * Live party state: who leads which party, who belongs to it, and the invites waiting for an
 * answer. State is in memory only, so a restart dissolves every party.
 *
 * <p>Invites are keyed by the invited player, then by the inviter. Every mutation runs under the
 * class lock; {@link #getParty} is an unsynchronized read of the member index.
 */
public final class PartyManager {

    public enum Result {
        SUCCESS,
        DISABLED,
        SELF,
        ALREADY_IN_PARTY,
        TARGET_IN_PARTY,
        NOT_IN_PARTY,
        NOT_LEADER,
        PARTY_FULL,
        NO_INVITE,
        TARGET_NOT_IN_PARTY
    }

    /** member → their party. Every member of a party maps to the same instance. */
    private static final Map<UUID, Party> BY_MEMBER = new ConcurrentHashMap<>();
    /** invited → (inviter → expiry millis). */
    private static final Map<UUID, Map<UUID, Long>> INVITES = new ConcurrentHashMap<>();

    private PartyManager() {
    }

    /** Read from config on every call, so the toggle applies at once. */
    public static boolean isEnabled() {
        return config().isPartyEnabled();
    }

    /** The party {@code uuid} belongs to, or null. */
    @Nullable
    public static Party getParty(@Nonnull UUID uuid) {
        return BY_MEMBER.get(uuid);
    }

    /** Starts a party of one with {@code leader} at its head. */
    public static synchronized Result create(@Nonnull UUID leader, @Nonnull String leaderName) {
        if (!isEnabled()) return Result.DISABLED;
        if (BY_MEMBER.containsKey(leader)) return Result.ALREADY_IN_PARTY;
        BY_MEMBER.put(leader, new Party(leader, leaderName));
        return Result.SUCCESS;
    }

    /**
     * Invites {@code target} into the inviter's party. An inviter with no party starts one and
     * leads it. Only the leader may invite; a repeat invite refreshes the expiry.
     */
    public static synchronized Result invite(@Nonnull UUID inviter, @Nonnull String inviterName, @Nonnull UUID target) {
        if (!isEnabled()) return Result.DISABLED;
        if (inviter.equals(target)) return Result.SELF;
        if (BY_MEMBER.containsKey(target)) return Result.TARGET_IN_PARTY;
        Party party = BY_MEMBER.get(inviter);
        if (party != null && !party.isLeader(inviter)) return Result.NOT_LEADER;
        // Pending invites do not reserve a slot, so the size is checked again on accept.
        if (party != null && party.size() >= config().getPartyMaxSize()) return Result.PARTY_FULL;
        if (party == null) {
            BY_MEMBER.put(inviter, new Party(inviter, inviterName));
        }
        long expiry = System.currentTimeMillis() + (long) (config().getPartyInviteExpirySeconds() * 1000f);
        INVITES.computeIfAbsent(target, key -> new ConcurrentHashMap<>()).put(inviter, expiry);
        return Result.SUCCESS;
    }

    /**
     * {@code target} accepts the invite from {@code inviter} and joins the party the inviter
     * belongs to now. The invite is consumed whatever the outcome.
     */
    public static synchronized Result accept(@Nonnull UUID target, @Nonnull String targetName, @Nonnull UUID inviter) {
        if (!isEnabled()) return Result.DISABLED;
        if (!consumeInvite(target, inviter)) return Result.NO_INVITE;
        if (BY_MEMBER.containsKey(target)) return Result.ALREADY_IN_PARTY;
        Party party = BY_MEMBER.get(inviter);
        // The inviter may have left or disbanded since; the invite then leads nowhere.
        if (party == null) return Result.NO_INVITE;
        if (party.size() >= config().getPartyMaxSize()) return Result.PARTY_FULL;
        notifyMembers(party, Text.of("server.cultivation.party.playerMsg.memberJoined").param("player", targetName));
        party.addMember(target, targetName);
        BY_MEMBER.put(target, party);
        return Result.SUCCESS;
    }

    /** {@code target} turns down the invite from {@code inviter}. */
    public static synchronized Result decline(@Nonnull UUID target, @Nonnull UUID inviter) {
        return consumeInvite(target, inviter) ? Result.SUCCESS : Result.NO_INVITE;
    }

    /**
     * {@code uuid} leaves their party. A leaving leader hands the lead to the longest-standing
     * member; the last member leaving ends the party. Not gated on the toggle, so players can
     * always get out.
     */
    public static synchronized Result leave(@Nonnull UUID uuid) {
        Party party = BY_MEMBER.get(uuid);
        if (party == null) return Result.NOT_IN_PARTY;
        String name = nameIn(party, uuid);
        boolean wasLeader = party.isLeader(uuid);
        removeFrom(party, uuid);
        notifyMembers(party, Text.of("server.cultivation.party.playerMsg.memberLeft").param("player", name));
        if (wasLeader && party.size() > 0) {
            notifyMembers(party, Text.of("server.cultivation.party.playerMsg.newLeader")
                    .param("player", nameIn(party, party.getLeader())));
        }
        return Result.SUCCESS;
    }

    /** The leader removes {@code target} from the party. */
    public static synchronized Result kick(@Nonnull UUID leader, @Nonnull UUID target) {
        Party party = BY_MEMBER.get(leader);
        if (party == null) return Result.NOT_IN_PARTY;
        if (!party.isLeader(leader)) return Result.NOT_LEADER;
        if (leader.equals(target)) return Result.SELF;
        if (!party.isMember(target)) return Result.TARGET_NOT_IN_PARTY;
        String name = nameIn(party, target);
        removeFrom(party, target);
        tell(target, Text.of("server.cultivation.party.playerMsg.youWereKicked"));
        notifyMembers(party, Text.of("server.cultivation.party.playerMsg.memberKicked").param("player", name));
        return Result.SUCCESS;
    }

    /** The leader hands the lead to another member. */
    public static synchronized Result promote(@Nonnull UUID leader, @Nonnull UUID target) {
        Party party = BY_MEMBER.get(leader);
        if (party == null) return Result.NOT_IN_PARTY;
        if (!party.isLeader(leader)) return Result.NOT_LEADER;
        if (leader.equals(target)) return Result.SELF;
        if (!party.isMember(target)) return Result.TARGET_NOT_IN_PARTY;
        party.setLeader(target);
        notifyMembers(party, Text.of("server.cultivation.party.playerMsg.newLeader").param("player", nameIn(party, target)));
        return Result.SUCCESS;
    }

    /** The leader ends the party; every member is told and released. */
    public static synchronized Result disband(@Nonnull UUID leader) {
        Party party = BY_MEMBER.get(leader);
        if (party == null) return Result.NOT_IN_PARTY;
        if (!party.isLeader(leader)) return Result.NOT_LEADER;
        notifyMembers(party, Text.of("server.cultivation.party.playerMsg.disbanded"));
        for (UUID member : party.getMembers()) {
            BY_MEMBER.remove(member);
        }
        INVITES.values().forEach(byInviter -> byInviter.remove(leader));
        INVITES.values().removeIf(Map::isEmpty);
        return Result.SUCCESS;
    }

    /**
     * Resolves a member of {@code uuid}'s party by the name they joined with, so an offline member
     * can still be named. Null when there is no party or no such member.
     */
    @Nullable
    public static UUID findMemberByName(@Nonnull UUID uuid, @Nonnull String name) {
        Party party = BY_MEMBER.get(uuid);
        return party == null ? null : party.findMemberByName(name.trim());
    }

    /** Removes and tests the invite; an expired one counts as missing. */
    private static boolean consumeInvite(@Nonnull UUID target, @Nonnull UUID inviter) {
        long now = System.currentTimeMillis();
        Map<UUID, Long> mine = INVITES.get(target);
        Long expiry = mine == null ? null : mine.remove(inviter);
        // Other expired invites for the same player are dropped on the way.
        if (mine != null) {
            mine.values().removeIf(until -> until < now);
            if (mine.isEmpty()) INVITES.remove(target);
        }
        return expiry != null && expiry >= now;
    }

    private static void removeFrom(@Nonnull Party party, @Nonnull UUID uuid) {
        party.removeMember(uuid);
        BY_MEMBER.remove(uuid);
        // Invites sent by someone who has left the party cannot be accepted any more.
        INVITES.values().forEach(byInviter -> byInviter.remove(uuid));
        INVITES.values().removeIf(Map::isEmpty);
    }

    @Nonnull
    private static String nameIn(@Nonnull Party party, @Nonnull UUID uuid) {
        PlayerRef online = Universe.get().getPlayer(uuid);
        if (online != null && online.isValid()) return online.getUsername();
        String stored = party.getMemberName(uuid);
        return stored != null ? stored : uuid.toString();
    }

    private static void notifyMembers(@Nonnull Party party, @Nonnull Message message) {
        for (UUID member : party.getMembers()) {
            tell(member, message);
        }
    }

    private static void tell(@Nonnull UUID uuid, @Nonnull Message message) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        if (player != null && player.isValid()) {
            player.sendMessage(message);
        }
    }

    @Nonnull
    private static PartyConfig config() {
        return Cultivation.getPartyConfig().get();
    }
}
