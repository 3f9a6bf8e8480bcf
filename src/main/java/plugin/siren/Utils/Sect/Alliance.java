package plugin.siren.Utils.Sect;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

import plugin.siren.API.SectRelationKind;

/**
 * A mutual arrangement between two sect names, stored in {@link AllianceData}.
 *
 * <p>Despite the class name, an instance may carry any {@link SectRelationKind}; the kind is
 * persisted by name.
 *
 * <p>Stored as a sorted pair (case-insensitive), so lookups find an arrangement regardless of
 * which side formed it.
 *
 * <p>{@code Kind} defaults to {@code ALLIANCE} when it is absent from the saved data.
 */
public class Alliance {

    /**
     * Each key writes straight into a field, so a key missing from saved data leaves that field's
     * initial value: empty names, a zero timestamp and the ALLIANCE kind.
     */
    public static final BuilderCodec<Alliance> CODEC = BuilderCodec.builder(Alliance.class, Alliance::new)
            .append(new KeyedCodec<>("SectA", Codec.STRING), (alliance, value) -> alliance.sectA = value, alliance -> alliance.sectA).add()
            .append(new KeyedCodec<>("SectB", Codec.STRING), (alliance, value) -> alliance.sectB = value, alliance -> alliance.sectB).add()
            .append(new KeyedCodec<>("FormedAtMillis", Codec.LONG), (alliance, value) -> alliance.formedAtMillis = value, alliance -> alliance.formedAtMillis).add()
            .append(new KeyedCodec<>("Kind", Codec.STRING), (alliance, value) -> alliance.kind = value, alliance -> alliance.kind).add()
            .build();

    /** Lexicographically smaller sect name — see {@link #of(String, String)}. */
    private String sectA = "";
    /** Lexicographically larger sect name. */
    private String sectB = "";
    private long formedAtMillis;
    private String kind = SectRelationKind.ALLIANCE.name();

    public Alliance() {}

    private Alliance(String sectA, String sectB, long formedAtMillis, String kind) {
        this.sectA = sectA;
        this.sectB = sectB;
        this.formedAtMillis = formedAtMillis;
        this.kind = kind;
    }

    /** A plain alliance between two sects — sorted pair, stamped now. */
    @Nonnull
    public static Alliance of(@Nonnull String nameOne, @Nonnull String nameTwo) {
        return of(nameOne, nameTwo, SectRelationKind.ALLIANCE);
    }

    /** An arrangement of {@code kind} between two sects — sorted pair, stamped now. */
    @Nonnull
    public static Alliance of(@Nonnull String nameOne, @Nonnull String nameTwo, @Nonnull SectRelationKind kind) {
        // Ties go to nameOne, and each name keeps its own casing. For example, of("beta", "Alpha")
        // stores sectA "Alpha" and sectB "beta".
        boolean oneFirst = nameOne.compareToIgnoreCase(nameTwo) <= 0;
        return new Alliance(oneFirst ? nameOne : nameTwo, oneFirst ? nameTwo : nameOne,
                System.currentTimeMillis(), kind.name());
    }

    /** The kind this arrangement carries, resolved from its stored name. */
    @Nonnull
    public SectRelationKind getKind() {
        // The kind is kept as a name string, so it is turned back into the enum on every call
        // rather than once at load.
        return SectRelationKind.fromName(this.kind);
    }

    @Nonnull
    public String getSectA() { return sectA; }

    @Nonnull
    public String getSectB() { return sectB; }

    public long getFormedAtMillis() { return formedAtMillis; }

    /** Whether this arrangement binds the given pair (order-independent, case-insensitive). */
    public boolean involves(@Nonnull String nameOne, @Nonnull String nameTwo) {
        // Both orders are checked, so this also matches a record whose names were loaded unsorted.
        return (sectA.equalsIgnoreCase(nameOne) && sectB.equalsIgnoreCase(nameTwo))
                || (sectA.equalsIgnoreCase(nameTwo) && sectB.equalsIgnoreCase(nameOne));
    }

    /** Returns the other side of the arrangement from {@code name}, or empty if {@code name} isn't bound. */
    @Nonnull
    public String otherSide(@Nonnull String name) {
        // If both sides equal name (a sect paired with itself), sectB is returned.
        if (sectA.equalsIgnoreCase(name)) return sectB;
        if (sectB.equalsIgnoreCase(name)) return sectA;
        // An empty string, not null, means name is on neither side.
        return "";
    }
}
