package plugin.siren.Utils.DaoInheritance;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * A persisted directed rivalry: {@code declarerHouseId} declared a rivalry with {@code targetHouseId}.
 */
public class DaoHouseRivalry {
    /**
     * The long setter maps a null value to 0 because the field is primitive. Key strings are the
     * persisted names.
     */
    public static final BuilderCodec<DaoHouseRivalry> CODEC =
            BuilderCodec.builder(DaoHouseRivalry.class, DaoHouseRivalry::new)
                    .append(new KeyedCodec<>("DeclarerHouseId", Codec.STRING),
                            (rivalry, value) -> rivalry.declarerHouseId = value,
                            rivalry -> rivalry.declarerHouseId).add()
                    .append(new KeyedCodec<>("TargetHouseId", Codec.STRING),
                            (rivalry, value) -> rivalry.targetHouseId = value,
                            rivalry -> rivalry.targetHouseId).add()
                    .append(new KeyedCodec<>("DeclaredAtMillis", Codec.LONG),
                            (rivalry, value) -> rivalry.declaredAtMillis = value == null ? 0L : value,
                            rivalry -> rivalry.declaredAtMillis).add()
                    .build();

    /**
     * Empty-string defaults keep the equals calls below from hitting null when a saved document
     * lacks either id.
     */
    private String declarerHouseId = "";
    private String targetHouseId = "";
    private long declaredAtMillis;

    /** Required by the codec. */
    public DaoHouseRivalry() {
    }

    private DaoHouseRivalry(String declarerHouseId, String targetHouseId, long declaredAtMillis) {
        this.declarerHouseId = declarerHouseId;
        this.targetHouseId = targetHouseId;
        this.declaredAtMillis = declaredAtMillis;
    }

    /** Declares {@code declarerHouseId}'s rivalry with {@code targetHouseId}, stamping now. */
    @Nonnull
    public static DaoHouseRivalry of(@Nonnull String declarerHouseId, @Nonnull String targetHouseId) {
        // Direction is fixed at creation, and this object has no setter to swap sides.
        return new DaoHouseRivalry(declarerHouseId, targetHouseId, System.currentTimeMillis());
    }

    @Nonnull
    public String getDeclarerHouseId() { return declarerHouseId; }

    @Nonnull
    public String getTargetHouseId() { return targetHouseId; }

    public long getDeclaredAtMillis() { return declaredAtMillis; }

    /** @return True if {@code houseId} is the house that declared this rivalry. */
    public boolean isDeclaredBy(@Nonnull String houseId) {
        // Only the declaring side matches. The target of the same rivalry gets false.
        return declarerHouseId.equals(houseId);
    }

    /** @return True if {@code houseId} is either side of this rivalry. */
    public boolean involves(@Nonnull String houseId) {
        // Unlike isDeclaredBy, this ignores direction.
        return declarerHouseId.equals(houseId) || targetHouseId.equals(houseId);
    }

    /** @return The houseId on the other side of this rivalry from {@code houseId}, or empty. */
    @Nonnull
    public String otherSide(@Nonnull String houseId) {
        // When declarer and target are the same id, this branch wins and returns that same id.
        if (declarerHouseId.equals(houseId)) {
            return targetHouseId;
        }
        if (targetHouseId.equals(houseId)) {
            return declarerHouseId;
        }
        // The empty string comes back only when houseId is on neither side. Callers that need to
        // tell the cases apart should check involves first.
        return "";
    }
}
