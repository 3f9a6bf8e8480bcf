package plugin.siren.API;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.SkillTree.SkillTreeBranch;

/**
 * A UI theme. A palette serves its own copies of some UI documents from its document root (every
 * other document keeps the default look) and names colours for the semantic roles that pages paint
 * text with at runtime. Players pick one on the settings page; {@link CultivationAPI#document} and
 * {@link #hex} apply it.
 */
public final class CultivationPalette {

    /** The colour roles pages ask a palette for. */
    public enum Semantic {
        POSITIVE,
        NEUTRAL,
        NEGATIVE,
        HEADING,
        ACCENT,
        BODY,
        MUTED,
        SECONDARY
    }

    private final String key;
    private final String nameKey;
    private final String sectionKey;
    private final int swatch;
    private final String documentRoot;
    private final Set<String> documents;
    private final Map<SkillTreeBranch, Integer> halos;
    private final Map<Semantic, Integer> semantics;
    private final Predicate<PlayerRef> availableTo;

    private CultivationPalette(@Nonnull Builder builder) {
        this.key = builder.key;
        this.nameKey = builder.nameKey;
        this.sectionKey = builder.sectionKey;
        this.swatch = builder.swatch;
        this.documentRoot = builder.documentRoot;
        this.documents = Set.copyOf(builder.documents);
        this.halos = builder.halos.isEmpty() ? Map.of() : new EnumMap<>(builder.halos);
        this.semantics = builder.semantics.isEmpty() ? Map.of() : new EnumMap<>(builder.semantics);
        this.availableTo = builder.availableTo;
    }

    @Nonnull
    public static Builder builder(@Nonnull String key) {
        return new Builder(key);
    }

    /**
     * The palette's colour for {@code semantic} as "#RRGGBB", or {@code fallbackHex} when there is
     * no palette (the default theme) or the palette leaves that role unset.
     */
    @Nonnull
    public static String hex(@Nullable CultivationPalette palette, @Nonnull Semantic semantic,
                             @Nonnull String fallbackHex) {
        if (palette == null) {
            return fallbackHex;
        }
        Integer rgb = palette.semantics.get(semantic);
        return rgb == null ? fallbackHex : toHex(rgb);
    }

    /** 0xRRGGBB as "#RRGGBB". */
    @Nonnull
    public static String toHex(int rgb) {
        return String.format("#%06X", rgb & 0xFFFFFF);
    }

    @Nonnull
    public String getKey() {
        return key;
    }

    /** Translation key of the palette's name, or null when it has none (the key is shown instead). */
    @Nullable
    public String getNameKey() {
        return nameKey;
    }

    /** Translation key of the group the palette is listed under, or null. */
    @Nullable
    public String getSectionKey() {
        return sectionKey;
    }

    /** The preview colour as 0xRRGGBB. */
    public int getSwatch() {
        return swatch;
    }

    /** The folder its own documents are served from, e.g. "Pages/CultivationLight/". */
    @Nullable
    public String getDocumentRoot() {
        return documentRoot;
    }

    /** Whether this palette has its own copy of the document with this bare file name. */
    public boolean serves(@Nonnull String fileName) {
        return documentRoot != null && documents.contains(fileName);
    }

    /**
     * The path to append for {@code defaultPath}: the palette's copy under its document root when
     * it serves that file name, otherwise {@code defaultPath} itself. For example
     * "Pages/Cultivation/DaoPage.ui" becomes "Pages/CultivationLight/DaoPage.ui".
     */
    @Nonnull
    public String resolveDocument(@Nonnull String defaultPath) {
        int slash = defaultPath.lastIndexOf('/');
        String fileName = slash >= 0 ? defaultPath.substring(slash + 1) : defaultPath;
        if (!serves(fileName)) {
            return defaultPath;
        }
        return documentRoot.endsWith("/") ? documentRoot + fileName : documentRoot + "/" + fileName;
    }

    /** The skill-tree halo colour of {@code branch} as 0xRRGGBB, or null to keep the default. */
    @Nullable
    public Integer getHalo(@Nonnull SkillTreeBranch branch) {
        return halos.get(branch);
    }

    /** The colour of {@code semantic} as 0xRRGGBB, or null when unset. */
    @Nullable
    public Integer getSemantic(@Nonnull Semantic semantic) {
        return semantics.get(semantic);
    }

    /** Whether {@code playerRef} may pick this palette. A check that throws counts as no. */
    public boolean isAvailableTo(@Nonnull PlayerRef playerRef) {
        try {
            return availableTo.test(playerRef);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static final class Builder {
        private final String key;
        private String nameKey;
        private String sectionKey;
        private int swatch;
        private String documentRoot;
        private Set<String> documents = Set.of();
        private final Map<SkillTreeBranch, Integer> halos = new EnumMap<>(SkillTreeBranch.class);
        private final Map<Semantic, Integer> semantics = new EnumMap<>(Semantic.class);
        private Predicate<PlayerRef> availableTo = playerRef -> true;

        private Builder(@Nonnull String key) {
            this.key = Objects.requireNonNull(key, "key");
        }

        @Nonnull
        public Builder name(@Nonnull String nameKey) {
            this.nameKey = nameKey;
            return this;
        }

        @Nonnull
        public Builder section(@Nonnull String sectionKey) {
            this.sectionKey = sectionKey;
            return this;
        }

        /** The preview colour as 0xRRGGBB. */
        @Nonnull
        public Builder swatch(int rgb) {
            this.swatch = rgb & 0xFFFFFF;
            return this;
        }

        @Nonnull
        public Builder documentRoot(@Nonnull String documentRoot) {
            this.documentRoot = documentRoot;
            return this;
        }

        /** Bare file names of the documents this palette has its own copy of. */
        @Nonnull
        public Builder documents(@Nonnull Set<String> documents) {
            this.documents = documents;
            return this;
        }

        @Nonnull
        public Builder halo(@Nonnull SkillTreeBranch branch, int rgb) {
            this.halos.put(branch, rgb & 0xFFFFFF);
            return this;
        }

        @Nonnull
        public Builder semantic(@Nonnull Semantic semantic, int rgb) {
            this.semantics.put(semantic, rgb & 0xFFFFFF);
            return this;
        }

        /** Limits who may pick the palette, e.g. to owners of a store benefit. Everyone by default. */
        @Nonnull
        public Builder availableTo(@Nonnull Predicate<PlayerRef> availableTo) {
            this.availableTo = availableTo;
            return this;
        }

        @Nonnull
        public CultivationPalette build() {
            return new CultivationPalette(this);
        }
    }
}
