package plugin.siren.Utils.Rival;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persisted per-player nemesis records.
 *
 * <p>The records are stored as an array of {@link NemesisRecord} entries; lookups are linear.
 */
public class RivalNemesisData {

    /**
     * Codec used by the {@code Config<T>} round-trip. Persists the full {@link #Nemeses} array.
     */
    public static final BuilderCodec<RivalNemesisData> CODEC = BuilderCodec.builder(RivalNemesisData.class, RivalNemesisData::new)
            .append(new KeyedCodec<>("Nemeses", ArrayCodec.ofBuilderCodec(NemesisRecord.CODEC, NemesisRecord[]::new)),
                    (d, v) -> d.Nemeses = v, d -> d.Nemeses)
            .add()
            .build();
    /**
     * The array starts empty, so on a new instance getRecord loops over nothing and returns null.
     */
    private NemesisRecord[] Nemeses = new NemesisRecord[0];

    public NemesisRecord[] getNemeses() {
        return Nemeses;
    }

    public void setNemeses(NemesisRecord[] value) {
        this.Nemeses = value;
    }

    /**
     * Looks up the record for a single player UUID. Returns {@code null} if the player has no nemesis on file.
     */
    public synchronized @Nullable NemesisRecord getRecord(@Nonnull String playerUuid) {
        for (NemesisRecord record : Nemeses) {
            // UUIDs are compared case-insensitively, so upper- and lower-case forms of the same
            // UUID find the same record. The first match wins.
            if (record.getPlayerUuid().equalsIgnoreCase(playerUuid)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Replaces (or inserts) a record. If a record with the same {@code playerUuid} already exists it is overwritten;
     * otherwise the new record is appended.
     */
    public synchronized void putRecord(@Nonnull NemesisRecord record) {
        // The array is copied into a mutable list and replaced wholesale rather than edited in
        // place. Any array returned earlier by getNemeses is left unchanged. List.of throws on a
        // null element.
        List<NemesisRecord> list = new java.util.ArrayList<>(java.util.List.of(this.Nemeses));
        for (int i = 0; i < list.size(); i++) {
            // This uses the same case-insensitive match as getRecord, which keeps at most one
            // entry per player as long as every write goes through here.
            if (list.get(i).getPlayerUuid().equalsIgnoreCase(record.getPlayerUuid())) {
                list.set(i, record);
                this.Nemeses = list.toArray(new NemesisRecord[0]);
                return;
            }
        }
        // With no match, the record is appended, and existing entries keep their order.
        list.add(record);
        this.Nemeses = list.toArray(new NemesisRecord[0]);
    }

    /**
     * One persisted nemesis record.
     */
    public static final class NemesisRecord {
        /**
         * The key strings are the stored format. Renaming one means existing files no longer fill
         * that field on load.
         */
        public static final BuilderCodec<NemesisRecord> CODEC = BuilderCodec.builder(NemesisRecord.class, NemesisRecord::new)
                .append(new KeyedCodec<>("PlayerUuid", Codec.STRING), (r, v) -> r.playerUuid = v, r -> r.playerUuid).add()
                .append(new KeyedCodec<>("Name", Codec.STRING), (r, v) -> r.name = v, r -> r.name).add()
                .append(new KeyedCodec<>("Tier", Codec.INTEGER), (r, v) -> r.tier = v, r -> r.tier).add()
                .append(new KeyedCodec<>("WinsAgainstPlayer", Codec.INTEGER), (r, v) -> r.winsAgainstPlayer = v,
                        r -> r.winsAgainstPlayer).add()
                .append(new KeyedCodec<>("LossesAgainstPlayer", Codec.INTEGER), (r, v) -> r.lossesAgainstPlayer = v,
                        r -> r.lossesAgainstPlayer).add()
                .append(new KeyedCodec<>("LastEncounterMillis", Codec.LONG), (r, v) -> r.lastEncounterMillis = v,
                        r -> r.lastEncounterMillis).add()
                .append(new KeyedCodec<>("Retired", Codec.BOOLEAN), (r, v) -> r.retired = v, r -> r.retired).add()
                .build();
        /** UUID string form (canonical {@link java.util.UUID#toString()}). */
        private String playerUuid = "";
        /** Generated nemesis name from the name pool. */
        private String name = "";
        /** Current nemesis tier (1-based). See {@link RivalNemesisManager#tierMultiplier(int)}. */
        private int tier;
        /** Number of times the nemesis defeated this player. */
        private int winsAgainstPlayer;
        /** Number of times this player defeated the nemesis. Used to retire it at the configured threshold. */
        private int lossesAgainstPlayer;
        /** Wall-clock epoch millis of the most recent encounter. */
        private long lastEncounterMillis;
        /** True once the player beat their nemesis {@code rivalNemesisWinsToRetire} times. */
        private boolean retired;
        /**
         * The codec uses this constructor. Fields keep their defaults (empty strings, zeros,
         * false) for any key not decoded.
         */
        public NemesisRecord() {
        }
        /**
         * Constructor for a freshly minted nemesis after a player loss.
         */
        public NemesisRecord(@Nonnull String playerUuid, @Nonnull String name, int tier, long lastEncounterMillis) {
            // The tier is stored exactly as given. Both counters start at 0 and the record starts
            // active.
            this.playerUuid = playerUuid;
            this.name = name;
            this.tier = tier;
            this.winsAgainstPlayer = 0;
            this.lossesAgainstPlayer = 0;
            this.lastEncounterMillis = lastEncounterMillis;
            this.retired = false;
        }
        public @Nonnull String getPlayerUuid() {
            return playerUuid;
        }
        public @Nonnull String getName() {
            return name;
        }
        public int getTier() {
            return tier;
        }
        public void setTier(int tier) {
            this.tier = tier;
        }
        public int getWinsAgainstPlayer() {
            return winsAgainstPlayer;
        }
        public void setWinsAgainstPlayer(int value) {
            this.winsAgainstPlayer = value;
        }
        public int getLossesAgainstPlayer() {
            return lossesAgainstPlayer;
        }
        public void setLossesAgainstPlayer(int value) {
            this.lossesAgainstPlayer = value;
        }
        public long getLastEncounterMillis() {
            return lastEncounterMillis;
        }
        public void setLastEncounterMillis(long value) {
            this.lastEncounterMillis = value;
        }
        public boolean isRetired() {
            return retired;
        }
        public void setRetired(boolean retired) {
            this.retired = retired;
        }
    }
}
