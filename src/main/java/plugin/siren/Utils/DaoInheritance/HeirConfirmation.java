/*
 * Records a benefactor naming an heir together with the time it was confirmed, serialized through
 * CODEC under the keys BenefactorUuid, HeirUuid and ConfirmedAtMillis. The codec builds instances
 * with the public no-argument constructor and fills the fields through its setters, while of
 * creates a new record stamped with the current time.
 */
package plugin.siren.Utils.DaoInheritance;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * A persisted confirmation by a benefactor naming a single heir, with the time it was made.
 */
public class HeirConfirmation {
    public static final BuilderCodec<HeirConfirmation> CODEC = BuilderCodec.builder(HeirConfirmation.class, HeirConfirmation::new)
            .append(new KeyedCodec<>("BenefactorUuid", Codec.UUID_BINARY),
                    (c, v) -> c.benefactorUuid = v, c -> c.benefactorUuid).add()
            .append(new KeyedCodec<>("HeirUuid", Codec.UUID_BINARY),
                    (c, v) -> c.heirUuid = v, c -> c.heirUuid).add()
            .append(new KeyedCodec<>("ConfirmedAtMillis", Codec.LONG),
                    (c, v) -> c.confirmedAtMillis = v == null ? 0 : v, c -> c.confirmedAtMillis).add()
            .build();

    private UUID benefactorUuid;
    private UUID heirUuid;
    private long confirmedAtMillis;

    public HeirConfirmation() {
    }

    private HeirConfirmation(UUID benefactorUuid, UUID heirUuid, long confirmedAtMillis) {
        this.benefactorUuid = benefactorUuid;
        this.heirUuid = heirUuid;
        this.confirmedAtMillis = confirmedAtMillis;
    }

    @Nonnull
    public static HeirConfirmation of(@Nonnull UUID benefactorUuid, @Nonnull UUID heirUuid) {
        return new HeirConfirmation(benefactorUuid, heirUuid, System.currentTimeMillis());
    }

    @Nonnull
    public UUID getBenefactorUuid() {
        return benefactorUuid;
    }

    @Nonnull
    public UUID getHeirUuid() {
        return heirUuid;
    }

    public long getConfirmedAtMillis() {
        return confirmedAtMillis;
    }
}
