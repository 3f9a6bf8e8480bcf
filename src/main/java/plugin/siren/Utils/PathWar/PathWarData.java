/*
 * Holds the persisted state of a contest between a righteous side and a devil side, read and
 * written through CODEC. It stores per-player entries, each side's season total and window score,
 * and per-player score deltas per side for the current window and the season. It also keeps the
 * victor side, whether a window is open, and a history of window records. Every field starts empty
 * or zero, and getters and setters expose the stored arrays directly without copying.
 */
package plugin.siren.Utils.PathWar;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class PathWarData {

    /**
     * One record per participant; starts as an empty array rather than null.
     */
    private PathWarEntry[] Entries = new PathWarEntry[0];
    /**
     * Float totals, unlike the integer scores in PathWarEntry.
     */
    private float RighteousSeasonTotal;
    private float DevilSeasonTotal;
    /**
     * Empty string stands for no victor; the setter keeps it non-null, but the codec assigns
     * whatever it decodes.
     */
    private String VictorSide = "";

    /**
     * Only a flag is kept here; opening or closing a window is done by callers.
     */
    private boolean WindowOpen;
    private float RighteousWindowScore;
    private float DevilWindowScore;
    /**
     * Per-player score changes for the current window, keyed by UUID string.
     */
    private WindowDelta[] RighteousWindowDeltas = new WindowDelta[0];
    private WindowDelta[] DevilWindowDeltas = new WindowDelta[0];

    /**
     * Same delta shape as the window arrays, kept separately for the season.
     */
    private WindowDelta[] RighteousSeasonDeltas = new WindowDelta[0];
    private WindowDelta[] DevilSeasonDeltas = new WindowDelta[0];

    /**
     * One record per past window.
     */
    private PathWarWindowRecord[] History = new PathWarWindowRecord[0];

    /**
     * Each key string is the stored name of its field, so renaming a key stops existing data from
     * loading into that field.
     */
    public static final BuilderCodec<PathWarData> CODEC = BuilderCodec.builder(PathWarData.class, PathWarData::new)
            .append(new KeyedCodec<>("Entries", ArrayCodec.ofBuilderCodec(PathWarEntry.CODEC, PathWarEntry[]::new)),
                    (data, value) -> data.Entries = value, data -> data.Entries).add()
            .append(new KeyedCodec<>("RighteousSeasonTotal", Codec.FLOAT),
                    (data, value) -> data.RighteousSeasonTotal = value, data -> data.RighteousSeasonTotal).add()
            .append(new KeyedCodec<>("DevilSeasonTotal", Codec.FLOAT),
                    (data, value) -> data.DevilSeasonTotal = value, data -> data.DevilSeasonTotal).add()
            .append(new KeyedCodec<>("VictorSide", Codec.STRING),
                    (data, value) -> data.VictorSide = value, data -> data.VictorSide).add()
            .append(new KeyedCodec<>("WindowOpen", Codec.BOOLEAN),
                    (data, value) -> data.WindowOpen = value, data -> data.WindowOpen).add()
            .append(new KeyedCodec<>("RighteousWindowScore", Codec.FLOAT),
                    (data, value) -> data.RighteousWindowScore = value, data -> data.RighteousWindowScore).add()
            .append(new KeyedCodec<>("DevilWindowScore", Codec.FLOAT),
                    (data, value) -> data.DevilWindowScore = value, data -> data.DevilWindowScore).add()
            .append(new KeyedCodec<>("RighteousWindowDeltas", ArrayCodec.ofBuilderCodec(WindowDelta.CODEC, WindowDelta[]::new)),
                    (data, value) -> data.RighteousWindowDeltas = value, data -> data.RighteousWindowDeltas).add()
            .append(new KeyedCodec<>("DevilWindowDeltas", ArrayCodec.ofBuilderCodec(WindowDelta.CODEC, WindowDelta[]::new)),
                    (data, value) -> data.DevilWindowDeltas = value, data -> data.DevilWindowDeltas).add()
            .append(new KeyedCodec<>("RighteousSeasonDeltas", ArrayCodec.ofBuilderCodec(WindowDelta.CODEC, WindowDelta[]::new)),
                    (data, value) -> data.RighteousSeasonDeltas = value, data -> data.RighteousSeasonDeltas).add()
            .append(new KeyedCodec<>("DevilSeasonDeltas", ArrayCodec.ofBuilderCodec(WindowDelta.CODEC, WindowDelta[]::new)),
                    (data, value) -> data.DevilSeasonDeltas = value, data -> data.DevilSeasonDeltas).add()
            .append(new KeyedCodec<>("History", ArrayCodec.ofBuilderCodec(PathWarWindowRecord.CODEC, PathWarWindowRecord[]::new)),
                    (data, value) -> data.History = value, data -> data.History).add()
            .build();

    /**
     * Used by CODEC through PathWarData::new, so decoding starts from the field defaults.
     */
    public PathWarData() {
    }

    /**
     * Returns the internal array itself, so writing into it changes this object.
     */
    public PathWarEntry[] getEntries() {
        return this.Entries;
    }

    /**
     * Stores the given reference as-is; null is not replaced with an empty array here.
     */
    public void setEntries(PathWarEntry[] entries) {
        this.Entries = entries;
    }

    public float getRighteousSeasonTotal() {
        return this.RighteousSeasonTotal;
    }

    public void setRighteousSeasonTotal(float value) {
        this.RighteousSeasonTotal = value;
    }

    public float getDevilSeasonTotal() {
        return this.DevilSeasonTotal;
    }

    public void setDevilSeasonTotal(float value) {
        this.DevilSeasonTotal = value;
    }

    public String getVictorSide() {
        return this.VictorSide;
    }

    public void setVictorSide(String value) {
        // Null is turned into an empty string so the field stays non-null.
        this.VictorSide = value == null ? "" : value;
    }

    public boolean isWindowOpen() {
        return this.WindowOpen;
    }

    public void setWindowOpen(boolean value) {
        this.WindowOpen = value;
    }

    public float getRighteousWindowScore() {
        return this.RighteousWindowScore;
    }

    public void setRighteousWindowScore(float value) {
        this.RighteousWindowScore = value;
    }

    public float getDevilWindowScore() {
        return this.DevilWindowScore;
    }

    public void setDevilWindowScore(float value) {
        this.DevilWindowScore = value;
    }

    public WindowDelta[] getRighteousWindowDeltas() {
        return this.RighteousWindowDeltas;
    }

    public void setRighteousWindowDeltas(WindowDelta[] deltas) {
        this.RighteousWindowDeltas = deltas;
    }

    public WindowDelta[] getDevilWindowDeltas() {
        return this.DevilWindowDeltas;
    }

    public void setDevilWindowDeltas(WindowDelta[] deltas) {
        this.DevilWindowDeltas = deltas;
    }

    public WindowDelta[] getRighteousSeasonDeltas() {
        return this.RighteousSeasonDeltas;
    }

    public void setRighteousSeasonDeltas(WindowDelta[] deltas) {
        this.RighteousSeasonDeltas = deltas;
    }

    public WindowDelta[] getDevilSeasonDeltas() {
        return this.DevilSeasonDeltas;
    }

    public void setDevilSeasonDeltas(WindowDelta[] deltas) {
        this.DevilSeasonDeltas = deltas;
    }

    public PathWarWindowRecord[] getHistory() {
        return this.History;
    }

    public void setHistory(PathWarWindowRecord[] history) {
        this.History = history;
    }

    /**
     * Pairs a player UUID string with a float score change; fields can only be set at construction
     * or by decoding.
     */
    public static final class WindowDelta {

        private String Uuid = "";
        private float Score;

        /**
         * Keys are "Uuid" and "Score", matching the fields.
         */
        public static final BuilderCodec<WindowDelta> CODEC = BuilderCodec.builder(WindowDelta.class, WindowDelta::new)
                .append(new KeyedCodec<>("Uuid", Codec.STRING),
                        (delta, value) -> delta.Uuid = value, delta -> delta.Uuid).add()
                .append(new KeyedCodec<>("Score", Codec.FLOAT),
                        (delta, value) -> delta.Score = value, delta -> delta.Score).add()
                .build();

        /**
         * Needed by CODEC to create an instance before filling fields.
         */
        public WindowDelta() {
        }

        /**
         * Unlike PathWarEntry's side, a null uuid is stored as given.
         */
        public WindowDelta(String uuid, float score) {
            this.Uuid = uuid;
            this.Score = score;
        }

        public String getUuid() {
            return this.Uuid;
        }

        public float getScore() {
            return this.Score;
        }
    }
}
