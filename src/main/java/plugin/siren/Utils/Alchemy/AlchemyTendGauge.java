package plugin.siren.Utils.Alchemy;

/**
 * The gauges tracked while heat-tending a brew, each with its label translation key.
 */
public enum AlchemyTendGauge {

    /** Heat of the flame. */
    HEAT("server.cultivation.alchemy.tend.gauge.heat"),

    /** Vapor in the furnace. */
    VAPOR("server.cultivation.alchemy.tend.gauge.vapor");

    /**
     * A new gauge needs a matching translation entry under the same key prefix.
     */
    private final String translationKey;

    AlchemyTendGauge(String translationKey) {
        this.translationKey = translationKey;
    }

    /** The translation key of this gauge's label. */
    public String getTranslationKey() {
        return translationKey;
    }
}
