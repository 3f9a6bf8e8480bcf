package plugin.siren.Utils.LifeBound;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The traits a life-bound treasure can manifest as it grows. Every {@value #LEVELS_PER_TRAIT}
 * levels one trait is rolled; a trait rolled again adds its amount again.
 */
public final class LifeBoundTraits {

    /** Percent more Qi drawn while meditating with the treasure in hand. */
    public static final String QI_GAIN = "qiGain";
    /** Percent more damage dealt with the treasure. */
    public static final String KEEN_EDGE = "keenEdge";
    /** Percent less damage taken while holding the treasure. */
    public static final String IRON_SKIN = "ironSkin";
    /** Percent of the damage dealt with the treasure that returns as health. */
    public static final String BLOOD_THIRST = "bloodThirst";

    /** A trait is rolled on every level that is a multiple of this. */
    public static final int LEVELS_PER_TRAIT = 5;

    /** What one roll of each trait adds. */
    private record Roll(String id, float amount) {
    }

    private static final List<Roll> ROLLS = List.of(
        new Roll(QI_GAIN, 5f),
        new Roll(KEEN_EDGE, 3f),
        new Roll(IRON_SKIN, 3f),
        new Roll(BLOOD_THIRST, 2f));

    private LifeBoundTraits() {
    }

    /** The amount of trait {@code traitId} the stack's treasure carries; 0 for anything else. */
    public static float amountOf(@Nullable ItemStack stack, @Nonnull String traitId) {
        LifeBoundMetadata meta = LifeBoundManager.readMetadata(stack);
        return meta == null ? 0f : meta.getTrait(traitId);
    }

    /** Whether reaching {@code level} manifests a trait. */
    public static boolean manifestsAt(int level) {
        return level > 0 && level % LEVELS_PER_TRAIT == 0;
    }

    /** Rolls one trait onto {@code meta} and returns its id. */
    @Nonnull
    public static String roll(@Nonnull LifeBoundMetadata meta) {
        Roll roll = ROLLS.get(ThreadLocalRandom.current().nextInt(ROLLS.size()));
        meta.addTrait(roll.id(), roll.amount());
        return roll.id();
    }

    /** The message key naming a trait. */
    @Nonnull
    public static String nameKey(@Nonnull String traitId) {
        return "server.cultivation.lifeBound.trait." + traitId;
    }
}
