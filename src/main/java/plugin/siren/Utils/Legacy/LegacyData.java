/*
 * Holds one player's legacy state as three arrays: heir designations, queued reduction grants and
 * history entries. Each nested type has its own BuilderCodec that builds an empty instance with
 * the no-arg constructor and then fills fields through the setter lambdas, one per key. The outer
 * CODEC reuses those codecs through ArrayCodec.ofBuilderCodec, so the saved form nests each
 * entry's keys under the three array keys. Getters return the stored arrays themselves and setters
 * keep the array they are given, so writing to an element changes this object's state.
 */
package plugin.siren.Utils.Legacy;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Aggregates all legacy-related state for a single player.
 * Serialized via Hytale's BuilderCodec.
 */
public final class LegacyData {

    /**
     * The three array setters store the decoded value as given, with no fallback to an empty
     * array, unlike the scalar setters in PendingGrant and LegacyHistoryEntry.
     */
    @Nonnull
    public static final BuilderCodec<LegacyData> CODEC =
            BuilderCodec.builder(LegacyData.class, LegacyData::new)
                    .append(new KeyedCodec<>("HeirDesignations",
                                    ArrayCodec.ofBuilderCodec(HeirDesignation.CODEC, HeirDesignation[]::new)),
                            (d, v) -> d.heirDesignations = v,
                            d -> d.heirDesignations).add()
                    .append(new KeyedCodec<>("PendingGrants",
                                    ArrayCodec.ofBuilderCodec(PendingGrant.CODEC, PendingGrant[]::new)),
                            (d, v) -> d.pendingGrants = v,
                            d -> d.pendingGrants).add()
                    .append(new KeyedCodec<>("LegacyHistory",
                                    ArrayCodec.ofBuilderCodec(LegacyHistoryEntry.CODEC, LegacyHistoryEntry[]::new)),
                            (d, v) -> d.legacyHistory = v,
                            d -> d.legacyHistory).add()
                    .build();

    /**
     * Starting each array empty means a freshly built LegacyData returns zero-length arrays, not
     * null, before any decode or set.
     */
    private HeirDesignation[] heirDesignations = new HeirDesignation[0];
    private PendingGrant[] pendingGrants = new PendingGrant[0];
    private LegacyHistoryEntry[] legacyHistory = new LegacyHistoryEntry[0];

    @Nonnull
    public HeirDesignation[] getHeirDesignations() {
        return heirDesignations;
    }

    /**
     * Keeps the reference rather than a copy, so later changes the caller makes to the passed
     * array show up here.
     */
    public void setHeirDesignations(@Nonnull HeirDesignation[] heirDesignations) {
        this.heirDesignations = heirDesignations;
    }

    @Nonnull
    public PendingGrant[] getPendingGrants() {
        return pendingGrants;
    }

    public void setPendingGrants(@Nonnull PendingGrant[] pendingGrants) {
        this.pendingGrants = pendingGrants;
    }

    @Nonnull
    public LegacyHistoryEntry[] getLegacyHistory() {
        return legacyHistory;
    }

    public void setLegacyHistory(@Nonnull LegacyHistoryEntry[] legacyHistory) {
        this.legacyHistory = legacyHistory;
    }

    /**
     * Records which heir a benefactor has designated.
     */
    public static final class HeirDesignation {
        /**
         * Both UUIDs are assigned exactly as decoded, with no default, so a null decoded value
         * would leave the field null.
         */
        @Nonnull
        public static final BuilderCodec<HeirDesignation> CODEC =
                BuilderCodec.builder(HeirDesignation.class, HeirDesignation::new)
                        .append(new KeyedCodec<>("BenefactorUuid", Codec.UUID_BINARY),
                                (d, v) -> d.benefactorUuid = v,
                                d -> d.benefactorUuid).add()
                        .append(new KeyedCodec<>("HeirUuid", Codec.UUID_BINARY),
                                (d, v) -> d.heirUuid = v,
                                d -> d.heirUuid).add()
                        .build();

        private UUID benefactorUuid;
        private UUID heirUuid;

        /**
         * Factory used by CODEC; both UUIDs stay null until the codec's setters run.
         */
        public HeirDesignation() {}

        public HeirDesignation(@Nonnull UUID benefactorUuid, @Nonnull UUID heirUuid) {
            this.benefactorUuid = benefactorUuid;
            this.heirUuid = heirUuid;
        }

        @Nonnull
        public UUID getBenefactorUuid() {
            return benefactorUuid;
        }

        @Nonnull
        public UUID getHeirUuid() {
            return heirUuid;
        }
    }

    /**
     * A queued reduction grant for a designated heir, with an expiry time and the name of the
     * profile it came from.
     */
    public static final class PendingGrant {
        /**
         * The null checks on the three primitive fields matter: assigning a null Float or Long
         * straight to a float or long field would throw a NullPointerException on unboxing, so
         * null becomes 0f, 0L or "" instead; heirUuid is stored as decoded.
         */
        @Nonnull
        public static final BuilderCodec<PendingGrant> CODEC =
                BuilderCodec.builder(PendingGrant.class, PendingGrant::new)
                        .append(new KeyedCodec<>("HeirUuid", Codec.UUID_BINARY),
                                (g, v) -> g.heirUuid = v,
                                g -> g.heirUuid).add()
                        .append(new KeyedCodec<>("ReductionPercent", Codec.FLOAT),
                                (g, v) -> g.reductionPercent = v == null ? 0f : v,
                                g -> g.reductionPercent).add()
                        .append(new KeyedCodec<>("ExpiresAtMillis", Codec.LONG),
                                (g, v) -> g.expiresAtMillis = v == null ? 0L : v,
                                g -> g.expiresAtMillis).add()
                        .append(new KeyedCodec<>("SourceProfileName", Codec.STRING),
                                (g, v) -> g.sourceProfileName = v == null ? "" : v,
                                g -> g.sourceProfileName).add()
                        .build();

