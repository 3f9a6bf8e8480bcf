/*
 * Holds one resolved Heavenly Schism window for the persisted rolling history.
 * PathWarManager.appendHistory builds it from the two window bucket scores and the close time in
 * epoch milliseconds, and a 0-0 window produces no record. CODEC maps each field to a key of the
 * same name and fills an instance made by the no-arg constructor.
 */
package plugin.siren.Utils.PathWar;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One closed Heavenly Schism window in the persisted rolling history.
 * A winner of "" records a tie.
 */
public class PathWarWindowRecord {

    /** Winning side as a {@code CultivationPath} name, or "" for a tie. */
    private String Winner = "";
    /**
     * These are the bucket values at close; kill credit only ever adds whole rounded points, so
     * they hold integer values.
     */
    private float RighteousScore;
    private float DevilScore;
    private long EndedAtMillis;

    public static final BuilderCodec<PathWarWindowRecord> CODEC = BuilderCodec
            .builder(PathWarWindowRecord.class, PathWarWindowRecord::new)
            .append(new KeyedCodec<>("Winner", Codec.STRING),
                    (r, v) -> r.Winner = v, r -> r.Winner).add()
            .append(new KeyedCodec<>("RighteousScore", Codec.FLOAT),
                    (r, v) -> r.RighteousScore = v, r -> r.RighteousScore).add()
            .append(new KeyedCodec<>("DevilScore", Codec.FLOAT),
                    (r, v) -> r.DevilScore = v, r -> r.DevilScore).add()
            .append(new KeyedCodec<>("EndedAtMillis", Codec.LONG),
                    (r, v) -> r.EndedAtMillis = v, r -> r.EndedAtMillis).add()
            .build();

    public PathWarWindowRecord() {
    }

    public PathWarWindowRecord(final String winner, final float righteousScore,
                               final float devilScore, final long endedAtMillis) {
        // Null becomes "" so a tie always reads as an empty winner, never null; PathWarManager
        // passes "" for a non-zero tie.
        this.Winner = winner == null ? "" : winner;
        this.RighteousScore = righteousScore;
        this.DevilScore = devilScore;
        this.EndedAtMillis = endedAtMillis;
    }

    public String getWinner() {
        return Winner;
    }

    public float getRighteousScore() {
        return RighteousScore;
    }

    public float getDevilScore() {
        return DevilScore;
    }

    public long getEndedAtMillis() {
        return EndedAtMillis;
    }
}
