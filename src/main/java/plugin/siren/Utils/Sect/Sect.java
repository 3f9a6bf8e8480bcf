package plugin.siren.Utils.Sect;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Land.LandPermissions;

/**
 * A sect: a named, persistent group of member cultivators with one leader
 * plus elder and inner ranks, an optional hall chunk, and the sect's
 * progression, contribution, mission, pavilion and library records. It is
 * persisted through {@link #CODEC}, with every collection encoded as a
 * delimited string.
 *
 * <p>A sect without a hall is a <em>Forming</em> sect: the same record with
 * only the leader on the roster and no hall set.</p>
 */
public class Sect {

    /**
     * Each key below names one persisted field, so renaming a key strands data already saved under
     * the old name. Collections are stored as delimited strings, so ids and names kept in them
     * must not contain the separator their encoder uses: ',' for the id sets, contributions and
     * patron totals, and ';' for buildings, missions, offers and redemptions.
     */
    @Nonnull
    public static final BuilderCodec<Sect> CODEC = BuilderCodec.builder(Sect.class, Sect::new)
            .append(new KeyedCodec<>("Name", Codec.STRING),
                    (s, v) -> s.name = v,
                    s -> s.name).add()
            .append(new KeyedCodec<>("LeaderUuid", Codec.STRING),
                    (s, v) -> s.leaderUuid = v,
                    s -> s.leaderUuid).add()
            .append(new KeyedCodec<>("Members", Codec.STRING),
                    (s, v) -> s.setMembersString(v),
                    s -> s.getMembersString()).add()
            .append(new KeyedCodec<>("HallWorld", Codec.STRING),
                    (s, v) -> s.hallWorld = v,
                    s -> s.hallWorld).add()
            .append(new KeyedCodec<>("HallChunkX", Codec.INTEGER),
                    (s, v) -> s.hallChunkX = v,
                    s -> s.hallChunkX).add()
            .append(new KeyedCodec<>("HallChunkZ", Codec.INTEGER),
                    (s, v) -> s.hallChunkZ = v,
                    s -> s.hallChunkZ).add()
            .append(new KeyedCodec<>("HallVeinTier", Codec.INTEGER),
                    (s, v) -> s.hallVeinTier = v,
                    s -> s.hallVeinTier).add()
            .append(new KeyedCodec<>("Elders", Codec.STRING),
                    (s, v) -> s.setDelimited(s.elderUuids, v),
                    s -> String.join(",", s.elderUuids)).add()
            .append(new KeyedCodec<>("Inner", Codec.STRING),
                    (s, v) -> s.setDelimited(s.innerUuids, v),
                    s -> String.join(",", s.innerUuids)).add()
            .append(new KeyedCodec<>("JoinPolicy", Codec.STRING),
                    (s, v) -> s.joinPolicy = v,
                    s -> s.joinPolicy).add()
            .append(new KeyedCodec<>("Motto", Codec.STRING),
                    (s, v) -> s.motto = v,
                    s -> s.motto).add()
            .append(new KeyedCodec<>("JoinRequests", Codec.STRING),
                    (s, v) -> s.setDelimited(s.joinRequestUuids, v),
                    s -> String.join(",", s.joinRequestUuids)).add()
            .append(new KeyedCodec<>("InscribedTechnique", Codec.STRING),
                    (s, v) -> s.inscribedTechnique = v,
                    s -> s.inscribedTechnique).add()
            .append(new KeyedCodec<>("Banner", Codec.STRING),
                    (s, v) -> s.bannerId = v,
                    s -> s.bannerId).add()
            // Stored as the raw dao name; the accessor resolves it.
            .append(new KeyedCodec<>("Dao", Codec.STRING),
                    (s, v) -> s.dao = v,
                    s -> s.dao).add()
            .append(new KeyedCodec<>("Xp", Codec.FLOAT),
                    (s, v) -> s.xp = v,
                    s -> s.xp).add()
            .append(new KeyedCodec<>("Level", Codec.INTEGER),
                    (s, v) -> s.level = v,
                    s -> s.level).add()
            .append(new KeyedCodec<>("Buildings", Codec.STRING),
                    (s, v) -> s.setBuildingsString(v),
                    s -> s.getBuildingsString()).add()
            .append(new KeyedCodec<>("HallOutsiderAllow", Codec.INTEGER),
                    (s, v) -> s.hallOutsiderAllow = v,
                    s -> s.hallOutsiderAllow).add()
            .append(new KeyedCodec<>("HallMemberDeny", Codec.INTEGER),
                    (s, v) -> s.hallMemberDeny = v,
                    s -> s.hallMemberDeny).add()
            .append(new KeyedCodec<>("Trusted", Codec.STRING),
                    (s, v) -> s.setDelimited(s.trustedUuids, v),
                    s -> String.join(",", s.trustedUuids)).add()
            .append(new KeyedCodec<>("Abbreviation", Codec.STRING),
                    (s, v) -> s.abbreviation = v,
                    s -> s.abbreviation).add()
            .append(new KeyedCodec<>("Contribution", Codec.STRING),
                    (s, v) -> s.setContributionString(v),
                    s -> s.getContributionString()).add()
            .append(new KeyedCodec<>("InscriptionRights", Codec.STRING),
                    (s, v) -> s.setDelimited(s.inscriptionRightUuids, v),
                    s -> String.join(",", s.inscriptionRightUuids)).add()
            .append(new KeyedCodec<>("MissionProgress", Codec.STRING),
                    (s, v) -> s.setMissionProgressString(v),
                    s -> s.getMissionProgressString()).add()
            .append(new KeyedCodec<>("PavilionOffers", Codec.STRING),
                    (s, v) -> s.setPavilionOffersString(v),
                    s -> s.getPavilionOffersString()).add()
            .append(new KeyedCodec<>("HallClaimedAtMillis", Codec.LONG),
                    (s, v) -> s.hallClaimedAtMillis = v,
                    s -> s.hallClaimedAtMillis).add()
            .append(new KeyedCodec<>("LibrarySubject", Codec.STRING),
                    (s, v) -> s.librarySubject = v,
                    s -> s.librarySubject).add()
            .append(new KeyedCodec<>("LibraryProgress", Codec.FLOAT),
                    (s, v) -> s.libraryProgress = v,
                    s -> s.libraryProgress).add()
            .append(new KeyedCodec<>("LibraryFunding", Codec.INTEGER),
                    (s, v) -> s.libraryFunding = v,
                    s -> s.libraryFunding).add()
            .append(new KeyedCodec<>("LibraryTickMillis", Codec.LONG),
                    (s, v) -> s.libraryTickMillis = v,
                    s -> s.libraryTickMillis).add()
            .append(new KeyedCodec<>("LibraryCompiled", Codec.STRING),
                    (s, v) -> s.setDelimited(s.libraryCompiled, v),
                    s -> String.join(",", s.libraryCompiled)).add()
            .append(new KeyedCodec<>("LibraryRedeemed", Codec.STRING),
                    (s, v) -> s.setLibraryRedeemedString(v),
                    s -> s.getLibraryRedeemedString()).add()
            .append(new KeyedCodec<>("LibraryPatrons", Codec.STRING),
                    (s, v) -> s.setLibraryPatronsString(v),
                    s -> s.getLibraryPatronsString()).add()
            .append(new KeyedCodec<>("LegacyCount", Codec.INTEGER),
                    (s, v) -> s.legacyCount = v,
                    s -> s.legacyCount).add()
            .build();

