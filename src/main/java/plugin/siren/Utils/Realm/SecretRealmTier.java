package plugin.siren.Utils.Realm;

import javax.annotation.Nonnull;

/**
 * The kinds of secret realm. A site stores its tier by constant name, so a constant must never be
 * renamed.
 */
public enum SecretRealmTier {
    /** An ordinary realm: scheduled per world, or opened by a Realm Fragment. */
    SECRET_REALM("server.cultivation.secretRealm.tier.secretRealm"),
    /** The rarer Immortal Court, only ever scheduled, with its own richer settings. */
    IMMORTAL_COURT("server.cultivation.secretRealm.tier.immortalCourt");

    private final String translationKey;

    SecretRealmTier(@Nonnull String translationKey) {
        this.translationKey = translationKey;
    }

    /** The tier's display name. */
    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }
}
