package plugin.siren.Utils;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.TintComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Formation.Formation;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;

/**
 * World-map marker provider that plots the viewing player's personal
 * abode and the formations they (or their sect) control.
 *
 * <p>Every marker carries a {@link TintComponent}: the abode uses a
 * fixed tint, formations are tinted by type and, when altar-anchored,
 * by altar tier.</p>
 */
public final class CultivationMarkers implements WorldMapManager.MarkerProvider {

    /** Shared provider instance. */
    public static final CultivationMarkers INSTANCE = new CultivationMarkers();

    /** Provider key, also used as the prefix of every marker id. */
    public static final String PROVIDER_KEY = "cultivation_holdings";

    /** The formation marker image. */
    private static final String FORMATION_MARKER = "UserE.png";

    /** The abode marker image. */
    private static final String ABODE_MARKER = "UserF.png";

    // Base tints per formation type, plus the abode tint (0xRRGGBB).
    private static final Color QI_GATHERING_TINT = rgb(0x6BD8A0);
    private static final Color WARDING_TINT = rgb(0x8FA8FF);
    private static final Color TRAPPING_TINT = rgb(0xD8455E);
    private static final Color ABODE_TINT = rgb(0xF0C44F);

    // Tints for altar-anchored formations, indexed by altar tier 0..3.
    private static final Color[] QI_GATHERING_ALTAR_TINTS = {
        rgb(0x6BD8A0), rgb(0x4FE0A8), rgb(0x33E8B4), rgb(0x17F0C4)};
    /**
     * Each altar tint array must hold exactly four entries, one per tier 0 through 3, because
     * tintFor clamps the tier to that range. Index 0 repeats the base type tint, so a tier-0 altar
     * formation looks the same as one without an altar.
     */
    private static final Color[] WARDING_ALTAR_TINTS = {
        rgb(0x8FA8FF), rgb(0x7590FF), rgb(0x5A78FF), rgb(0x4060FF)};
    private static final Color[] TRAPPING_ALTAR_TINTS = {
        rgb(0xD8455E), rgb(0xE22F4E), rgb(0xEC1A3E), rgb(0xF6002E)};

    /**
     * Only the shared INSTANCE exists.
     */
    private CultivationMarkers() {}

    @Override
    public void update(
            @Nonnull World world,
            @Nonnull Player viewer,
            @Nonnull MarkersCollector collector) {
        PlayerRef ref = viewer.getPlayerRef();
        // A missing or invalid player reference yields no markers for this viewer on this update.
        if (ref == null || !ref.isValid()) return;

        String worldName = world.getName();
        addAbode(worldName, ref, collector);
        addFormations(worldName, ref, collector);
    }

    private static void addAbode(
            @Nonnull String worldName,
            @Nonnull PlayerRef ref,
            @Nonnull MarkersCollector collector) {
        // The dwelling config is read on every update rather than held here.
        if (!Cultivation.getDwellingConfig().get().isDwellingsEnabled()) return;
        Dwelling abode = DwellingManager.getPersonal(ref.getUuid());
        // An abode in another world is not plotted on this map.
        if (abode == null || !abode.getWorld().equals(worldName)) return;

        Transform at = centreOf(abode.getChunkX(), abode.getChunkZ());
        // The view-distance check uses the same point the marker is placed at.
        if (!collector.isInViewDistance(at)) return;

        // Ids are unique per world and chunk, e.g. world "w", chunk (3, -2) gives
        // "cultivation_holdings_abode_w_3_-2". The "_abode_" and "_formation_" infixes keep an
        // abode and a formation in the same chunk from sharing an id.
        collector.add(new MapMarkerBuilder(
                PROVIDER_KEY + "_abode_" + worldName + "_"
                        + abode.getChunkX() + "_" + abode.getChunkZ(),
                ABODE_MARKER, at)
                .withName(Text.of("server.cultivation.marker.abode"))
                .withComponent(new TintComponent(ABODE_TINT))
                .build());
    }