        private UUID heirUuid;
        /**
         * No range check is made here; a value such as 150 is kept and returned as given.
         */
        private float reductionPercent;
        /**
         * Zero both after the no-arg constructor and when the codec decodes a null value.
         */
        private long expiresAtMillis;
        private String sourceProfileName = "";

        public PendingGrant() {}

        public PendingGrant(@Nonnull UUID heirUuid,
                            float reductionPercent,
                            long expiresAtMillis,
                            @Nonnull String sourceProfileName) {
            this.heirUuid = heirUuid;
            this.reductionPercent = reductionPercent;
            this.expiresAtMillis = expiresAtMillis;
            this.sourceProfileName = sourceProfileName;
        }

        @Nonnull
        public UUID getHeirUuid() {
            return heirUuid;
        }

        public float getReductionPercent() {
            return reductionPercent;
        }

        public long getExpiresAtMillis() {
            return expiresAtMillis;
        }

        @Nonnull
        public String getSourceProfileName() {
            return sourceProfileName;
        }
    }

    /**
     * A record of a legacy transfer, snapshotting the benefactor's name, sect and realm ordinal at
     * retirement.
     *
     * <p>HeirUuid is nullable: the entry may be recorded without an heir.
     */
    public static final class LegacyHistoryEntry {
        /**
         * Six keys in this order; the string fields fall back to "", the ordinal and timestamp to
         * 0, while HeirUuid is stored as decoded so a null heir stays null after a round trip.
         */
        @Nonnull
        public static final BuilderCodec<LegacyHistoryEntry> CODEC =
                BuilderCodec.builder(LegacyHistoryEntry.class, LegacyHistoryEntry::new)
                        .append(new KeyedCodec<>("BenefactorUuid", Codec.UUID_BINARY),
                                (e, v) -> e.benefactorUuid = v,
                                e -> e.benefactorUuid).add()
                        .append(new KeyedCodec<>("BenefactorUsername", Codec.STRING),
                                (e, v) -> e.benefactorUsername = v == null ? "" : v,
                                e -> e.benefactorUsername).add()
                        .append(new KeyedCodec<>("SectNameAtRetirement", Codec.STRING),
                                (e, v) -> e.sectNameAtRetirement = v == null ? "" : v,
                                e -> e.sectNameAtRetirement).add()
                        .append(new KeyedCodec<>("RetiringRealmOrdinal", Codec.INTEGER),
                                (e, v) -> e.retiringRealmOrdinal = v == null ? 0 : v,
                                e -> e.retiringRealmOrdinal).add()
                        .append(new KeyedCodec<>("HeirUuid", Codec.UUID_BINARY),
                                (e, v) -> e.heirUuid = v,
                                e -> e.heirUuid).add()
                        .append(new KeyedCodec<>("RetiredAtMillis", Codec.LONG),
                                (e, v) -> e.retiredAtMillis = v == null ? 0L : v,
                                e -> e.retiredAtMillis).add()
                        .build();

        private UUID benefactorUuid;
        private String benefactorUsername = "";
        private String sectNameAtRetirement = "";
        /**
         * The codec maps a null decoded Integer to 0, which avoids the unboxing failure a direct
         * assignment would cause.
         */
        private int retiringRealmOrdinal;
        private UUID heirUuid;       // null when there was no heir
        private long retiredAtMillis;

        public LegacyHistoryEntry() {}

        public LegacyHistoryEntry(@Nonnull UUID benefactorUuid,
                                  @Nonnull String benefactorUsername,
                                  @Nonnull String sectNameAtRetirement,
                                  int retiringRealmOrdinal,
                                  @Nullable UUID heirUuid,
                                  long retiredAtMillis) {
            // The constructor stores every argument as passed, without copying or checking.
            this.benefactorUuid = benefactorUuid;
            this.benefactorUsername = benefactorUsername;
            this.sectNameAtRetirement = sectNameAtRetirement;
            this.retiringRealmOrdinal = retiringRealmOrdinal;
            this.heirUuid = heirUuid;
            this.retiredAtMillis = retiredAtMillis;
        }

        @Nonnull
        public UUID getBenefactorUuid() { return benefactorUuid; }
        @Nonnull
        public String getBenefactorUsername() { return benefactorUsername; }
        @Nonnull
        public String getSectNameAtRetirement() { return sectNameAtRetirement; }
        public int getRetiringRealmOrdinal() { return retiringRealmOrdinal; }
        /**
         * Null here means the entry was recorded without an heir, and callers must handle that
         * case.
         */
        @Nullable
        public UUID getHeirUuid() { return heirUuid; }
        public long getRetiredAtMillis() { return retiredAtMillis; }
    }
}
