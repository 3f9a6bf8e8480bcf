/*
 * Describes one tournament participant: their UUID, display name, eliminated flag, seed and the
 * fee they paid. Its CODEC writes the UUID as a string and parses it back when reading. Only the
 * eliminated flag can change after construction.
 */
package plugin.siren.Utils.DaoDuelTournament;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.UUID;

import javax.annotation.Nonnull;

public final class DaoDuelTournamentEntrant {

    /**
     * A null UUID is written as "". Reading "" fails in UUID.fromString, so parseUuid turns it
     * back into null and a missing UUID stays null across a save and load.
     */
    public static final BuilderCodec<DaoDuelTournamentEntrant> CODEC = BuilderCodec.builder(DaoDuelTournamentEntrant.class, DaoDuelTournamentEntrant::new)
            .append(new KeyedCodec<>("Uuid", Codec.STRING),
                    (e, v) -> e.uuid = parseUuid(v),
                    e -> e.uuid == null ? "" : e.uuid.toString()).add()
            .append(new KeyedCodec<>("DisplayName", Codec.STRING),
                    (e, v) -> e.displayName = v,
                    e -> e.displayName).add()
            .append(new KeyedCodec<>("Eliminated", Codec.BOOLEAN),
                    (e, v) -> e.eliminated = v,
                    e -> e.eliminated).add()
            .append(new KeyedCodec<>("Seed", Codec.INTEGER),
                    (e, v) -> e.seed = v,
                    e -> e.seed).add()
            .append(new KeyedCodec<>("FeePaid", Codec.LONG),
                    (e, v) -> e.feePaid = v,
                    e -> e.feePaid).add()
            .build();

    /**
     * Can be null after decoding, when the stored text was not a valid UUID. getUuid returns it
     * without a fallback.
     */
    private UUID uuid;
    private String displayName = "";
    private boolean eliminated;
    private int seed;
    private long feePaid;

    public DaoDuelTournamentEntrant() {
    }

    public DaoDuelTournamentEntrant(@Nonnull UUID uuid, @Nonnull String displayName, boolean eliminated, int seed, long feePaid) {
        this.uuid = uuid;
        this.displayName = displayName;
        this.eliminated = eliminated;
        this.seed = seed;
        this.feePaid = feePaid;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Nonnull
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public boolean isEliminated() {
        return eliminated;
    }

    /**
     * The only setter. The tournament records an entrant's loss by changing this flag on the
     * object it holds.
     */
    public void setEliminated(boolean eliminated) {
        this.eliminated = eliminated;
    }

    public int getSeed() {
        return seed;
    }

    public long getFeePaid() {
        return feePaid;
    }

    /**
     * Returns null instead of throwing. Text that is not a UUID raises IllegalArgumentException,
     * and null input raises NullPointerException.
     */
    private static UUID parseUuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return null;
        }
    }
}
