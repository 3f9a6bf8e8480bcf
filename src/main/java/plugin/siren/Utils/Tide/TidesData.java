package plugin.siren.Utils.Tide;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persisted Beast Tide state: the sect halls still suppressed after an overrun, and the targets
 * still on their retarget cooldown. Both survive a restart, so a reboot neither lifts a
 * suppression early nor lets the same hall be hit again at once.
 */
public class TidesData {

    public static final BuilderCodec<TidesData> CODEC = BuilderCodec.builder(TidesData.class, TidesData::new)
            .append(new KeyedCodec<>("Suppressions", ArrayCodec.ofBuilderCodec(Suppression.CODEC, Suppression[]::new)),
                    (data, arr) -> data.Suppressions = arr,
                    data -> data.Suppressions).add()
            .append(new KeyedCodec<>("Cooldowns", ArrayCodec.ofBuilderCodec(Cooldown.CODEC, Cooldown[]::new)),
                    (data, arr) -> data.Cooldowns = arr,
                    data -> data.Cooldowns).add()
            .build();

    private Suppression[] Suppressions = new Suppression[0];
    private Cooldown[] Cooldowns = new Cooldown[0];

    /**
     * The suppression on {@code sectName} (matched ignoring case), active or not, or null when the
     * sect has none on record.
     */
    @Nullable
    public synchronized Suppression findSuppression(@Nonnull String sectName) {
        for (Suppression s : Suppressions) {
            if (s != null && s.sectName.equalsIgnoreCase(sectName)) {
                return s;
            }
        }
        return null;
    }

    /** Records (or replaces) the suppression on a sect. */
    public synchronized void putSuppression(@Nonnull String sectName, long untilMillis, int steps) {
        List<Suppression> list = new ArrayList<>();
        for (Suppression s : Suppressions) {
            if (s != null && !s.sectName.equalsIgnoreCase(sectName)) {
                list.add(s);
            }
        }
        list.add(new Suppression(sectName, untilMillis, steps));
        Suppressions = list.toArray(new Suppression[0]);
    }

    /** When {@code targetKey} may be targeted again; 0 when it has no cooldown on record. */
    public synchronized long getCooldownUntil(@Nonnull String targetKey) {
        for (Cooldown c : Cooldowns) {
            if (c != null && c.targetKey.equalsIgnoreCase(targetKey)) {
                return c.untilMillis;
            }
        }
        return 0L;
    }

    /** Records (or replaces) the retarget cooldown of a target. */
    public synchronized void putCooldown(@Nonnull String targetKey, long untilMillis) {
        List<Cooldown> list = new ArrayList<>();
        for (Cooldown c : Cooldowns) {
            if (c != null && !c.targetKey.equalsIgnoreCase(targetKey)) {
                list.add(c);
            }
        }
        list.add(new Cooldown(targetKey, untilMillis));
        Cooldowns = list.toArray(new Cooldown[0]);
    }

    /**
     * Drops every suppression and cooldown that has run out by {@code nowMillis}, so the file only
     * holds live entries. Returns whether anything was dropped.
     */
    public synchronized boolean prune(long nowMillis) {
        List<Suppression> liveSuppressions = new ArrayList<>();
        for (Suppression s : Suppressions) {
            if (s != null && s.isActive(nowMillis)) {
                liveSuppressions.add(s);
            }
        }
        List<Cooldown> liveCooldowns = new ArrayList<>();
        for (Cooldown c : Cooldowns) {
            if (c != null && c.untilMillis > nowMillis) {
                liveCooldowns.add(c);
            }
        }
        boolean changed = liveSuppressions.size() != Suppressions.length || liveCooldowns.size() != Cooldowns.length;
        Suppressions = liveSuppressions.toArray(new Suppression[0]);
        Cooldowns = liveCooldowns.toArray(new Cooldown[0]);
        return changed;
    }

    /** A sect hall whose effective vein tier reads lower until a set time. */
    public static final class Suppression {

        public static final BuilderCodec<Suppression> CODEC = BuilderCodec.builder(Suppression.class, Suppression::new)
                .append(new KeyedCodec<>("SectName", Codec.STRING), (s, v) -> s.sectName = v, s -> s.sectName).add()
                .append(new KeyedCodec<>("UntilMillis", Codec.LONG), (s, v) -> s.untilMillis = v, s -> s.untilMillis).add()
                .append(new KeyedCodec<>("Steps", Codec.INTEGER), (s, v) -> s.steps = v, s -> s.steps).add()
                .build();

        private String sectName = "";
        private long untilMillis;
        private int steps;

        public Suppression() {
        }

        Suppression(@Nonnull String sectName, long untilMillis, int steps) {
            this.sectName = sectName;
            this.untilMillis = untilMillis;
            this.steps = steps;
        }

        public long getUntilMillis() {
            return untilMillis;
        }

        public int getSteps() {
            return steps;
        }

        /** In force while it has steps and its end (exclusive) has not been reached. */
        public boolean isActive(long nowMillis) {
            return steps > 0 && nowMillis < untilMillis;
        }
    }

    /** A target (sect hall or abode key) that may not be picked again until a set time. */
    public static final class Cooldown {

        public static final BuilderCodec<Cooldown> CODEC = BuilderCodec.builder(Cooldown.class, Cooldown::new)
                .append(new KeyedCodec<>("TargetKey", Codec.STRING), (c, v) -> c.targetKey = v, c -> c.targetKey).add()
                .append(new KeyedCodec<>("UntilMillis", Codec.LONG), (c, v) -> c.untilMillis = v, c -> c.untilMillis).add()
                .build();

        private String targetKey = "";
        private long untilMillis;

        public Cooldown() {
        }

        Cooldown(@Nonnull String targetKey, long untilMillis) {
            this.targetKey = targetKey;
            this.untilMillis = untilMillis;
        }
    }
}
