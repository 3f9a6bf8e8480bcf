/*
 * Supplies four hard-coded familiar species and adds each to BeastRegistry only when no species
 * with that role id is registered yet. Because BeastRegistry.loadFromConfig clears the whole map,
 * these entries survive only if registerIfAbsent runs after the config load; run before it, they
 * are wiped.
 */
package plugin.siren.Utils.Beast;

import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Hard-coded familiar templates, added to {@link BeastRegistry} only for
 * role ids that are not already registered.
 */
public final class BuiltInFamiliars {

    private BuiltInFamiliars() {
    }

    /** Adds built-in familiars to {@link BeastRegistry} if they're not already present. */
    public static void registerIfAbsent() {
        // All four templates share kind FAMILIAR, a blank second argument and the integer 0; they
        // differ only in role id, element and two of the float values.
        registerIfAbsent(new BeastSpecies(
                "Owl_Brown",
                "",
                BeastKind.FAMILIAR,
                DaoElement.WIND,
                0.4f,
                0,
                1.0f,
                0.4f
        ));
        registerIfAbsent(new BeastSpecies(
                "Raven",
                "",
                BeastKind.FAMILIAR,
                DaoElement.VOID,
                0.35f,
                0,
                1.15f,
                0.4f
        ));
        registerIfAbsent(new BeastSpecies(
                "Parrot",
                "",
                BeastKind.FAMILIAR,
                DaoElement.WOOD,
                0.45f,
                0,
                0.9f,
                0.4f
        ));
        registerIfAbsent(new BeastSpecies(
                "Crow",
                "",
                BeastKind.FAMILIAR,
                DaoElement.METAL,
                0.4f,
                0,
                1.05f,
                0.4f
        ));
    }

    /**
     * BeastRegistry.register replaces any existing entry, so this check is what keeps a
     * config-defined species from being overwritten. Because get lower-cases the id, a config
     * entry such as "owl_brown" also counts as present for "Owl_Brown".
     */
    private static void registerIfAbsent(BeastSpecies species) {
        if (BeastRegistry.get(species.getRoleId()) != null) return;
        BeastRegistry.register(species);
    }
}