    /** Sentinel for a sect that owns no hall (a Forming sect). */
    public static final int NO_HALL_TIER = -1;

    /**
     * How a sect takes in new members. {@link #INVITE} is the default: joining
     * needs an invitation. {@link #REQUEST} lets an outsider apply, which a
     * leader or elder then accepts or rejects. {@link #OPEN} lets anyone join
     * outright.
     */
    public enum JoinPolicy {
        /**
         * Declared order only lists the choices. INVITE is the value an unknown or missing name
         * falls back to.
         */
        INVITE,
        REQUEST,
        OPEN;

        /** Resolves a name to a policy, falling back to INVITE (the safe default). */
        public static JoinPolicy fromName(@Nullable String name) {
            // Matching trims the name and ignores case, so " open " resolves to OPEN. Null, blank
            // or unknown names all give INVITE.
            if (name != null) {
                for (JoinPolicy p : values()) {
                    if (p.name().equalsIgnoreCase(name.trim())) {
                        return p;
                    }
                }
            }
            return INVITE;
        }
    }

    /**
     * Every string field starts empty rather than null, so the isEmpty checks below need no null
     * guard for values set through this class.
     */
    private String name = "";
    /** Short tag shown beside the name. Empty when none was set. */
    private String abbreviation = "";
    /** UUID string of the one leader. */
    private String leaderUuid = "";
    /** Concurrent set so add/remove from several threads is safe. */
    private final Set<String> memberUuids = new CopyOnWriteArraySet<>();

    /** World housing the hall chunk. Empty while the sect owns no hall. */
    private volatile String hallWorld = "";
    /** The hall chunk coordinates (valid only once a hall is set). */
    private volatile int hallChunkX;
    /**
     * The hall fields are volatile, so a write on one thread is visible to readers on others. The
     * four fields are still written one at a time in setHall.
     */
    private volatile int hallChunkZ;
    /** Tier of the vein the hall was earned from, or {@link #NO_HALL_TIER}. */
    private volatile int hallVeinTier = NO_HALL_TIER;
    /** Millis the hall was claimed. Zero until set. */
    private volatile long hallClaimedAtMillis;

    /** Members holding the elder rank. */
    private final Set<String> elderUuids = new CopyOnWriteArraySet<>();
    /** Inner ring. Other members are outer disciples. */
    private final Set<String> innerUuids = new CopyOnWriteArraySet<>();

    /** How outsiders may enter: invite, request, or open. Defaults to INVITE. */
    private String joinPolicy = JoinPolicy.INVITE.name();
    /** A short declaration, empty when none was set. */
    private String motto = "";
    /** Outsiders who filed a request under a {@link JoinPolicy#REQUEST} policy. */
    private final Set<String> joinRequestUuids = new CopyOnWriteArraySet<>();

    /** Id of the technique inscribed as the sect's emblem, empty if none. */
    private String inscribedTechnique = "";
    /** Id of the chosen banner pattern, empty until one is picked. */
    private String bannerId = "";

