package plugin.siren.Utils.Oath;

/**
 * Marks damage dealt inside an area effect - a technique, talisman or hazard that strikes
 * everything in a radius - so an oath breach check can tell splash from a deliberate strike. A
 * non-aggression oath forgives a sworn partner caught in the splash; only a direct hit breaks it.
 *
 * <p>Callers bracket all the damage of one area effect with {@link #beginAreaEffect()} and
 * {@link #endAreaEffect()}, ending in a {@code finally} block. The damage pipeline runs
 * synchronously on the thread that deals the damage, so the mark is kept per thread; nesting is
 * counted, so an area effect triggered from inside another stays marked until the outer one ends.
 */
public final class AreaEffectHitTracker {

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private AreaEffectHitTracker() {
    }

    /** Opens an area effect on this thread. */
    public static void beginAreaEffect() {
        DEPTH.get()[0]++;
    }

    /**
     * Closes the innermost open area effect on this thread. An unmatched end is ignored rather
     * than leaving the count negative.
     */
    public static void endAreaEffect() {
        int[] depth = DEPTH.get();
        if (depth[0] > 0) {
            depth[0]--;
        }
    }

    /** True while damage on this thread is being dealt by an area effect. */
    public static boolean isInAreaEffect() {
        return DEPTH.get()[0] > 0;
    }
}
