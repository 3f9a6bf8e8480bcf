/*
 * Records that two sects share a relation cooldown until an epoch-millisecond moment. CODEC saves
 * the three fields under SectA, SectB and ExpiresAtMillis, and the class offers no public setters.
 */
package plugin.siren.Utils.Sect;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * A pair-scoped relation cooldown between two sects, lasting until
 * {@link #getExpiresAtMillis()}. Persisted in {@link AllianceData}.
 */
public class RelationCooldown {

    public static final BuilderCodec<RelationCooldown> CODEC = BuilderCodec.builder(RelationCooldown.class, RelationCooldown::new)
            .append(new KeyedCodec<>("SectA", Codec.STRING), (cooldown, value) -> cooldown.sectA = value, cooldown -> cooldown.sectA).add()
            .append(new KeyedCodec<>("SectB", Codec.STRING), (cooldown, value) -> cooldown.sectB = value, cooldown -> cooldown.sectB).add()
            .append(new KeyedCodec<>("ExpiresAtMillis", Codec.LONG), (cooldown, value) -> cooldown.expiresAtMillis = value, cooldown -> cooldown.expiresAtMillis).add()
            .build();

    private String sectA = "";
    private String sectB = "";
    /** Epoch millis when the cooldown lapses. */
    private long expiresAtMillis;

    /**
     * The codec uses this constructor and then fills the fields; if a key is absent, the names
     * stay empty and the expiry stays at 0.
     */
    public RelationCooldown() {}

    /**
     * The names are stored in the order given and are not sorted, so a lookup by pair must check
     * both orders.
     */
    public RelationCooldown(@Nonnull String sectA, @Nonnull String sectB, long expiresAtMillis) {
        this.sectA = sectA;
        this.sectB = sectB;
        this.expiresAtMillis = expiresAtMillis;
    }

    @Nonnull
    public String getSectA() { return sectA; }

    @Nonnull
    public String getSectB() { return sectB; }

    public long getExpiresAtMillis() { return expiresAtMillis; }
}