    /** The sect's dao, stored by element name, empty if none. */
    private String dao = "";
    /** Cumulative sect XP. */
    private float xp;
    /** Achieved level, 0 by default. */
    private int level;

    /** Buildings raised on the hall. Empty until the walls rise. */
    private final List<SectBuilding> buildings = new CopyOnWriteArrayList<>();

    /** Hall permission bitmask, set bits meaning allowed, for outsiders. Zero by default. */
    private int hallOutsiderAllow;
    /** Hall deny bitmask, set bits meaning blocked, for members. Zero by default. */
    private int hallMemberDeny;
    /** Outsiders trusted on the hall. */
    private final Set<String> trustedUuids = new CopyOnWriteArraySet<>();

    /** Contribution balance per member, the sect currency. */
    private final Map<String, Integer> contributionByMember = new ConcurrentHashMap<>();

    /** Members holding a one-shot right to inscribe the sect technique. */
    private final Set<String> inscriptionRightUuids = new CopyOnWriteArraySet<>();
    /** Per (member, mission) progress and cooldown, under "uuid|missionId" keys. */
    private final Map<String, MissionProgress> missionProgressByKey = new ConcurrentHashMap<>();
    /** Offers listed in the sect pavilion. */
    private final List<PavilionOffer> pavilionOffers = new CopyOnWriteArrayList<>();

    /** The technique the library is compiling, empty when none. */
    private String librarySubject = "";
    /** Progress accrued toward the current subject. */
    private float libraryProgress;
    /** Currency stockpiled for the library. */
    private int libraryFunding;
    /** The last library tick millis. */
    private long libraryTickMillis;
    /** Techniques the sect has fully compiled, which members can redeem. */
    private final Set<String> libraryCompiled = new CopyOnWriteArraySet<>();
    /** Techniques each member has already redeemed from the library, keyed by member uuid. */
    private final Map<String, Set<String>> libraryRedeemedByMember = new ConcurrentHashMap<>();
    /** Lifetime currency funded to the library per member. */
    private final Map<String, Integer> libraryPatronTotals = new ConcurrentHashMap<>();

    /** Cumulative count of the sect's legacies. Only ever incremented. */
    private int legacyCount;

    /** A member's standing on one sect mission: the progress it has banked and when its cooldown ends. Immutable, replaced on write. */
    public static final class MissionProgress {
        /**
         * Both fields are final, so an update means putting a new instance into the map rather
         * than changing this one.
         */
        private final int progress;
        private final long cooldownUntilMillis;

        public MissionProgress(int progress, long cooldownUntilMillis) {
            this.progress = progress;
            this.cooldownUntilMillis = cooldownUntilMillis;
        }

        public int getProgress() { return progress; }

        public long getCooldownUntilMillis() { return cooldownUntilMillis; }

        /** Whether the cooldown is still running against the given clock. */
        public boolean isOnCooldown(long nowMillis) { return nowMillis < cooldownUntilMillis; }
    }

    /**
     * Used by the codec, which fills every field after construction. Until then hallVeinTier is
     * NO_HALL_TIER, so hasHall() is false.
     */
    public Sect() {
    }

    /**
     * Founds a Forming sect: records the name and leader and nothing else.
     * The roster holds only the leader, and the sect owns no hall.
     */
    public Sect(String name, UUID leader) {
        // The leader is also put on the roster, so isMember is true for the leader from the start.
        this.name = name;
        this.leaderUuid = leader.toString();
        this.memberUuids.add(leader.toString());
    }

    public String getName() {
        return name;
    }

    public String getLeaderUuid() {
        return leaderUuid;
    }

    /** Sets the leader. */
    public void setLeaderUuid(String leaderUuid) {
        this.leaderUuid = leaderUuid;
    }

    public boolean isLeader(UUID uuid) {
        // Compares against the stored string form. An empty leaderUuid never matches a real UUID.
        return leaderUuid.equals(uuid.toString());
    }

    public Set<String> getMemberUuids() {
        return memberUuids;
    }

    public boolean isMember(UUID uuid) {
        return memberUuids.contains(uuid.toString());
    }

    /** Adds to the roster immediately. */
    public void addMember(UUID uuid) {
        memberUuids.add(uuid.toString());
    }

    /**
     * Strips the member from every rank set and clears their contributions, inscription right and
     * mission records. The leader id, join requests, trust, library redemptions and patron totals
     * are not touched here.
     */
    public void removeMember(UUID uuid) {
        String id = uuid.toString();
        memberUuids.remove(id);
        innerUuids.remove(id);
        elderUuids.remove(id);
        contributionByMember.remove(id);
        inscriptionRightUuids.remove(id);
        // Goes through the uuid|missionId prefix, since mission entries are not keyed by the bare
        // uuid.
        clearMissionProgress(uuid);
    }

    /**
     * A member's tier, derived from the leader id and the elder and inner sets
     * so it can never drift out of agreement with them: the leader outranks
     * elders, elders outrank inner disciples, inner disciples outrank outer.
     */
    public enum Rank {
        /**
         * Declared from lowest to highest power.
         */
        OUTER("server.customUI.sect.roleOuter"),
        INNER("server.customUI.sect.roleInner"),
        ELDER("server.customUI.sect.roleElder"),
        PATRIARCH("server.customUI.sect.roleLeader");

