package plugin.siren.Utils.Dungeon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Static registry of all dungeons. Each {@link DungeonDefinition} carries a geometry builder
 * function from {@link DungeonGeometryBuilder}.
 *
 * <h3>Current lineup</h3>
 * <ul>
 *   <li>{@link #SUNKEN_FOUNDRY} — {@code Cultivation_Dungeon_FoundryWarden} boss.</li>
 *   <li>{@link #EMBER_WASTES} — {@code Cultivation_Dungeon_AshenColossus} boss.</li>
 * </ul>
 */
public final class DungeonDefinitions {

    /**
     * These ids are the REGISTRY keys and the id of each definition.
     */
    public static final String SUNKEN_FOUNDRY = "sunkenFoundry";
    public static final String EMBER_WASTES   = "emberWastes";

    /** id → definition, in registration order. */
    private static final Map<String, DungeonDefinition> REGISTRY = new LinkedHashMap<>();

    private DungeonDefinitions() {}

    /**
     * Populate the registry with every built-in dungeon. Clears any previous contents so
     * repeated calls don't leave stale entries.
     */
    public static synchronized void registerAll() {
        // Cleared first so a re-run rebuilds from scratch instead of merging.
        REGISTRY.clear();
        register(new DungeonDefinition(
                SUNKEN_FOUNDRY,
                "server.cultivation.dungeon.name.sunkenFoundry",
                "server.cultivation.npc.dungeon.foundryWarden.name",
                "Cultivation/SunkenFoundry",
                "Cultivation_Dungeon_FoundryWarden",
                new Vector3d(0.5, 64.5, 48.5),
                DungeonGeometryBuilder::carveSunkenFoundry));
        register(new DungeonDefinition(
                EMBER_WASTES,
                "server.cultivation.dungeon.name.emberWastes",
                "server.cultivation.npc.dungeon.ashenColossus.name",
                "Cultivation/EmberWastes",
                "Cultivation_Dungeon_AshenColossus",
                new Vector3d(0.5, 64.5, 52.5),
                DungeonGeometryBuilder::carveEmberWastes));
    }

    private static void register(@Nonnull DungeonDefinition definition) {
        // A duplicate id replaces the earlier definition but keeps its original position in
        // iteration order.
        REGISTRY.put(definition.id(), definition);
    }

    /** Lookup a dungeon by stable id; returns null when no such dungeon is registered. */
    @Nullable
    public static synchronized DungeonDefinition fromId(@Nullable String id) {
        // Returns null for everything between clearAll and the next registerAll.
        return id == null ? null : REGISTRY.get(id);
    }

    /** All currently-registered dungeons, in registration order. */
    @Nonnull
    public static synchronized List<DungeonDefinition> all() {
        // A copy, so callers iterate without holding the lock and edits to the list do not reach
        // the registry.
        return new ArrayList<>(REGISTRY.values());
    }

    /**
     * Empty the registry.
     */
    public static synchronized void clearAll() {
        // Until registerAll runs again, fromId returns null and all() is empty.
        REGISTRY.clear();
    }
}