    private static void addFormations(
            @Nonnull String worldName,
            @Nonnull PlayerRef ref,
            @Nonnull MarkersCollector collector) {
        if (!FormationManager.isEnabled()) return;

        // Formations controlled by the player or their sect; the owner
        // check picks the label for the player's own formations.
        Sect sect = SectManager.getSectOf(ref.getUuid());
        // A player with no sect passes an empty name instead of null.
        String sectName = sect == null ? "" : sect.getName();
        // Owner comparison uses the UUID's string form. A null owner never counts as the player's
        // own, because String.equals(null) is false.
        String self = ref.getUuid().toString();

        for (Formation f : FormationManager.getFormationsControlledBy(
                ref.getUuid(), sectName)) {
            if (!f.getWorld().equals(worldName)) continue;
            // Formations reached only through the sect get the "formationSect" label.
            boolean mine = self.equals(f.getOwnerUuid());
            Transform at = centreOf(f.getChunkX(), f.getChunkZ());
            if (!collector.isInViewDistance(at)) continue;

            FormationType type = f.getType();
            // Formation ids are keyed by world and chunk only, so they match the abode id scheme
            // apart from the infix.
            collector.add(new MapMarkerBuilder(
                    PROVIDER_KEY + "_formation_" + worldName + "_"
                            + f.getChunkX() + "_" + f.getChunkZ(),
                    FORMATION_MARKER, at)
                    .withName(Text.of(mine
                            ? "server.cultivation.marker.formation"
                            : "server.cultivation.marker.formationSect")
                            .param("type", Text.of(type.getTranslationKey())))
                    .withComponent(new TintComponent(tintFor(type, f)))
                    .build());
        }
    }

    // ===== Helpers =====

    /**
     * Map position for a chunk: the chunk's minimum block coordinate
     * offset by 16 on X and Z, at Y 0.
     */
    @Nonnull
    public static Transform centreOf(int chunkX, int chunkZ) {
        // Y is fixed at 0. Only this computed point is used both for the view-distance test and
        // for marker placement.
        return new Transform(
                ChunkUtil.minBlock(chunkX) + 16.0,
                0.0,
                ChunkUtil.minBlock(chunkZ) + 16.0);
    }

    /**
     * The tint a formation bears. A missing type falls back to the
     * qi-gathering tint. Altar-anchored formations use their tier's
     * tint (clamped to 0..3); others use the base type tint.
     */
    @Nonnull
    private static Color tintFor(
            @Nullable FormationType type,
            @Nonnull Formation formation) {
        // A null type takes the base qi-gathering tint even when the formation is altar-anchored.
        if (type == null) return QI_GATHERING_TINT;
        if (formation.isAltarAnchored()) {
            // The clamp keeps the array index in bounds: tier 7 uses index 3, tier -1 uses index
            // 0.
            int tier = Math.max(
                    0, Math.min(3, formation.getTier()));
            // This switch expression has no default. Adding a FormationType constant stops
            // compilation until both switches handle it.
            return switch (type) {
                case QI_GATHERING -> QI_GATHERING_ALTAR_TINTS[tier];
                case WARDING -> WARDING_ALTAR_TINTS[tier];
                case TRAPPING -> TRAPPING_ALTAR_TINTS[tier];
            };
        }
        return switch (type) {
            case QI_GATHERING -> QI_GATHERING_TINT;
            case WARDING -> WARDING_TINT;
            case TRAPPING -> TRAPPING_TINT;
        };
    }

    /**
     * Splits a 24-bit {@code 0xRRGGBB} value into a {@link Color}.
     */
    @Nonnull
    public static Color rgb(int rgb) {
        // Bits above the low 24 are ignored. For example, 0x6BD8A0 gives channel bytes 0x6B, 0xD8,
        // 0xA0. Channels above 0x7F become negative Java bytes (0xD8 is -40) with the same bit
        // pattern.
        return new Color(
                (byte) ((rgb >> 16) & 0xFF),
                (byte) ((rgb >> 8) & 0xFF),
                (byte) (rgb & 0xFF));
    }
}
