package plugin.siren.Utils.Tribulation;

/** The omen carried by a tribulation storm. */
public enum TribulationOmen {
    /**
     * The omen used by the storm pulse overload that takes no omen.
     */
    NONE,
    STORM
}
