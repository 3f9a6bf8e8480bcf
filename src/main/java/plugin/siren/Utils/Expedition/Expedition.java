package plugin.siren.Utils.Expedition;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One ledger entry: a beast sent away on an expedition. It snapshots the species and level the
 * beast had when it left, and records how much of the reward has been handed over so far, so a
 * claim that only partly fits the inventory can be finished later without paying anything twice.
 */
public class Expedition {

    /**
     * The key strings are the persisted field names. Renaming one stops that field from loading in
     * saved ledgers.
     */
    public static final BuilderCodec<Expedition> CODEC = BuilderCodec.<Expedition>builder(Expedition.class, Expedition::new)
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),
                    (e, v) -> e.ownerUuid = v, e -> e.ownerUuid).add()
            .append(new KeyedCodec<>("TypeId", Codec.STRING),
                    (e, v) -> e.typeId = v, e -> e.typeId).add()
            .append(new KeyedCodec<>("SpeciesRoleId", Codec.STRING),
                    (e, v) -> e.speciesRoleId = v, e -> e.speciesRoleId).add()
            .append(new KeyedCodec<>("BeastGlobalLevel", Codec.INTEGER),
                    (e, v) -> e.beastGlobalLevel = v, e -> e.beastGlobalLevel).add()
            .append(new KeyedCodec<>("SentAtMillis", Codec.LONG),
                    (e, v) -> e.sentAtMillis = v, e -> e.sentAtMillis).add()
            .append(new KeyedCodec<>("ReadyAtMillis", Codec.LONG),
                    (e, v) -> e.readyAtMillis = v, e -> e.readyAtMillis).add()
            // ── Delivery progress ─────────────────────────────────────────────
            .append(new KeyedCodec<>("DeliveredAmount", Codec.INTEGER),
                    (e, v) -> e.deliveredAmount = v, e -> e.deliveredAmount).add()
            .append(new KeyedCodec<>("ManualRolled", Codec.BOOLEAN),
                    (e, v) -> e.manualRolled = v, e -> e.manualRolled).add()
            .append(new KeyedCodec<>("ManualItemId", Codec.STRING),
                    (e, v) -> e.manualItemId = v, e -> e.manualItemId).add()
            .append(new KeyedCodec<>("XpGranted", Codec.BOOLEAN),
                    (e, v) -> e.xpGranted = v, e -> e.xpGranted).add()
            .append(new KeyedCodec<>("Claimed", Codec.BOOLEAN),
                    (e, v) -> e.claimed = v, e -> e.claimed).add()
            .build();

    /**
     * Fields start empty rather than null so the manager's comparisons work on an entry built by
     * the no-arg constructor.
     */
    private String ownerUuid = "";
    private String typeId = "";
    private String speciesRoleId = "";
    private int beastGlobalLevel;
    private long sentAtMillis;
    private long readyAtMillis;

    private int deliveredAmount;
    private boolean manualRolled;
    /**
     * Empty means no manual is owed: none dropped, or it was already delivered.
     */
    private String manualItemId = "";
    private boolean xpGranted;
    private boolean claimed;

    /**
     * Required by the codec factory, which fills the fields through the setters above.
     */
    public Expedition() {
    }

    public Expedition(String ownerUuid, String typeId, String speciesRoleId, int beastGlobalLevel,
                      long sentAtMillis, long readyAtMillis) {
        this.ownerUuid = ownerUuid;
        this.typeId = typeId;
        this.speciesRoleId = speciesRoleId;
        this.beastGlobalLevel = beastGlobalLevel;
        this.sentAtMillis = sentAtMillis;
        this.readyAtMillis = readyAtMillis;
    }

    public String getOwnerUuid() { return ownerUuid; }
    public String getTypeId() { return typeId; }
    public String getSpeciesRoleId() { return speciesRoleId; }
    public int getBeastGlobalLevel() { return beastGlobalLevel; }

    /** A wall-clock timer: ready at or after its end time, whether or not the server ran. */
    public boolean isReady(long nowMillis) {
        return nowMillis >= readyAtMillis;
    }

    /** Millis left until ready; 0 once ready. */
    public long remainingMillis(long nowMillis) {
        return Math.max(0L, readyAtMillis - nowMillis);
    }

    public int getDeliveredAmount() { return deliveredAmount; }
    public void setDeliveredAmount(int deliveredAmount) { this.deliveredAmount = deliveredAmount; }
    public boolean isManualRolled() { return manualRolled; }
    public void setManualRolled(boolean manualRolled) { this.manualRolled = manualRolled; }

    public String getManualItemId() { return manualItemId == null ? "" : manualItemId; }

    /** Null is stored as empty, which reads as "no manual owed". */
    public void setManualItemId(String manualItemId) { this.manualItemId = manualItemId == null ? "" : manualItemId; }

    public boolean isXpGranted() { return xpGranted; }
    public void setXpGranted(boolean xpGranted) { this.xpGranted = xpGranted; }
    public void setClaimed(boolean claimed) { this.claimed = claimed; }
}
