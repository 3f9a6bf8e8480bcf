/*
 * Holds the saved state of one duel tournament: its phase, round, entrants, bracket strings, prize
 * pool, a capped list of past champions, prize parcels held for players, and a timer for automatic
 * opening. CODEC maps each field to a named key, and the no-argument constructor supplies the
 * starting values. Getters give an empty value or the IDLE name when a field is null. Setters
 * store what they are given as is. addChampion is the only method that does more than read or
 * write a field; it keeps the history newest-first and within MAX_CHAMPION_HISTORY.
 */
package plugin.siren.Utils.DaoDuelTournament;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

public final class DaoDuelTournamentData {

    /**
     * Each entry pairs a key with a setter and a getter lambda that touch the field directly,
     * bypassing the null-guarding accessors. Entrants, champion history and stuck prizes reuse the
     * nested types' own codecs through ArrayCodec. Phase is kept as a plain string rather than the
     * enum.
     */
    public static final BuilderCodec<DaoDuelTournamentData> CODEC = BuilderCodec.builder(DaoDuelTournamentData.class, DaoDuelTournamentData::new)
            .append(new KeyedCodec<>("Phase", Codec.STRING),
                    (d, v) -> d.phase = v,
                    d -> d.phase).add()
            .append(new KeyedCodec<>("Round", Codec.INTEGER),
                    (d, v) -> d.round = v,
                    d -> d.round).add()
            .append(new KeyedCodec<>("Entrants", ArrayCodec.ofBuilderCodec(DaoDuelTournamentEntrant.CODEC, DaoDuelTournamentEntrant[]::new)),
                    (d, v) -> d.entrants = v,
                    d -> d.entrants).add()
            .append(new KeyedCodec<>("PendingPairs", Codec.STRING),
                    (d, v) -> d.pendingPairs = v,
                    d -> d.pendingPairs).add()
            .append(new KeyedCodec<>("Advanced", Codec.STRING),
                    (d, v) -> d.advanced = v,
                    d -> d.advanced).add()
            .append(new KeyedCodec<>("PrizePool", Codec.LONG),
                    (d, v) -> d.prizePool = v,
                    d -> d.prizePool).add()
            .append(new KeyedCodec<>("ChampionHistory", ArrayCodec.ofBuilderCodec(ChampionRecord.CODEC, ChampionRecord[]::new)),
                    (d, v) -> d.championHistory = v,
                    d -> d.championHistory).add()
            .append(new KeyedCodec<>("StuckPrizes", ArrayCodec.ofBuilderCodec(StuckPrizeParcel.CODEC, StuckPrizeParcel[]::new)),
                    (d, v) -> d.stuckPrizes = v,
                    d -> d.stuckPrizes).add()
            .append(new KeyedCodec<>("Champions", Codec.STRING),
                    (d, v) -> d.champions = v,
                    d -> d.champions).add()
            .append(new KeyedCodec<>("LastAutoOpenAttemptMillis", Codec.LONG),
                    (d, v) -> d.lastAutoOpenAttemptMillis = v,
                    d -> d.lastAutoOpenAttemptMillis).add()
            .build();

    /**
     * Limit applied by addChampion: after the new record is put first, entries beyond index 9 are
     * dropped.
     */
    public static final int MAX_CHAMPION_HISTORY = 10;

    /**
     * Stored as the enum constant's name. setPhase writes name() and getPhase returns the string
     * unparsed, so callers must convert it back with valueOf.
     */
    private String phase = DaoDuelTournamentPhase.IDLE.name();
    private int round = 1;
    private DaoDuelTournamentEntrant[] entrants = new DaoDuelTournamentEntrant[0];
    /**
     * pendingPairs, advanced and champions are free-form strings whose format is set by the code
     * that writes them; this class never reads their contents.
     */
    private String pendingPairs = "";
    private String advanced = "";
    private long prizePool = 0L;
    private ChampionRecord[] championHistory = new ChampionRecord[0];
    private StuckPrizeParcel[] stuckPrizes = new StuckPrizeParcel[0];
    private String champions = "";
    // Wall-clock millis of the last auto-open attempt.
    private long lastAutoOpenAttemptMillis = 0L;

