/*
 * Manages one Hall of Fame foundation per server. place checks the season, the existing state and
 * land protection, then records the position in volatile static fields, saves them through the
 * Config file and starts the geometry build. ensureMarkersForWorld, given a world's entity store,
 * spawns or renames one NPC marker per ladder around the foundation, labelled with that ladder's
 * current leader. clear resets the fields and queues removal of the markers. LIVE and LAST_NAME
 * are shared between these paths, and nothing is saved until init has supplied the file.
 */
package plugin.siren.Utils.HallOfFame;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.role.support.DisplayNameSupport;

import it.unimi.dsi.fastutil.Pair;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Dao.DaoMasteryLeaderboard;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentData;
import plugin.siren.Utils.DaoDuelTournament.DaoDuelTournamentManager;
import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Land.LandProtectionManager;
import plugin.siren.Utils.PathWar.PathWarEntry;
import plugin.siren.Utils.PathWar.PathWarManager;
import plugin.siren.Utils.Season.SeasonManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

public final class HallOfFameFoundationManager {

    public enum Result { DISABLED, PLACED, ALREADY_PLACED, PROTECTED }

    private static final String MARKER_ROLE_ID = "Cultivation_HallOfFame_Marker";

    /**
     * Must equal HallOfFameGeometryBuilder.HALF, so the protection check and marker offsets line
     * up with the built 7x7 floor.
     */
    private static final int HALF = 3;

    /**
     * Offsets are {dx, dz} from the origin block: four edge midpoints plus the centre.
     * LinkedHashMap keeps this insertion order for spawning. The keys must match the strings
     * tested in championNameFor and formatMarkerName, otherwise the marker shows the raw ladder
     * id.
     */
    private static final Map<String, int[]> MARKER_OFFSETS = new LinkedHashMap<>();
    static {
        MARKER_OFFSETS.put("pathwar",     new int[]{  0, -HALF });
        MARKER_OFFSETS.put("cultivation", new int[]{  HALF, 0   });
        MARKER_OFFSETS.put("daomastery",  new int[]{  0, HALF   });
        MARKER_OFFSETS.put("sect",        new int[]{ -HALF, 0   });
        MARKER_OFFSETS.put("tournament",  new int[]{  0,  0     });
    }

    private static Config<HallOfFameFoundationData> dataFile;

    /**
     * Volatile so the unsynchronized readers, isPlaced and ensureMarkersForWorld, see values
     * written under the class lock.
     */
    private static volatile boolean placed;
    private static volatile String world = "";
    private static volatile double x;
    private static volatile double y;
    private static volatile double z;
    private static volatile long placedMillis;
    private static volatile String placedByUuid = "";

    /**
     * Marker refs by ladder id, held only in memory, so after init this map is empty and the next
     * ensureMarkersForWorld spawns fresh markers.
     */
    private static final Map<String, Ref<EntityStore>> LIVE = new ConcurrentHashMap<>();

    /**
     * The last display name applied per ladder; comparing against it skips a setDisplayName call
     * when the leader has not changed.
     */
    private static final Map<String, String> LAST_NAME = new ConcurrentHashMap<>();

    private HallOfFameFoundationManager() {}

    /**
     * Must run before any state change is to be saved, because persist does nothing while dataFile
     * is null.
     */
    public static synchronized void init(@Nonnull Config<HallOfFameFoundationData> file) {
        dataFile = file;
        HallOfFameFoundationData data = file.get();
        placed = data.isPlaced();
        world = data.getWorld();
        x = data.getX();
        y = data.getY();
        z = data.getZ();
        placedMillis = data.getPlacedMillis();
        placedByUuid = data.getPlacedByUuid();
        Cultivation.LOGGER.atInfo().log("Hall of Fame Foundation manager initialized (placed=%s).", placed);
    }

    public static boolean isPlaced() {
        return placed;
    }

    /**
     * The guards run in order (season disabled, already placed, protected footprint), and no state
     * changes unless all three pass. The build future is not awaited, so PLACED is returned before
     * the blocks are written.
     */
    public static synchronized Result place(
            @Nonnull PlayerRef placerRef,
            @Nonnull World world,
            double px,
            double py,
            double pz) {
        if (!SeasonManager.isEnabled()) return Result.DISABLED;
        if (placed) return Result.ALREADY_PLACED;
        if (isFootprintProtected(world.getName(), px, pz, placerRef)) return Result.PROTECTED;

        placed = true;
        HallOfFameFoundationManager.world = world.getName();
        x = px;
        y = py;
        z = pz;
        placedMillis = System.currentTimeMillis();
        placedByUuid = placerRef.getUuid().toString();
        persist();

        // Coordinates are floored to block positions, for example px = 10.7 gives origin block 10,
        // and px = -0.2 gives -1.
        HallOfFameGeometryBuilder.build(world, (int) Math.floor(px), (int) Math.floor(py), (int) Math.floor(pz));
        return Result.PLACED;
    }

