package plugin.siren.Utils.Dwelling;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Land.LandPermissions;

/**
 * One claimed dwelling on a single chunk: a player's personal cave abode, or a sect's spring
 * (when {@link #getSectName()} is set). It records the vein tier the chunk read when it was
 * founded, how long its upkeep is paid for, the Qi it has gathered for collection, its trusted
 * helpers and its land rules. Persisted through {@link #CODEC}.
 */
public class Dwelling {

    /**
     * Each key names one persisted field, so renaming a key strands data already saved under the
     * old name. The trusted set is stored comma-joined.
     */
    public static final BuilderCodec<Dwelling> CODEC = BuilderCodec.builder(Dwelling.class, Dwelling::new)
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),
                    (d, v) -> d.ownerUuid = v == null ? "" : v, d -> d.ownerUuid).add()
            .append(new KeyedCodec<>("SectName", Codec.STRING),
                    (d, v) -> d.sectName = v == null ? "" : v, d -> d.sectName).add()
            .append(new KeyedCodec<>("World", Codec.STRING),
                    (d, v) -> d.world = v == null ? "" : v, d -> d.world).add()
            .append(new KeyedCodec<>("ChunkX", Codec.INTEGER),
                    (d, v) -> d.chunkX = v, d -> d.chunkX).add()
            .append(new KeyedCodec<>("ChunkZ", Codec.INTEGER),
                    (d, v) -> d.chunkZ = v, d -> d.chunkZ).add()
            .append(new KeyedCodec<>("VeinTier", Codec.INTEGER),
                    (d, v) -> d.veinTier = v, d -> d.veinTier).add()
            .append(new KeyedCodec<>("UpkeepUntilMillis", Codec.LONG),
                    (d, v) -> d.upkeepUntilMillis = v, d -> d.upkeepUntilMillis).add()
            .append(new KeyedCodec<>("QiPool", Codec.FLOAT),
                    (d, v) -> d.qiPool = v, d -> d.qiPool).add()
            .append(new KeyedCodec<>("LastAccrualMillis", Codec.LONG),
                    (d, v) -> d.lastAccrualMillis = v, d -> d.lastAccrualMillis).add()
            .append(new KeyedCodec<>("Trusted", Codec.STRING),
                    (d, v) -> d.setTrustedString(v), d -> String.join(",", d.trustedUuids)).add()
            .append(new KeyedCodec<>("OutsiderAllow", Codec.INTEGER),
                    (d, v) -> d.outsiderAllow = v, d -> d.outsiderAllow).add()
            .append(new KeyedCodec<>("MemberDeny", Codec.INTEGER),
                    (d, v) -> d.memberDeny = v, d -> d.memberDeny).add()
            .build();

    /** Owner UUID string; for a spring, the leader who founded it. */
    private String ownerUuid = "";
    /** The owning sect for a spring, empty for a personal abode. */
    private String sectName = "";
    private String world = "";
    private int chunkX;
    private int chunkZ;
    /** Vein tier the chunk read at founding: 0 normal, 1 rich, 2 dragon. */
    private int veinTier;
    /** Upkeep is paid up to this instant; 0 when none was ever paid. */
    private long upkeepUntilMillis;
    /** Qi gathered and waiting for collection. */
    private float qiPool;
    /** The last time the pool was accrued; 0 until the first accrual anchors it. */
    private long lastAccrualMillis;
    private final Set<String> trustedUuids = new CopyOnWriteArraySet<>();
    /** Allow mask for outsiders; zero (nothing allowed) by default. */
    private int outsiderAllow;
    /** Deny mask for a spring's sect members; zero (everything allowed) by default. */
    private int memberDeny;

    /** Used by the codec, which fills every field after construction. */
    public Dwelling() {
    }

    public Dwelling(@Nonnull String ownerUuid, @Nonnull String sectName, @Nonnull String world,
                    int chunkX, int chunkZ, int veinTier, long nowMillis) {
        this.ownerUuid = ownerUuid;
        this.sectName = sectName;
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.veinTier = veinTier;
        this.lastAccrualMillis = nowMillis;
    }

    @Nonnull public String getOwnerUuid() { return ownerUuid; }
    @Nonnull public String getSectName() { return sectName; }
    /** True for a sect's spring, false for a personal abode. */
    public boolean isSect() { return !sectName.isEmpty(); }
    @Nonnull public String getWorld() { return world; }
    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }
    public int getVeinTier() { return veinTier; }

    public long getUpkeepUntilMillis() { return upkeepUntilMillis; }
    public void setUpkeepUntilMillis(long upkeepUntilMillis) { this.upkeepUntilMillis = upkeepUntilMillis; }

    public float getQiPool() { return qiPool; }
    public void setQiPool(float qiPool) { this.qiPool = Math.max(0f, qiPool); }

    public long getLastAccrualMillis() { return lastAccrualMillis; }
    public void setLastAccrualMillis(long lastAccrualMillis) { this.lastAccrualMillis = lastAccrualMillis; }

    void setSectName(@Nonnull String sectName) { this.sectName = sectName; }

    /** Whether this dwelling stands on the given chunk. A dwelling covers exactly one chunk. */
    public boolean encloses(@Nullable String world, int chunkX, int chunkZ) {
        return this.world.equals(world) && this.chunkX == chunkX && this.chunkZ == chunkZ;
    }

    public boolean isTrusted(@Nonnull UUID uuid) { return trustedUuids.contains(uuid.toString()); }
    @Nonnull public Set<String> getTrustedUuids() { return trustedUuids; }
    public void addTrusted(@Nonnull UUID uuid) { trustedUuids.add(uuid.toString()); }
    public void removeTrusted(@Nonnull UUID uuid) { trustedUuids.remove(uuid.toString()); }

    /** What outsiders may do here. Nothing by default. */
    @Nonnull
    public LandPermissions getOutsiderPermissions() { return LandPermissions.of(outsiderAllow); }
    public void setOutsiderPermissions(@Nonnull LandPermissions permissions) { this.outsiderAllow = permissions.mask(); }

    /** What a spring's sect members may do here. Everything by default (the deny mask reads inverted). */
    @Nonnull
    public LandPermissions getMemberPermissions() { return LandPermissions.of(~memberDeny); }
    public void setMemberPermissions(@Nonnull LandPermissions permissions) {
        this.memberDeny = LandPermissions.ALL.mask() & ~permissions.mask();
    }

    /** Decodes a comma-joined string into the trusted set, dropping blank entries. */
    private void setTrustedString(@Nullable String value) {
        trustedUuids.clear();
        if (value == null || value.isBlank()) return;
        for (String entry : value.split(",")) {
            String trimmed = entry.trim();
            if (!trimmed.isEmpty()) trustedUuids.add(trimmed);
        }
    }
}
