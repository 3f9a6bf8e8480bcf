package plugin.siren.Utils.Oath;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The persisted oath ledger: every oath still in force, and the breaches whose penalty has not
 * landed yet because the breaker was offline. {@link OathManager} rebuilds its state from it on
 * init and rewrites it whole on every change.
 */
public class OathsData {

    public static final BuilderCodec<OathsData> CODEC = BuilderCodec.builder(OathsData.class, OathsData::new)
            .append(new KeyedCodec<>("Oaths", ArrayCodec.ofBuilderCodec(Oath.CODEC, Oath[]::new)),
                    (data, value) -> data.Oaths = value, data -> data.Oaths)
            .add()
            .append(new KeyedCodec<>("PendingBreaches", ArrayCodec.ofBuilderCodec(PendingBreach.CODEC, PendingBreach[]::new)),
                    (data, value) -> data.PendingBreaches = value, data -> data.PendingBreaches)
            .add()
            .build();

    /**
     * Both start empty, so a new data object yields no oaths rather than null.
     */
    private Oath[] Oaths = new Oath[0];
    private PendingBreach[] PendingBreaches = new PendingBreach[0];

    @Nonnull
    public Oath[] getOaths() {
        return Oaths == null ? new Oath[0] : Oaths;
    }

    public void setOaths(@Nonnull Oath[] oaths) {
        Oaths = oaths;
    }

    @Nonnull
    public PendingBreach[] getPendingBreaches() {
        return PendingBreaches == null ? new PendingBreach[0] : PendingBreaches;
    }

    public void setPendingBreaches(@Nonnull PendingBreach[] pendingBreaches) {
        PendingBreaches = pendingBreaches;
    }

    /**
     * A breach waiting to be paid: who broke which oath toward whom. The penalty lands the next
     * time the breaker is online.
     */
    public static final class PendingBreach {
        public static final BuilderCodec<PendingBreach> CODEC = BuilderCodec.builder(PendingBreach.class, PendingBreach::new)
                .append(new KeyedCodec<>("Breaker", Codec.STRING), (p, v) -> p.breaker = parseUuid(v),
                        p -> p.breaker == null ? "" : p.breaker.toString()).add()
                .append(new KeyedCodec<>("Other", Codec.STRING), (p, v) -> p.other = parseUuid(v),
                        p -> p.other == null ? "" : p.other.toString()).add()
                .append(new KeyedCodec<>("Type", Codec.STRING), (p, v) -> p.type = OathType.fromId(v),
                        p -> p.type == null ? "" : p.type.name()).add()
                .build();

        private UUID breaker;
        private UUID other;
        private OathType type;

        public PendingBreach() {
        }

        public PendingBreach(@Nonnull UUID breaker, @Nonnull UUID other, @Nonnull OathType type) {
            this.breaker = breaker;
            this.other = other;
            this.type = type;
        }

        public UUID getBreaker() {
            return breaker;
        }

        public UUID getOther() {
            return other;
        }

        public OathType getType() {
            return type;
        }

        @Nullable
        private static UUID parseUuid(@Nullable String raw) {
            if (raw == null || raw.isBlank()) {
                return null;
            }
            try {
                return UUID.fromString(raw.trim());
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
    }
}