        private final String translationKey;

        Rank(String translationKey) {
            this.translationKey = translationKey;
        }

        public String getTranslationKey() {
            return translationKey;
        }

        /** Resolves a tier name, defaulting to the bottom tier so corrupt data never grants power. */
        @Nonnull
        public static Rank fromName(@Nullable String name) {
            // Any name that does not match resolves to OUTER, so a bad stored value can only lower
            // a rank.
            if (name != null) {
                for (Rank rank : values()) {
                    if (rank.name().equalsIgnoreCase(name.trim())) {
                        return rank;
                    }
                }
            }
            return OUTER;
        }
    }

    /** The rank of a member, OUTER for anyone holding no higher rank (e.g. a join-request applicant). */
    @Nonnull
    public Rank rankOf(UUID uuid) {
        return rankOf(uuid.toString());
    }

    /** The rank of a member by id string, OUTER for anyone holding no higher rank. */
    @Nonnull
    public Rank rankOf(String uuidString) {
        // The leader is checked first, so a leader who is also in the elder or inner set still
        // reads as PATRIARCH. Likewise an elder also listed as inner reads as ELDER.
        if (leaderUuid.equals(uuidString)) {
            return Rank.PATRIARCH;
        }
        if (elderUuids.contains(uuidString)) {
            return Rank.ELDER;
        }
        if (innerUuids.contains(uuidString)) {
            return Rank.INNER;
        }
        // Does not check the roster, so a non-member also reads as OUTER.
        return Rank.OUTER;
    }

    /** True for members in the inner ring. */
    public boolean isInner(UUID uuid) {
        return innerUuids.contains(uuid.toString());
    }

    public Set<String> getInnerUuids() {
        return innerUuids;
    }

    /** Promotes to inner disciple. */
    public void addInner(UUID uuid) {
        innerUuids.add(uuid.toString());
    }

    public void removeInner(UUID uuid) {
        innerUuids.remove(uuid.toString());
    }

    public boolean hasHall() {
        // Both a tier other than NO_HALL_TIER and a non-empty world are required. A setHall call
        // with an empty world still leaves the sect reading as Forming.
        return hallVeinTier != NO_HALL_TIER && !hallWorld.isEmpty();
    }

    public String getHallWorld() {
        return hallWorld;
    }

    public int getHallChunkX() {
        return hallChunkX;
    }

    public int getHallChunkZ() {
        return hallChunkZ;
    }

    public int getHallVeinTier() {
        return hallVeinTier;
    }

    /** Records a freshly grounded hall, all fields written together. */
    public void setHall(String world, int chunkX, int chunkZ, int veinTier) {
        // Nothing here checks the tier, so passing NO_HALL_TIER records coordinates but keeps
        // hasHall() false.
        this.hallWorld = world;
        this.hallChunkX = chunkX;
        this.hallChunkZ = chunkZ;
        this.hallVeinTier = veinTier;
    }

    /** Reads when the hall was claimed. */
    public long getHallClaimedAtMillis() {
        return hallClaimedAtMillis;
    }

    public void setHallClaimedAtMillis(long hallClaimedAtMillis) {
        this.hallClaimedAtMillis = hallClaimedAtMillis;
    }

    /** Renames the sect. */
    public void setName(String name) {
        this.name = name;
    }

    /** The short tag shown beside the name, empty when none was set. */
    @Nonnull
    public String getAbbreviation() {
        // Guards against a null tag written directly to the field, such as one loaded through the
        // codec.
        return abbreviation == null ? "" : abbreviation;
    }

    /** Sets the short tag, empty for null. */
    public void setAbbreviation(@Nullable String abbreviation) {
        this.abbreviation = abbreviation == null ? "" : abbreviation;
    }

    /** True when this sect has a short tag to show beside its name. */
    public boolean hasAbbreviation() {
        return !getAbbreviation().isEmpty();
    }

    public boolean isElder(UUID uuid) {
        return elderUuids.contains(uuid.toString());
    }

    /** True for the leader and any elder, who all hold disciple-management power. */
    public boolean canManage(UUID uuid) {
        return isLeader(uuid) || isElder(uuid);
    }

    public Set<String> getElderUuids() {
        return elderUuids;
    }

    public void addElder(UUID uuid) {
        elderUuids.add(uuid.toString());
    }

    public void removeElder(UUID uuid) {
        elderUuids.remove(uuid.toString());
    }

    public JoinPolicy getJoinPolicy() {
        return JoinPolicy.fromName(joinPolicy);
    }

    public void setJoinPolicy(JoinPolicy policy) {
        this.joinPolicy = policy.name();
    }

    public String getMotto() {
        return motto;
    }

    /** Sets the short declaration, empty for null. */
    public void setMotto(String motto) {
        this.motto = motto == null ? "" : motto;
    }