    /**
     * Needed by the codec, which builds instances through DaoDuelTournamentData::new before it
     * fills in the fields.
     */
    public DaoDuelTournamentData() {
    }

    @Nonnull
    public String getPhase() {
        // A null phase reads as "IDLE", so a record without a phase behaves like an idle
        // tournament.
        return phase == null ? DaoDuelTournamentPhase.IDLE.name() : phase;
    }

    public void setPhase(@Nonnull DaoDuelTournamentPhase value) {
        this.phase = value.name();
    }

    public int getRound() {
        return round;
    }

    public void setRound(int value) {
        this.round = value;
    }

    @Nonnull
    public DaoDuelTournamentEntrant[] getEntrants() {
        // A new empty array is returned only when the field is null. Otherwise the stored array
        // itself comes back, so changing an element, such as calling setEliminated on an entrant,
        // changes the saved state.
        return entrants == null ? new DaoDuelTournamentEntrant[0] : entrants;
    }

    /**
     * Keeps the caller's array reference, so later writes to that array show up here.
     */
    public void setEntrants(@Nonnull DaoDuelTournamentEntrant[] value) {
        this.entrants = value;
    }

    @Nonnull
    public String getPendingPairs() {
        return pendingPairs == null ? "" : pendingPairs;
    }

    public void setPendingPairs(@Nonnull String value) {
        this.pendingPairs = value;
    }

    @Nonnull
    public String getAdvanced() {
        return advanced == null ? "" : advanced;
    }

    public void setAdvanced(@Nonnull String value) {
        this.advanced = value;
    }

    public long getPrizePool() {
        return prizePool;
    }

    public void setPrizePool(long value) {
        this.prizePool = value;
    }

    @Nonnull
    public ChampionRecord[] getChampionHistory() {
        return championHistory == null ? new ChampionRecord[0] : championHistory;
    }

    public void setChampionHistory(@Nonnull ChampionRecord[] value) {
        this.championHistory = value;
    }

    /**
     * Builds a new list with the record first and the older history after it, then trims from the
     * end. Example: with 10 stored records, the list grows to 11, the oldest (last) entry is
     * removed, and 10 remain with the new record at index 0.
     */
    public void addChampion(@Nonnull ChampionRecord record) {
        List<ChampionRecord> list = new ArrayList<>();
        list.add(record);
        // List.of throws NullPointerException on a null element, so the stored history must not
        // contain null entries when this runs.
        list.addAll(List.of(getChampionHistory()));
        while (list.size() > MAX_CHAMPION_HISTORY) {
            list.remove(list.size() - 1);
        }
        // Replaces the field with a new array, so an array returned by an earlier
        // getChampionHistory call no longer reflects the history.
        this.championHistory = list.toArray(new ChampionRecord[0]);
    }

    @Nonnull
    public StuckPrizeParcel[] getStuckPrizes() {
        return stuckPrizes == null ? new StuckPrizeParcel[0] : stuckPrizes;
    }

    public void setStuckPrizes(@Nonnull StuckPrizeParcel[] value) {
        this.stuckPrizes = value;
    }

    @Nonnull
    public String getChampions() {
        return champions == null ? "" : champions;
    }

    public void setChampions(@Nonnull String value) {
        this.champions = value;
    }

    public long getLastAutoOpenAttemptMillis() {
        return lastAutoOpenAttemptMillis;
    }

    public void setLastAutoOpenAttemptMillis(long value) {
        this.lastAutoOpenAttemptMillis = value;
    }

