package plugin.siren.Utils.Campaign;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An immutable campaign definition — a named, ordered list of {@link Chapter}s.
 * Built once through the {@link Builder} and registered in
 * {@link CampaignRegistry}; per-player progress lives separately, in
 * {@link CampaignProgress}.
 */
public final class Campaign {

    private final String id;
    private final String nameKey;
    private final List<Chapter> chapters;

    private Campaign(@Nonnull Builder builder) {
        this.id = builder.id;
        this.nameKey = builder.nameKey;
        // The snapshot keeps chapters added to the builder after build() out of this campaign.
        // List.copyOf also rejects null chapters.
        this.chapters = List.copyOf(builder.chapters);
    }

    @Nonnull
    public static Builder builder(@Nonnull String id) {
        return new Builder(id);
    }

    /** Stable id, e.g. {@code "cultivation:rootsOfRuin"}. */
    @Nonnull
    public String getId() {
        return id;
    }

    /** Translation key for the campaign's localized name. */
    @Nonnull
    public String getNameKey() {
        return nameKey;
    }

    /** Chapters in the order they were added. The index in this list is that chapter's ordinal. */
    @Nonnull
    public List<Chapter> getChapters() {
        return chapters;
    }

    public int getChapterCount() {
        return chapters.size();
    }

    /** The chapter at {@code index}, or {@code null} if out of range. */
    @Nullable
    public Chapter getChapter(int index) {
        // An out-of-range index returns null instead of throwing. Callers must check for null.
        return index >= 0 && index < chapters.size() ? chapters.get(index) : null;
    }

    public static final class Builder {

        private final String id;
        private String nameKey;
        private final List<Chapter> chapters = new ArrayList<>();

        private Builder(@Nonnull String id) {
            this.id = id;
        }

        @Nonnull
        public Builder nameKey(@Nonnull String nameKey) {
            this.nameKey = nameKey;
            return this;
        }

        /** Appends a chapter. Add them in ordinal order — the 0-based position is its ordinal. */
        @Nonnull
        public Builder chapter(@Nonnull Chapter chapter) {
            // Nothing is validated here. Nulls and duplicates are only caught, if at all, in
            // build().
            chapters.add(chapter);
            return this;
        }

        @Nonnull
        public Campaign build() {
            // Validation happens only here, so a blank id, a missing nameKey or an empty chapter
            // list fails at build time rather than at registration.
            if (id == null || id.isBlank()) {
                throw new IllegalStateException("A campaign needs an id.");
            }
            if (nameKey == null || nameKey.isBlank()) {
                throw new IllegalStateException("Campaign '" + id + "' has no nameKey.");
            }
            if (chapters.isEmpty()) {
                throw new IllegalStateException("Campaign '" + id + "' has no chapters.");
            }
            return new Campaign(this);
        }
    }
}