    /** Checks the four footprint corners and the centre against land protection. */
    private static boolean isFootprintProtected(@Nonnull String worldName, double px, double pz, @Nonnull PlayerRef placerRef) {
        // Example: px = -2.3 floors to -3, so the corner x values are -6 and 0.
        int originX = (int) Math.floor(px);
        int originZ = (int) Math.floor(pz);
        int[][] points = {
                {originX - HALF, originZ - HALF},
                {originX - HALF, originZ + HALF},
                {originX + HALF, originZ - HALF},
                {originX + HALF, originZ + HALF},
                {originX,        originZ}
        };
        for (int[] p : points) {
            // A non-null result means the placer is denied at that point, and any single denial
            // blocks the whole placement.
            if (LandProtectionManager.check(
                    worldName, p[0], p[1], placerRef, LandAction.PLACE_BLOCKS) != null) {
                return true;
            }
        }
        return false;
    }

    /** Resets the foundation. Returns false when nothing was placed. */
    public static synchronized boolean clear() {
        if (!placed) return false;
        placed = false;
        world = "";
        x = 0;
        y = 0;
        z = 0;
        placedMillis = 0;
        placedByUuid = "";
        // The markers are removed on their own world's thread before their references are dropped.
        for (Ref<EntityStore> marker : LIVE.values()) {
            // Invalid refs are skipped, because their entity is already gone and there is no store
            // to ask for a world.
            World markerWorld = marker.isValid() ? marker.getStore().getExternalData().getWorld() : null;
            if (markerWorld != null) {
                // The lambda rechecks validity, since the entity may be removed before the queued
                // task runs.
                markerWorld.execute(() -> {
                    if (marker.isValid()) marker.getStore().removeEntity(marker, RemoveReason.REMOVE);
                });
            }
        }
        // The maps are cleared at once, without waiting for the queued removals.
        LIVE.clear();
        LAST_NAME.clear();
        persist();
        return true;
    }

    /**
     * Does nothing unless a foundation is placed, the season is enabled and this store's world has
     * the saved world name. For each ladder, a valid marker is renamed only when its label
     * changed. A missing or invalid marker is spawned again, so a marker that was unloaded or
     * failed to spawn is retried on the next call. Example: x = 10.7, z = -4.2 give origin 10, -5,
     * so the cultivation marker goes at block (13, standY, -5).
     */
    public static void ensureMarkersForWorld(@Nonnull Store<EntityStore> store) {
        if (!placed || !SeasonManager.isEnabled()) return;
        World liveWorld = store.getExternalData().getWorld();
        if (liveWorld == null || !liveWorld.getName().equals(world)) return;

        int originX = (int) Math.floor(x);
        int originZ = (int) Math.floor(z);
        int standY = (int) Math.floor(y);

        for (Map.Entry<String, int[]> entry : MARKER_OFFSETS.entrySet()) {
            String ladderId = entry.getKey();
            int[] offset = entry.getValue();
            // The champion is looked up on every call, so a leaderboard change shows on the next
            // pass.
            String desiredName = formatMarkerName(ladderId, championNameFor(ladderId));
            Ref<EntityStore> ref = LIVE.get(ladderId);
            if (ref != null && ref.isValid()) {
                if (!desiredName.equals(LAST_NAME.get(ladderId))) {
                    DisplayNameSupport.setDisplayName(ref, desiredName, true, store);
                    LAST_NAME.put(ladderId, desiredName);
                }
                continue;
            }
            spawnMarker(store, liveWorld, ladderId, originX + offset[0], standY, originZ + offset[1], desiredName);
        }
    }

