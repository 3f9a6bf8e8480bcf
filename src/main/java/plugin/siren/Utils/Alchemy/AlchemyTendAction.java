package plugin.siren.Utils.Alchemy;

/**
 * The heat-tending actions available while brewing, each with its label translation key.
 */
public enum AlchemyTendAction {

    /** Fan the flame. */
    FAN("server.cultivation.alchemy.tend.action.fan"),

    /** Damp the fire. */
    DAMP("server.cultivation.alchemy.tend.action.damp"),

    /** Stir the charge. */
    STIR("server.cultivation.alchemy.tend.action.stir"),

    /** Seal the furnace. */
    SEAL("server.cultivation.alchemy.tend.action.seal");

    /**
     * A new action needs a matching translation entry under the same key prefix.
     */
    private final String translationKey;

    AlchemyTendAction(String translationKey) {
        this.translationKey = translationKey;
    }

    /** The translation key of this action's label. */
    public String getTranslationKey() {
        return translationKey;
    }
}
