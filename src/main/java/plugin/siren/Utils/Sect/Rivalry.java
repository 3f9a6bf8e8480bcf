package plugin.siren.Utils.Sect;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * A standing rivalry between two sect names. Distinct from {@link Alliance} because a rivalry is
 * one-sided — the declarer names its target — so the pair is stored ordered, not sorted.
 */
public class Rivalry {

    /**
     * A missing DeclaredAtMillis leaves 0. Loading uses the public no-arg constructor and then
     * these setters.
     */
    public static final BuilderCodec<Rivalry> CODEC = BuilderCodec.builder(Rivalry.class, Rivalry::new)
            .append(new KeyedCodec<>("DeclarerSect", Codec.STRING), (rivalry, value) -> rivalry.declarerSect = value, rivalry -> rivalry.declarerSect).add()
            .append(new KeyedCodec<>("TargetSect", Codec.STRING), (rivalry, value) -> rivalry.targetSect = value, rivalry -> rivalry.targetSect).add()
            .append(new KeyedCodec<>("DeclaredAtMillis", Codec.LONG), (rivalry, value) -> rivalry.declaredAtMillis = value, rivalry -> rivalry.declaredAtMillis).add()
            .build();

    /** The sect that named the target. */
    private String declarerSect = "";
    /** The named target sect. */
    private String targetSect = "";
    private long declaredAtMillis;

    public Rivalry() {}

    private Rivalry(String declarerSect, String targetSect, long declaredAtMillis) {
        this.declarerSect = declarerSect;
        this.targetSect = targetSect;
        this.declaredAtMillis = declaredAtMillis;
    }

    /** A rivalry where {@code declarerSect} names {@code targetSect}. */
    @Nonnull
    public static Rivalry of(@Nonnull String declarerSect, @Nonnull String targetSect) {
        // The order of the arguments matters: swapping them records the other sect as declarer.
        return new Rivalry(declarerSect, targetSect, System.currentTimeMillis());
    }

    @Nonnull
    public String getDeclarerSect() { return declarerSect; }

    @Nonnull
    public String getTargetSect() { return targetSect; }

    public long getDeclaredAtMillis() { return declaredAtMillis; }

    /** Whether {@code name} is the sect that declared this rivalry (case-insensitive). */
    public boolean isDeclaredBy(@Nonnull String name) {
        // Only the declarer matches here. Use involves to match either side.
        return declarerSect.equalsIgnoreCase(name);
    }

    /** Whether the given sect is either side of this rivalry (case-insensitive). */
    public boolean involves(@Nonnull String name) {
        // This matches either side, so a sect finds both the rivalries it declared and those aimed
        // at it.
        return declarerSect.equalsIgnoreCase(name) || targetSect.equalsIgnoreCase(name);
    }
}
