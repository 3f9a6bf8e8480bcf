package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * The general post-siege immunity of one defender sect: until {@code expiryMillis} no attacker may
 * declare on it. Persisted through CODEC.
 */
public class WarCooldown {
    /**
     * The key strings are the stored names, so renaming one stops older records' values being read
     * into that field.
     */
    public static final BuilderCodec<WarCooldown> CODEC = BuilderCodec.builder(WarCooldown.class,
                    WarCooldown::new).append(new KeyedCodec<>("SectName", Codec.STRING),
                    (cooldown, value) -> cooldown.sectName = value, cooldown -> cooldown.sectName).add()
            .append(new KeyedCodec<>("ExpiryMillis", Codec.LONG),
                    (cooldown, value) -> cooldown.expiryMillis = value, cooldown -> cooldown.expiryMillis).add()
            .build();

    /**
     * WarManager writes the sect key lowercased, so a loaded name is already the map key.
     */
    private String sectName = "";
    private long expiryMillis;

    public WarCooldown() {
    }

    WarCooldown(@Nonnull String sectName, long expiryMillis) {
        this.sectName = sectName;
        this.expiryMillis = expiryMillis;
    }

    public String getSectName() {
        return sectName;
    }

    public long getExpiryMillis() {
        return expiryMillis;
    }
}