    /**
     * One past tournament win: the winner's UUID kept as text, their name, when they won in epoch
     * milliseconds, and the prize they received.
     */
    public static final class ChampionRecord {
        public static final BuilderCodec<ChampionRecord> CODEC = BuilderCodec.builder(ChampionRecord.class, ChampionRecord::new)
                .append(new KeyedCodec<>("Uuid", Codec.STRING),
                        (r, v) -> r.uuid = v,
                        r -> r.uuid).add()
                .append(new KeyedCodec<>("Name", Codec.STRING),
                        (r, v) -> r.name = v,
                        r -> r.name).add()
                .append(new KeyedCodec<>("TimestampMillis", Codec.LONG),
                        (r, v) -> r.timestampMillis = v,
                        r -> r.timestampMillis).add()
                .append(new KeyedCodec<>("PrizeAwarded", Codec.LONG),
                        (r, v) -> r.prizeAwarded = v,
                        r -> r.prizeAwarded).add()
                .build();

        /**
         * uuid and name start empty, and the getters map null back to empty. The two longs default
         * to 0.
         */
        private String uuid = "";
        private String name = "";
        private long timestampMillis;
        private long prizeAwarded;

        public ChampionRecord() {
        }

        public ChampionRecord(@Nonnull String uuid, @Nonnull String name, long timestampMillis, long prizeAwarded) {
            this.uuid = uuid;
            this.name = name;
            this.timestampMillis = timestampMillis;
            this.prizeAwarded = prizeAwarded;
        }

        @Nonnull
        public String getUuid() { return uuid == null ? "" : uuid; }
        @Nonnull
        public String getName() { return name == null ? "" : name; }
        public long getTimestampMillis() { return timestampMillis; }
        public long getPrizeAwarded() { return prizeAwarded; }
    }

    /**
     * An item held for its owner together with an id and a creation time in epoch seconds. Other
     * times in this file are kept in milliseconds.
     */
    public static final class StuckPrizeParcel {

        /**
         * The owner is encoded with UUID_BINARY, unlike the string UUIDs used elsewhere in this
         * package. The item goes through ItemStack.CODEC.
         */
        public static final BuilderCodec<StuckPrizeParcel> CODEC = BuilderCodec.builder(StuckPrizeParcel.class, StuckPrizeParcel::new)
                .append(new KeyedCodec<>("ParcelId", Codec.STRING),
                        (d, v) -> d.parcelId = v,
                        d -> d.parcelId).add()
                .append(new KeyedCodec<>("OwnerUuid", Codec.UUID_BINARY),
                        (d, v) -> d.ownerUuid = v,
                        d -> d.ownerUuid).add()
                .append(new KeyedCodec<>("Item", ItemStack.CODEC),
                        (d, v) -> d.item = v,
                        d -> d.item).add()
                .append(new KeyedCodec<>("CreatedAtEpochSeconds", Codec.LONG),
                        (d, v) -> d.createdAtEpochSeconds = v,
                        d -> d.createdAtEpochSeconds).add()
                .build();

        private String parcelId = "";
        /**
         * ownerUuid and item have no default and the getters return them without a null check, so
         * they are null until the full constructor or the codec sets them.
         */
        private UUID ownerUuid;
        private ItemStack item;
        private long createdAtEpochSeconds;

        public StuckPrizeParcel() {
        }

        public StuckPrizeParcel(@Nonnull String parcelId, @Nonnull UUID ownerUuid, @Nonnull ItemStack item, long createdAtEpochSeconds) {
            this.parcelId = parcelId;
            this.ownerUuid = ownerUuid;
            this.item = item;
            this.createdAtEpochSeconds = createdAtEpochSeconds;
        }

        @Nonnull
        public String getParcelId() {
            return parcelId;
        }

        @Nonnull
        public UUID getOwnerUuid() {
            return ownerUuid;
        }

        @Nonnull
        public ItemStack getItem() {
            return item;
        }

        public long getCreatedAtEpochSeconds() {
            return createdAtEpochSeconds;
        }
    }
}
