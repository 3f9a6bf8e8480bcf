package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * A web-store purchase the plugin rewards in game. The package id is what the store reports a
 * purchase under; the name labels the benefit and the optional title key names the cosmetic title
 * owners receive.
 */
public final class StoreBenefit {

    private final String id;
    private final String packageId;
    private final String nameKey;
    private final String titleKey;

    private StoreBenefit(@Nonnull Builder builder) {
        this.id = builder.id;
        this.packageId = builder.packageId;
        this.nameKey = builder.nameKey;
        this.titleKey = builder.titleKey;
    }

    /**
     * @param id        the benefit id, e.g. "cultivation:store:test-benefits"
     * @param packageId the store package that grants it, e.g. "cultivation-test-benefits"
     */
    @Nonnull
    public static Builder builder(@Nonnull String id, @Nonnull String packageId) {
        return new Builder(id, packageId);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getPackageId() {
        return packageId;
    }

    /** Translation key of the benefit's name; falls back to the id when none was given. */
    @Nonnull
    public String getNameKey() {
        return nameKey != null ? nameKey : id;
    }

    @Nonnull
    public Message getName() {
        return nameKey != null ? Text.of(nameKey) : Message.raw(id);
    }

    /** Translation key of the title owners receive, or null when the benefit grants none. */
    @Nullable
    public String getTitleKey() {
        return titleKey;
    }

    public static final class Builder {
        private final String id;
        private final String packageId;
        private String nameKey;
        private String titleKey;

        private Builder(@Nonnull String id, @Nonnull String packageId) {
            this.id = Objects.requireNonNull(id, "id");
            this.packageId = Objects.requireNonNull(packageId, "packageId");
        }

        @Nonnull
        public Builder name(@Nonnull String nameKey) {
            this.nameKey = nameKey;
            return this;
        }

        @Nonnull
        public Builder title(@Nullable String titleKey) {
            this.titleKey = titleKey;
            return this;
        }

        @Nonnull
        public StoreBenefit build() {
            return new StoreBenefit(this);
        }
    }
}
