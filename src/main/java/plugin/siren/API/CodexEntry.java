package plugin.siren.API;

import com.hypixel.hytale.server.core.Message;

import java.util.Objects;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * One page of the cultivation codex. The body callback writes the page each time it is opened, so
 * numbers read from config are always current. Registered with
 * {@link CultivationAPI#registerCodexEntry}; listed within its category by sort order.
 */
public final class CodexEntry {

    private final String id;
    private final String categoryId;
    private final int sortOrder;
    private final String titleKey;
    private final String summaryKey;
    private final Consumer<CodexPage> body;

    private CodexEntry(@Nonnull Builder builder) {
        this.id = builder.id;
        this.categoryId = builder.categoryId;
        this.sortOrder = builder.sortOrder;
        this.titleKey = builder.titleKey;
        this.summaryKey = builder.summaryKey;
        this.body = builder.body;
    }

    @Nonnull
    public static Builder builder(@Nonnull String id) {
        return new Builder(id);
    }

    @Nonnull
    public String getId() {
        return id;
    }

    /** Id of the {@link CodexCategory} the entry is listed under. */
    @Nonnull
    public String getCategoryId() {
        return categoryId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    @Nonnull
    public Message getTitle() {
        return titleKey != null ? Text.of(titleKey) : Message.raw(id);
    }

    /** The one-line summary shown in the index, or null when the entry has none. */
    @Nullable
    public Message getSummary() {
        return summaryKey != null ? Text.of(summaryKey) : null;
    }

    /** Runs the body callback, which writes the entry's blocks into {@code page}. */
    public void write(@Nonnull CodexPage page) {
        body.accept(page);
    }

    public static final class Builder {
        private final String id;
        private String categoryId;
        private int sortOrder;
        private String titleKey;
        private String summaryKey;
        private Consumer<CodexPage> body;

        private Builder(@Nonnull String id) {
            this.id = Objects.requireNonNull(id, "id");
        }

        @Nonnull
        public Builder category(@Nonnull String categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        @Nonnull
        public Builder sortOrder(int sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        @Nonnull
        public Builder title(@Nonnull String titleKey) {
            this.titleKey = titleKey;
            return this;
        }

        @Nonnull
        public Builder summary(@Nonnull String summaryKey) {
            this.summaryKey = summaryKey;
            return this;
        }

        @Nonnull
        public Builder body(@Nonnull Consumer<CodexPage> body) {
            this.body = body;
            return this;
        }

        /** Every entry needs a category and a body. */
        @Nonnull
        public CodexEntry build() {
            Objects.requireNonNull(categoryId, "category");
            Objects.requireNonNull(body, "body");
            return new CodexEntry(this);
        }
    }
}