    private static void spawnMarker(
            @Nonnull Store<EntityStore> store,
            @Nonnull World world,
            @Nonnull String ladderId,
            int blockX,
            int blockY,
            int blockZ,
            @Nonnull String desiredName) {
        // The +0.5 centres the NPC on the block; the rotation is the default Rotation3f.
        Pair<Ref<EntityStore>, INonPlayerCharacter> spawned = NPCPlugin.get().spawnNPC(
                store,
                MARKER_ROLE_ID,
                null,
                new Vector3d(blockX + 0.5, blockY, blockZ + 0.5),
                new Rotation3f());
        // On failure nothing is recorded in LIVE, so ensureMarkersForWorld tries again next time.
        if (spawned == null) return;
        Ref<EntityStore> npcRef = spawned.first();
        if (npcRef == null || !npcRef.isValid()) return;

        store.ensureComponent(npcRef, EntityStore.REGISTRY.getNonSerializedComponentType());

        DisplayNameSupport.setDisplayName(npcRef, desiredName, true, store);

        // Recording both the ref and the name lets the next pass take the rename-only branch and
        // skip unchanged names.
        LIVE.put(ladderId, npcRef);
        LAST_NAME.put(ladderId, desiredName);
    }

    @Nullable
    private static String championNameFor(@Nonnull String ladderId) {
        if ("pathwar".equals(ladderId)) return pathWarChampionName();
        if ("cultivation".equals(ladderId)) return cultivationChampionName();
        if ("daomastery".equals(ladderId)) return daoMasteryChampionName();
        if ("sect".equals(ladderId)) return sectChampionName();
        if ("tournament".equals(ladderId)) return tournamentChampionName();
        // Unknown ids have no champion; formatMarkerName then returns the id itself.
        return null;
    }

    @Nullable
    private static String pathWarChampionName() {
        String side = PathWarManager.getVictorSide();
        // An empty victor side means no side has won, so the marker shows the unclaimed label.
        if (side.isEmpty()) return null;
        List<PathWarEntry> top = PathWarManager.topContributorsOfSide(side, 1);
        return top.isEmpty() ? null : top.get(0).getUsername();
    }

    @Nullable
    private static String cultivationChampionName() {
        List<CultivationLeaderboard.Entry> top = CultivationLeaderboard.top(1);
        return top.isEmpty() ? null : top.get(0).username();
    }

    @Nullable
    private static String daoMasteryChampionName() {
        List<DaoMasteryLeaderboard.MasteryEntry> top = DaoMasteryLeaderboard.top(1);
        return top.isEmpty() ? null : top.get(0).username();
    }

    @Nullable
    private static String sectChampionName() {
        List<Sect> top = SectManager.topSects(1);
        return top.isEmpty() ? null : top.get(0).getName();
    }

    @Nullable
    private static String tournamentChampionName() {
        DaoDuelTournamentData.ChampionRecord[] history = DaoDuelTournamentManager.getChampionHistory();
        // Takes the first entry of the history array as the champion; an empty history gives null.
        return history.length == 0 ? null : history[0].getName();
    }

    @Nonnull
    private static String formatMarkerName(@Nonnull String ladderId, @Nullable String champion) {
        String labelKey;
        if ("pathwar".equals(ladderId)) {
            labelKey = "server.cultivation.hallOfFame.marker.pathWarChampion";
        } else if ("cultivation".equals(ladderId)) {
            labelKey = "server.cultivation.hallOfFame.marker.cultivationChampion";
        } else if ("daomastery".equals(ladderId)) {
            labelKey = "server.cultivation.hallOfFame.marker.daoMasteryChampion";
        } else if ("sect".equals(ladderId)) {
            labelKey = "server.cultivation.hallOfFame.marker.sectChampion";
        } else if ("tournament".equals(ladderId)) {
            labelKey = "server.cultivation.hallOfFame.marker.tournamentChampion";
        } else {
            return ladderId;
        }
        // A null or empty champion both fall back to the unclaimed text.
        Message name = (champion != null && !champion.isEmpty())
                ? Message.raw(champion)
                : Text.of("server.cultivation.hallOfFame.marker.unclaimed");
        // The label is rendered to a plain string here, which is what LAST_NAME stores and
        // compares.
        return Text.of(labelKey).param("name", name).getAnsiMessage();
    }

    /**
     * Copies all the static fields into the config's record, then saves. Both place and clear call
     * this after changing state.
     */
    private static void persist() {
        if (dataFile == null) return;
        HallOfFameFoundationData data = dataFile.get();
        data.setPlaced(placed);
        data.setWorld(world);
        data.setX(x);
        data.setY(y);
        data.setZ(z);
        data.setPlacedMillis(placedMillis);
        data.setPlacedByUuid(placedByUuid);
        dataFile.save();
    }
}