    /** The chosen banner pattern id, empty until one is picked. */
    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId == null ? "" : bannerId;
    }

    /** The technique inscribed as the sect emblem, empty if none. */
    public String getInscribedTechnique() {
        return inscribedTechnique;
    }

    /** Inscribes the sect emblem technique, empty for null. */
    public void setInscribedTechnique(String techniqueId) {
        this.inscribedTechnique = techniqueId == null ? "" : techniqueId;
    }

    /** True when the sect has a technique inscribed as its emblem. */
    public boolean hasInscription() {
        return !inscribedTechnique.isEmpty();
    }

    public Set<String> getJoinRequestUuids() {
        return joinRequestUuids;
    }

    public boolean hasJoinRequest(UUID uuid) {
        return joinRequestUuids.contains(uuid.toString());
    }

    public void addJoinRequest(UUID uuid) {
        joinRequestUuids.add(uuid.toString());
    }

    public void removeJoinRequest(UUID uuid) {
        joinRequestUuids.remove(uuid.toString());
    }

    /** The sect's dao, {@code null} while none is set. */
    @Nullable
    public DaoElement getDao() {
        // The blank check keeps an unset dao from reaching fromName.
        return dao != null && !dao.isBlank() ? DaoElement.fromName(dao) : null;
    }

    /** Records the chosen dao, clearing it for null. */
    public void setDao(@Nullable DaoElement element) {
        this.dao = element == null ? "" : element.name();
    }

    /** True when the sect has a dao set. */
    public boolean hasDao() {
        return getDao() != null;
    }

    /** Cumulative sect XP. */
    public float getXp() {
        return xp;
    }

    /** Adds XP, positive amounts only so a bad delta never drains the pool. */
    public void addXp(float amount) {
        // The > 0 test also rejects NaN, so an amount of -5 or NaN leaves xp unchanged.
        if (amount > 0f) {
            this.xp += amount;
        }
    }

    /** The achieved level, 0 by default. */
    public int getLevel() {
        return level;
    }

    /** Sets the level, floored at zero. */
    public void setLevel(int level) {
        // A value of -3 is stored as 0.
        this.level = Math.max(0, level);
    }

    /** The buildings raised on the hall, empty until anything is built. */
    @Nonnull
    public List<SectBuilding> getBuildings() {
        return buildings;
    }

    /** The building standing at the chunk, or null when there is none. */
    @Nullable
    public SectBuilding getBuildingAt(@Nullable String world, int chunkX, int chunkZ) {
        for (SectBuilding building : buildings) {
            if (building.isAt(world, chunkX, chunkZ)) {
                return building;
            }
        }
        return null;
    }

    /** Encodes every building semicolon-joined via {@link SectBuilding#encode}. */
    private String getBuildingsString() {
        StringBuilder out = new StringBuilder();
        for (SectBuilding building : buildings) {
            if (out.length() > 0) {
                out.append(';');
            }
            out.append(building.encode());
        }
        return out.toString();
    }

    /** Decodes the building list, dropping malformed entries entirely. */
    private void setBuildingsString(@Nullable String value) {
        // Clearing first makes a reload replace the list instead of appending to it.
        buildings.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        // Entries that fail to decode are skipped, so one bad building does not drop the rest.
        for (String entry : value.split(";")) {
            SectBuilding building = SectBuilding.decode(entry);
            if (building != null) {
                buildings.add(building);
            }
        }
    }

    /** What non-members may do on the hall chunk. Nothing by default. */
    @Nonnull
    public LandPermissions getHallOutsiderPermissions() {
        // The outsider mask is stored as an allow mask, so its zero default grants nothing.
        return LandPermissions.of(hallOutsiderAllow);
    }

    /** Sets what non-members may do on the hall chunk. */
    public void setHallOutsiderPermissions(@Nonnull LandPermissions permissions) {
        this.hallOutsiderAllow = permissions.mask();
    }

    /** What sect members may do on the hall chunk. All allowed by default. */
    @Nonnull
    public LandPermissions getHallMemberPermissions() {
        // The member mask is stored inverted as a deny mask, so its zero default reads back as ~0,
        // with every bit allowed.
        return LandPermissions.of(~hallMemberDeny);
    }

    public void setHallMemberPermissions(@Nonnull LandPermissions permissions) {
        // Only bits in ALL can be denied. Allowing everything stores 0, the same as the default.
        this.hallMemberDeny = LandPermissions.ALL.mask() & ~permissions.mask();
    }

    /** Outsiders trusted on the hall. */
    @Nonnull
    public Set<String> getTrustedUuids() {
        return trustedUuids;
    }

    public boolean isTrusted(UUID uuid) {
        return trustedUuids.contains(uuid.toString());
    }

    public void addTrusted(UUID uuid) {
        trustedUuids.add(uuid.toString());
    }

    public void removeTrusted(UUID uuid) {
        trustedUuids.remove(uuid.toString());
    }

    /** A member's contribution balance. Zero for an unknown member. */
    public int getContribution(@Nonnull UUID uuid) {
        Integer value = contributionByMember.get(uuid.toString());
        return value == null ? 0 : value;
    }

    /** Credits contribution toward the sect. Non-positive amounts are ignored. */
    public void addContribution(@Nonnull UUID uuid, int amount) {
        if (amount <= 0) {
            return;
        }
        contributionByMember.merge(uuid.toString(), amount, Integer::sum);
    }

    /**
     * Spends contribution when it covers the cost, atomically under the entry
     * lock so two racing spends cannot both pass the check on one balance.
     * Returns true when it spent, false when the member is short.
     */
    public boolean spendContribution(@Nonnull UUID uuid, int amount) {
        if (amount <= 0) {
            // A non-positive cost counts as paid and leaves the balance alone.
            return true;
        }
        // The one-element array lets the lambda report the outcome, since a lambda cannot assign a
        // local variable.
        boolean[] spent = {false};
        contributionByMember.compute(uuid.toString(), (id, current) -> {
            int balance = current == null ? 0 : current;
            if (balance < amount) {
                // Returning the existing value leaves the entry unchanged, and a missing entry
                // stays missing.
                return current;
            }
            spent[0] = true;
            int remaining = balance - amount;
            // Returning null removes the entry, so a balance spent down to zero leaves no key.
            // Spending 30 from 30 removes the key, and spending 10 from 30 leaves 20.
            return remaining == 0 ? null : remaining;
        });
        return spent[0];
    }

    /** The member contribution map, unmodifiable. */
    @Nonnull
    public java.util.Map<String, Integer> getContributionByMember() {
        // This is a read-only view, so it shows later changes but callers cannot write through it.
        return java.util.Collections.unmodifiableMap(contributionByMember);
    }

    /** Encodes every nonzero entry comma-joined as uuid:amount, dropping zeros. */
    private String getContributionString() {
        StringBuilder out = new StringBuilder();
        for (java.util.Map.Entry<String, Integer> entry : contributionByMember.entrySet()) {
            // Zero balances are skipped, so they are not written back out. Negative values are
            // still written.
            if (entry.getValue() == null || entry.getValue() == 0) {
                continue;
            }
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return out.toString();
    }

    /** Decodes the contribution map, dropping malformed entries entirely. */
    private void setContributionString(@Nullable String value) {
        contributionByMember.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String entry : value.split(",")) {
            // Keys are UUID strings with no colon, so the last ':' separates the amount. A sep of
            // -1 (no colon) or 0 (empty key) skips the entry.
            int sep = entry.lastIndexOf(':');
            if (sep <= 0) {
                continue;
            }
            try {
                // Any integer that parses is accepted, including a negative one.
                contributionByMember.put(entry.substring(0, sep).trim(),
                        Integer.parseInt(entry.substring(sep + 1).trim()));
            } catch (NumberFormatException ignored) {
                // skip malformed entries
            }
        }
    }

    /** Whether the member holds a one-shot right to inscribe the sect technique. */
    public boolean hasInscriptionRight(@Nonnull UUID uuid) {
        return inscriptionRightUuids.contains(uuid.toString());
    }

    /** Grants the inscription right to a member. */
    public void grantInscriptionRight(@Nonnull UUID uuid) {
        inscriptionRightUuids.add(uuid.toString());
    }

    /** Consumes the inscription right. Returns true when there was one to consume. */
    public boolean consumeInscriptionRight(@Nonnull UUID uuid) {
        // Set.remove reports whether the id was present, which makes the right single-use: a
        // second call returns false.
        return inscriptionRightUuids.remove(uuid.toString());
    }

    /** A member's standing on one mission. An untouched mission reads as zero with no cooldown. */
    @Nonnull
    public MissionProgress getMissionProgress(@Nonnull UUID uuid, @Nonnull String missionId) {
        MissionProgress progress = missionProgressByKey.get(progressKey(uuid, missionId));
        // A missing record yields a fresh zero entry that is not stored, so reading never adds
        // keys to the map.
        return progress == null ? new MissionProgress(0, 0L) : progress;
    }

    /** Records a member's progress and cooldown on one mission, replacing the prior entry. */
    public void setMissionProgress(
            @Nonnull UUID uuid, @Nonnull String missionId, int progress, long cooldownUntilMillis) {
        missionProgressByKey.put(progressKey(uuid, missionId),
                new MissionProgress(progress, cooldownUntilMillis));
    }

    /** The progress-map key for one member and mission. */
    @Nonnull
    private static String progressKey(@Nonnull UUID uuid, @Nonnull String missionId) {
        // The UUID's string form has no '|', so the first pipe in a key always ends the member
        // part.
        return uuid + "|" + missionId;
    }

    /** Forgets every mission record a departing member carried. */
    private void clearMissionProgress(@Nonnull UUID uuid) {
        // The trailing pipe ties the prefix to this exact uuid.
        String prefix = uuid + "|";
        missionProgressByKey.keySet().removeIf(key -> key.startsWith(prefix));
    }

    /** Encodes the progress map semicolon-joined as uuid:missionId:progress:cooldown, dropping all-zero entries. */
    private String getMissionProgressString() {
        StringBuilder out = new StringBuilder();
        for (java.util.Map.Entry<String, MissionProgress> entry : missionProgressByKey.entrySet()) {
            // The first '|' is used, because the uuid part cannot contain one.
            int sep = entry.getKey().indexOf('|');
            if (sep <= 0) {
                continue;
            }
            MissionProgress p = entry.getValue();
            // An entry with no progress and no cooldown reads the same as an absent one, so it is
            // not written.
            if (p.getProgress() <= 0 && p.getCooldownUntilMillis() <= 0L) {
                continue;
            }
            if (out.length() > 0) {
                out.append(';');
            }
            // Written as uuid:missionId:progress:cooldown. The load side needs exactly four ':'
            // fields, so a mission id containing ':' or ';' will not be read back.
            out.append(entry.getKey(), 0, sep).append(':')
                    .append(entry.getKey(), sep + 1, entry.getKey().length()).append(':')
                    .append(p.getProgress()).append(':')
                    .append(p.getCooldownUntilMillis());
        }
        return out.toString();
    }

    /** Decodes the progress map, dropping malformed entries entirely. */
    private void setMissionProgressString(@Nullable String value) {
        missionProgressByKey.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String row : value.split(";")) {
            // A row that does not split into exactly four fields is skipped whole.
            String[] parts = row.split(":");
            if (parts.length != 4) {
                continue;
            }
            try {
                // Rebuilds the in-memory uuid|missionId key from the two stored fields.
                String key = parts[0].trim() + '|' + parts[1].trim();
                missionProgressByKey.put(key, new MissionProgress(
                        Integer.parseInt(parts[2].trim()), Long.parseLong(parts[3].trim())));
            } catch (NumberFormatException ignored) {
                // skip malformed entries
            }
        }
    }

    /** The offers currently listed in the pavilion. */
    @Nonnull
    public List<PavilionOffer> getPavilionOffers() {
        return pavilionOffers;
    }

    /** Looks up one offer by id, ignoring case, null if it is not listed. */
    @Nullable
    public PavilionOffer getPavilionOffer(@Nullable String id) {
        // Returns early so a null id never reaches equalsIgnoreCase.
        if (id == null) {
            return null;
        }
        for (PavilionOffer offer : pavilionOffers) {
            if (offer.getId().equalsIgnoreCase(id)) {
                return offer;
            }
        }
        return null;
    }

    /** Lists an offer, replacing any existing entry with the same id. */
    public void putPavilionOffer(@Nonnull PavilionOffer offer) {
        // Matching ignores case, so "Herb" replaces "herb". The replacement goes to the end of the
        // list.
        pavilionOffers.removeIf(existing -> existing.getId().equalsIgnoreCase(offer.getId()));
        pavilionOffers.add(offer);
    }

    /** Delists an offer by id, true when one was removed. */
    public boolean removePavilionOffer(@Nullable String id) {
        // A null id removes nothing and returns false.
        return id != null
                && pavilionOffers.removeIf(offer -> offer.getId().equalsIgnoreCase(id));
    }

    /** Encodes the pavilion offers semicolon-joined via {@link PavilionOffer#encode}. */
    private String getPavilionOffersString() {
        StringBuilder out = new StringBuilder();
        for (PavilionOffer offer : pavilionOffers) {
            if (out.length() > 0) {
                out.append(';');
            }
            out.append(offer.encode());
        }
        return out.toString();
    }

    /** Decodes the pavilion offers, dropping malformed entries entirely. */
    private void setPavilionOffersString(@Nullable String value) {
        pavilionOffers.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String entry : value.split(";")) {
            // Offers that fail to decode are skipped, and the rest still load.
            PavilionOffer offer = PavilionOffer.decode(entry);
            if (offer != null) {
                pavilionOffers.add(offer);
            }
        }
    }

    /** The technique being compiled, empty when the library has no subject set. */
    @Nonnull
    public String getLibrarySubject() {
        return librarySubject;
    }

    /** Sets the compile subject, empty for null. */
    public void setLibrarySubject(@Nullable String techniqueId) {
        this.librarySubject = techniqueId == null ? "" : techniqueId;
    }

    /** True when the library has a subject set. */
    public boolean hasLibrarySubject() {
        return !librarySubject.isEmpty();
    }

    /** The progress banked toward the current subject. */
    public float getLibraryProgress() {
        return libraryProgress;
    }

    /** Sets the banked progress, clamped to the non-negative band. */
    public void setLibraryProgress(float libraryProgress) {
        // A value of -2.5 is stored as 0.
        this.libraryProgress = Math.max(0f, libraryProgress);
    }

    /** Currency stockpiled for the library, floored at zero. */
    public int getLibraryFunding() {
        return libraryFunding;
    }

    public void setLibraryFunding(int libraryFunding) {
        // A value of -10 is stored as 0.
        this.libraryFunding = Math.max(0, libraryFunding);
    }

    /** The last library tick millis. */
    public long getLibraryTickMillis() {
        return libraryTickMillis;
    }

    public void setLibraryTickMillis(long libraryTickMillis) {
        this.libraryTickMillis = libraryTickMillis;
    }

    /** The compiled techniques members can redeem. */
    @Nonnull
    public Set<String> getLibraryCompiled() {
        return libraryCompiled;
    }

    public boolean hasCompiled(@Nonnull String techniqueId) {
        return libraryCompiled.contains(techniqueId);
    }

    public void addLibraryCompiled(@Nonnull String techniqueId) {
        libraryCompiled.add(techniqueId);
    }

    /** Whether a member has already redeemed this technique from the library, the one-time-redeem guard. */
    public boolean hasRedeemed(@Nonnull UUID uuid, @Nonnull String techniqueId) {
        Set<String> redeemed = libraryRedeemedByMember.get(uuid.toString());
        return redeemed != null && redeemed.contains(techniqueId);
    }

    public void markRedeemed(@Nonnull UUID uuid, @Nonnull String techniqueId) {
        // Each member's set is made on first use and is a concurrent set, so later adds from
        // several threads share it.
        libraryRedeemedByMember
                .computeIfAbsent(uuid.toString(), key -> ConcurrentHashMap.newKeySet())
                .add(techniqueId);
    }

    /** Lifetime currency a member has funded to the library, zero for a non-patron. */
    public int getLibraryPatronTotal(@Nonnull UUID uuid) {
        Integer value = libraryPatronTotals.get(uuid.toString());
        return value == null ? 0 : value;
    }

    /** Credits patron standing to a member. Positive amounts only. */
    public void addLibraryPatronTotal(@Nonnull UUID uuid, int amount) {
        if (amount <= 0) {
            return;
        }
        libraryPatronTotals.merge(uuid.toString(), amount, Integer::sum);
    }

    /** The patron totals, unmodifiable. */
    @Nonnull
    public java.util.Map<String, Integer> getLibraryPatronTotals() {
        return java.util.Collections.unmodifiableMap(libraryPatronTotals);
    }

    /** Encodes the redemption map, member uuid then pipe-joined ids, semicolon-rowed. */
    private String getLibraryRedeemedString() {
        StringBuilder out = new StringBuilder();
        for (java.util.Map.Entry<String, Set<String>> entry : libraryRedeemedByMember.entrySet()) {
            // Members with no redemptions are skipped, so the row format never has an empty id
            // list.
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(';');
            }
            // Written as uuid:id1|id2. Technique ids must not contain '|', ':' or ';'.
            out.append(entry.getKey()).append(':').append(String.join("|", entry.getValue()));
        }
        return out.toString();
    }

    /** Decodes the redemption map, dropping malformed rows entirely. */
    private void setLibraryRedeemedString(@Nullable String value) {
        libraryRedeemedByMember.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String row : value.split(";")) {
            // The first ':' is used because a UUID contains none.
            int sep = row.indexOf(':');
            if (sep <= 0) {
                continue;
            }
            String uuid = row.substring(0, sep).trim();
            String techs = row.substring(sep + 1);
            if (uuid.isEmpty() || techs.isBlank()) {
                continue;
            }
            Set<String> set = ConcurrentHashMap.newKeySet();
            // The pipe is escaped because split takes a regular expression, and a bare "|" would
            // split between every character.
            for (String tech : techs.split("\\|")) {
                String trimmed = tech.trim();
                if (!trimmed.isEmpty()) {
                    set.add(trimmed);
                }
            }
            // A row whose ids were all blank adds no empty set, matching what the encoder writes.
            if (!set.isEmpty()) {
                libraryRedeemedByMember.put(uuid, set);
            }
        }
    }

    /** Encodes the patron totals comma-joined as uuid:amount, dropping zeros. */
    private String getLibraryPatronsString() {
        StringBuilder out = new StringBuilder();
        for (java.util.Map.Entry<String, Integer> entry : libraryPatronTotals.entrySet()) {
            // Zero totals are skipped. addLibraryPatronTotal only adds positive amounts, so a zero
            // here can only come from loaded data.
            if (entry.getValue() == null || entry.getValue() == 0) {
                continue;
            }
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return out.toString();
    }

    /** Decodes the patron totals, dropping malformed entries entirely. */
    private void setLibraryPatronsString(@Nullable String value) {
        libraryPatronTotals.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String entry : value.split(",")) {
            int sep = entry.lastIndexOf(':');
            if (sep <= 0) {
                continue;
            }
            try {
                libraryPatronTotals.put(
                        entry.substring(0, sep).trim(),
                        Integer.parseInt(entry.substring(sep + 1).trim()));
            } catch (NumberFormatException ignored) {
                // skip malformed entries
            }
        }
    }

    /** The cumulative legacy count. */
    public int getLegacyCount() {
        return legacyCount;
    }

    /** Bumps the legacy count by one. */
    public void incrementLegacyCount() {
        // Increments only, with no upper bound check.
        this.legacyCount++;
    }

    /** Encodes the member set comma-joined for the CODEC. */
    private String getMembersString() {
        // Joined in the set's iteration order with no spaces. An empty roster encodes as "".
        return String.join(",", memberUuids);
    }

    /** Decodes a comma-joined member string, dropping blank entries. */
    private void setMembersString(@Nullable String value) {
        setDelimited(memberUuids, value);
    }

    /** Decodes a comma-joined string into the target set, dropping blank entries. */
    private void setDelimited(java.util.Set<String> target, @Nullable String value) {
        // Clearing first means the loaded string replaces the set completely, and a null or blank
        // value leaves it empty.
        target.clear();
        if (value == null || value.isBlank()) {
            return;
        }
        for (String entry : value.split(",")) {
            // Entries are trimmed and blanks dropped, so "a, ,b" loads as {a, b}. Repeated ids
            // collapse into one, since the target is a set.
            String trimmed = entry.trim();
            if (!trimmed.isEmpty()) {
                target.add(trimmed);
            }
        }
    }
}
