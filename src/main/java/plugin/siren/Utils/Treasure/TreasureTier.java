package plugin.siren.Utils.Treasure;

/**
 * The two kinds of buried treasure site. The constant name is what a site stores on disk, so a
 * constant must never be renamed.
 */
public enum TreasureTier {
    /** A ruin cache, claimed on the spot for its rewards. */
    CACHE,
    /** A sealed vault: its rewards are paid on entry and its guardians wait in an instance. */
    VAULT
}
