package plugin.siren.Utils.Campaign;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One step of a campaign: an optional named NPC introduction plus one or more quest chains.
 *
 * <p>All of a chapter's chains are granted at once, and the chapter advances when every one of
 * them is complete.
 */
public final class Chapter
{

    /** Stable id within the campaign. */
    private final String id;

    /** Translation key for the chapter's display name. */
    private final String nameKey;

    /** One or more quest chain ids granted at this chapter. */
    private final List<String> chainIds;

    /** Lowest realm ordinal allowed to begin the chapter. */
    private final IntSupplier minRealmOrdinal;

    /** The named character introduced at this chapter, or {@code null} for a narration-only beat. */
    private final NamedNpcAppearance namedNpc;

    /** True when the named character is spawned for the owning player only. */
    private final boolean ownerScopedNpc;

    /**
     * The appearance used when a named character is introduced.
     *
     * @param characterId the named character's stable id
     * @param npcRoleId   the NPC role id to instantiate
     * @param world       supplier returning the world name
     * @param x           supplier for the spawn X coordinate
     * @param y           supplier for the spawn Y coordinate
     * @param z           supplier for the spawn Z coordinate
     */
    public record NamedNpcAppearance(
        @Nonnull String characterId,
        @Nonnull String npcRoleId,
        @Nonnull Supplier<String> world,
        @Nonnull IntSupplier x,
        @Nonnull IntSupplier y,
        @Nonnull IntSupplier z
    ) {}

    private Chapter(@Nonnull Builder builder)
    {
        this.id = builder.id;
        this.nameKey = builder.nameKey;
        // List.copyOf takes an immutable snapshot, so later builder calls do not change this
        // chapter. It throws NullPointerException if a null chain id was added.
        this.chainIds = List.copyOf(builder.chainIds);
        // The supplier is kept rather than its value, so the gate is re-evaluated on every check.
        this.minRealmOrdinal = builder.minRealmOrdinal;
        this.namedNpc = builder.namedNpc;
        this.ownerScopedNpc = builder.ownerScopedNpc;
    }

    /**
     * @param id the chapter's stable id within its campaign
     * @return a new {@link Builder}; add at least one chain before calling
     *         {@link Builder#build()}
     */
    public static @Nonnull Builder builder(@Nonnull String id)
    {
        return new Builder(id);
    }

    /** @return the stable chapter id. */
    public @Nonnull String getId() { return id; }

    /** @return the translation key for the chapter's display name. */
    public @Nonnull String getNameKey() { return nameKey; }

    /** @return the immutable list of quest chain ids granted at this chapter. */
    public @Nonnull List<String> getChainIds() { return chainIds; }

    /** @return the minimum realm ordinal allowed to take this chapter (never negative). */
    public int getMinRealmOrdinal() { return Math.max(0, minRealmOrdinal.getAsInt()); }

    /**
     * @return the named-character appearance introduced by this chapter, or
     *         {@code null} when the chapter is a narration-only beat
     */
    public @Nullable NamedNpcAppearance getNamedNpc() { return namedNpc; }

    /**
     * @return {@code true} when the introduced character is spawned for the
     *         owning player only
     */
    public boolean isOwnerScopedNpc() { return ownerScopedNpc; }

    /**
     * Fluent builder for {@link Chapter}.
     *
     * <p>Use {@code Chapter.builder(id)} to obtain a new builder; a name key
     * and at least one chain must be supplied before {@link #build()} is called.
     */
    public static final class Builder
    {
        /** Stable chapter id within the campaign. */
        private final String id;
        private String nameKey;
        private final List<String> chainIds = new ArrayList<>();
        /**
         * The default gate of 0 admits every player, including those without a cultivation
         * component. getMinRealmOrdinal also clamps negatives, e.g. -2 reads as 0.
         */
        private IntSupplier minRealmOrdinal = () -> 0;
        private NamedNpcAppearance namedNpc;
        /**
         * Has effect only together with a named NPC.
         */
        private boolean ownerScopedNpc;

        private Builder(@Nonnull String id)
        {
            this.id = id;
        }

        /** @param nameKey the translation key for the chapter's display name */
        public @Nonnull Builder nameKey(@Nonnull String nameKey)
        {
            this.nameKey = nameKey;
            return this;
        }

        /**
         * Grants a quest chain when this chapter is reached. Granted alongside any previously
         * declared chains; the chapter advances only once all of them are complete.
         *
         * @param chainId a quest chain id
         */
        public @Nonnull Builder chain(@Nonnull String chainId)
        {
            // Duplicates and order are kept as given; the first chain is the one the named
            // character is tied to.
            this.chainIds.add(chainId);
            return this;
        }

        /**
         * Minimum realm a player must hold before this chapter can begin. Checked whenever the
         * chapter is about to begin.
         *
         * @param minRealmOrdinal the realm ordinal required to begin this chapter
         */
        public @Nonnull Builder minRealmOrdinal(@Nonnull IntSupplier minRealmOrdinal)
        {
            // Not null-checked; a null supplier fails when the gate is first read.
            this.minRealmOrdinal = minRealmOrdinal;
            return this;
        }

        /**
         * The named character introduced when this chapter begins.
         *
         * @param characterId the named character's stable id
         * @param npcRoleId   the NPC role id to instantiate
         * @param world       supplier for the world name
         * @param x           supplier for the spawn X coordinate
         * @param y           supplier for the spawn Y coordinate
         * @param z           supplier for the spawn Z coordinate
         */
        public @Nonnull Builder namedNpc(
            @Nonnull String characterId, @Nonnull String npcRoleId,
            @Nonnull Supplier<String> world, @Nonnull IntSupplier x, @Nonnull IntSupplier y,
            @Nonnull IntSupplier z)
        {
            // Calling again replaces the earlier appearance, so a chapter introduces at most one
            // character.
            this.namedNpc = new NamedNpcAppearance(characterId, npcRoleId, world, x, y, z);
            return this;
        }

        /**
         * Marks the introduced character as owner-scoped: it is spawned for the owning player only.
         */
        public @Nonnull Builder ownerScopedNpc()
        {
            this.ownerScopedNpc = true;
            return this;
        }

        /**
         * Builds the immutable {@link Chapter}.
         *
         * @return the built chapter
         * @throws IllegalStateException if the chapter lacks an id or nameKey, or
         *                               references no quest chain
         */
        public @Nonnull Chapter build()
        {
            // The id is checked here even though builder declares it non-null.
            if (id == null || id.isBlank())
            {
                throw new IllegalStateException("A campaign chapter needs an id.");
            }
            if (nameKey == null || nameKey.isBlank())
            {
                throw new IllegalStateException("Campaign chapter '" + id + "' has no nameKey.");
            }
            // An empty chapter could never advance, since advancement is triggered only by
            // completing one of its chains.
            if (chainIds.isEmpty())
            {
                throw new IllegalStateException(
                    "Campaign chapter '" + id + "' references no quest chain."
                );
            }
            // Validation runs before construction, so every Chapter has an id, a name key and at
            // least one chain.
            return new Chapter(this);
        }
    }
}
