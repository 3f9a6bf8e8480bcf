package plugin.siren.Utils.Tournament;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;

/**
 * Persisted sect-tournament state: each sect's start times (for the manual cooldown and the
 * automatic schedule), every champion so far, and the sects whose bracket was still running at the
 * last save. Every getter returns an empty array or string instead of null.
 */
public final class TournamentData {

    /**
     * These key strings are the stored field names. Renaming one leaves saved data under the old
     * key unread.
     */
    public static final BuilderCodec<TournamentData> CODEC = BuilderCodec.builder(TournamentData.class, TournamentData::new)
            .append(new KeyedCodec<>("SectStamps", ArrayCodec.ofBuilderCodec(SectStamp.CODEC, SectStamp[]::new)),
                    (d, v) -> d.sectStamps = v,
                    d -> d.sectStamps).add()
            .append(new KeyedCodec<>("Champions", Codec.STRING),
                    (d, v) -> d.champions = v,
                    d -> d.champions).add()
            .append(new KeyedCodec<>("InFlightSects", Codec.STRING),
                    (d, v) -> d.inFlightSects = v,
                    d -> d.inFlightSects).add()
            .build();

    private SectStamp[] sectStamps = new SectStamp[0];
    /** Comma-joined UUIDs of every player who has ever won a sect tournament. */
    private String champions = "";
    /** Comma-joined names of the sects whose bracket was running at the last save. */
    private String inFlightSects = "";

    public TournamentData() {
    }

    @Nonnull
    public SectStamp[] getSectStamps() {
        return sectStamps == null ? new SectStamp[0] : sectStamps;
    }

    public void setSectStamps(@Nonnull SectStamp[] value) {
        this.sectStamps = value;
    }

    @Nonnull
    public String getChampions() {
        return champions == null ? "" : champions;
    }

    public void setChampions(@Nonnull String value) {
        this.champions = value;
    }

    @Nonnull
    public String getInFlightSects() {
        return inFlightSects == null ? "" : inFlightSects;
    }

    public void setInFlightSects(@Nonnull String value) {
        this.inFlightSects = value;
    }

    /**
     * When a sect last held a tournament of any kind, and when its leader last started one by
     * hand. Both are wall-clock millis; 0 means never.
     */
    public static final class SectStamp {
        public static final BuilderCodec<SectStamp> CODEC = BuilderCodec.builder(SectStamp.class, SectStamp::new)
                .append(new KeyedCodec<>("Sect", Codec.STRING),
                        (s, v) -> s.sect = v,
                        s -> s.sect).add()
                .append(new KeyedCodec<>("LastStartMillis", Codec.LONG),
                        (s, v) -> s.lastStartMillis = v,
                        s -> s.lastStartMillis).add()
                .append(new KeyedCodec<>("LastManualStartMillis", Codec.LONG),
                        (s, v) -> s.lastManualStartMillis = v,
                        s -> s.lastManualStartMillis).add()
                .build();

        private String sect = "";
        private long lastStartMillis;
        private long lastManualStartMillis;

        public SectStamp() {
        }

        public SectStamp(@Nonnull String sect, long lastStartMillis, long lastManualStartMillis) {
            this.sect = sect;
            this.lastStartMillis = lastStartMillis;
            this.lastManualStartMillis = lastManualStartMillis;
        }

        @Nonnull
        public String getSect() { return sect == null ? "" : sect; }
        public long getLastStartMillis() { return lastStartMillis; }
        public long getLastManualStartMillis() { return lastManualStartMillis; }
    }
}
