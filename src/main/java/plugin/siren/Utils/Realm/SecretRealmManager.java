package plugin.siren.Utils.Realm;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Land.LandPermissions;
import plugin.siren.Utils.Land.LandProtectionManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Treasure.TreasureCacheManager;

/**
 * Registry and authority for secret realms: which sites stir and stand open where, who may benefit
 * from them, the per-world schedule that raises new ones, the Realm Fragments that open one by hand
 * and the beasts that roam an open realm.
 *
 * <p>A static in-memory copy over a {@link Config} file; every change to the set of sites or to a
 * site's progress saves back. A site's lifecycle is driven by wall-clock time (see
 * {@link SecretRealmSite}), so a realm that outlived a restart is dropped on the next load, and
 * {@link #findSite} / {@link #getOpenSite} answer correctly even before its world has ticked.
 *
 * <p>Everything that touches entities - spawning and removing beasts, collapsing - runs in
 * {@link #tick}, once per world from that world's own store.
 */
public final class SecretRealmManager {

    /** Attempts per scheduled roll at finding a free spot on the anchor ring. */
    private static final int SCHEDULE_PLACEMENT_ATTEMPTS = 8;

    /**
     * The fixed rule for anyone on an open realm: the land cannot be broken or built on, but its
     * doors and chests work and its creatures may be hunted.
     */
    private static final LandPermissions VISITOR_PERMISSIONS = LandPermissions.NONE
            .with(LandAction.USE_BLOCKS, true)
            .with(LandAction.HURT_CREATURES, true);

    private static Config<SecretRealmsData> dataFile;

    /**
     * Copy-on-write lets the unsynchronized readers (findSite, getOpenSite and the per-tick Qi and
     * protection checks) iterate while a synchronized writer adds or removes sites.
     */
    private static final List<SecretRealmSite> SITES = new CopyOnWriteArrayList<>();

    /** Beasts spawned for each open site, by site id. In memory only; they are not saved with the world. */
    private static final Map<String, List<Ref<EntityStore>>> SITE_BEASTS = new ConcurrentHashMap<>();

    /**
     * Next scheduled roll per world and tier, keyed {@code world|TIER}. In memory only - the cadence
     * restarts on boot.
     */
    private static final Map<String, Long> NEXT_SCHEDULED_DUE = new ConcurrentHashMap<>();

    /** Whether a player may draw on an open realm, and if not, why. */
    public enum Admission {
        ADMITTED,
        /** Below the realm's minimum entry realm. */
        REALM_TOO_LOW,
        /** A sect-restricted fragment realm, and the player is neither its opener nor of the opener's sect. */
        OUTSIDER
    }

    /** Outcome of {@link #openFromFragment}. */
    public enum FragmentResult {
        /** Secret realms or fragments are switched off. */
        DISABLED,
        /** An instance or personal world, where no realm can open. */
        NOT_HERE,
        /** The spot would overlap a realm that is already stirring or open. */
        INSIDE_REALM,
        /** The world already holds its maximum of realms. */
        WORLD_FULL,
        /** The ground belongs to a sect, an abode or a land claim. */
        PROTECTED,
        OPENED
    }

    private SecretRealmManager() {
    }

    public static synchronized void init(@Nonnull Config<SecretRealmsData> file) {
        dataFile = file;
        // Clearing first makes a repeated init reload from the file instead of appending duplicates.
        SITES.clear();
        SITE_BEASTS.clear();
        NEXT_SCHEDULED_DUE.clear();
        long now = System.currentTimeMillis();
        int dropped = 0;
        for (SecretRealmSite site : file.get().getSites()) {
            // Realms that collapsed while the server was down are not brought back.
            if (site == null || site.isCollapsed(now)) {
                dropped++;
                continue;
            }
            SITES.add(site);
        }
        if (dropped > 0) {
            persist();
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d secret realm(s), dropped %d collapsed.", SITES.size(), dropped);
    }

    /** The secret realm kill switch, read from config on every call. */
    public static boolean isEnabled() {
        return Cultivation.getSecretRealmConfig().get().isRealmEnabled();
    }

    // -------------------------------------------------------------------------
    // Lookups
    // -------------------------------------------------------------------------

    /**
     * The stirring or open realm covering the chunk, or null. Used to keep other placements off a
     * realm before it has even opened.
     */
    @Nullable
    public static SecretRealmSite findSite(@Nonnull String worldName, int chunkX, int chunkZ) {
        long now = System.currentTimeMillis();
        for (SecretRealmSite site : SITES) {
            if (!site.isCollapsed(now) && site.covers(worldName, chunkX, chunkZ)) {
                return site;
            }
        }
        return null;
    }

    /**
     * The open realm covering the chunk, or null - always null while realms are disabled, so every
     * realm effect (Qi, loot, protection) stops with the switch.
     */
    @Nullable
    public static SecretRealmSite getOpenSite(@Nonnull String worldName, int chunkX, int chunkZ) {
        if (!isEnabled()) {
            return null;
        }
        long now = System.currentTimeMillis();
        for (SecretRealmSite site : SITES) {
            if (site.isOpen(now) && site.covers(worldName, chunkX, chunkZ)) {
                return site;
            }
        }
        return null;
    }

    /** Every stirring or open realm, in creation order; a copy. */
    @Nonnull
    public static List<SecretRealmSite> getSites() {
        long now = System.currentTimeMillis();
        List<SecretRealmSite> live = new ArrayList<>(SITES.size());
        for (SecretRealmSite site : SITES) {
            if (!site.isCollapsed(now)) {
                live.add(site);
            }
        }
        return live;
    }

    /** What every visitor of an open realm may do there; there is no owner. */
    @Nonnull
    public static LandPermissions getVisitorPermissions() {
        return VISITOR_PERMISSIONS;
    }

    /**
     * Whether the player may draw on the site. An admin bypass always may; otherwise the realm's
     * minimum entry realm applies, and a sect-restricted fragment realm also turns away everyone
     * but its opener and the opener's sect.
     */
    @Nonnull
    public static Admission admissionOf(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull SecretRealmSite site) {
        if (AdminBypass.isActive(accessor, ref)) {
            return Admission.ADMITTED;
        }
        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        CultivationRealm realm = CultivationAPI.getRealm(accessor, ref);
        // -1 stands for "no cultivation at all", below every realm ordinal.
        int realmOrdinal = realm == null ? -1 : realm.ordinal();
        if (realmOrdinal < config.getMinEntryRealm()) {
            return Admission.REALM_TOO_LOW;
        }
        if (site.isFragmentOpened() && config.isFragmentRestrictedToOpenerSect()) {
            PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef == null) {
                return Admission.OUTSIDER;
            }
            UUID uuid = playerRef.getUuid();
            if (uuid.toString().equalsIgnoreCase(site.getOpenerUuid())) {
                return Admission.ADMITTED;
            }
            Sect sect = SectManager.getSectOf(uuid);
            // A sectless opener's realm is theirs alone.
            boolean sameSect = sect != null && !site.getOpenerSect().isEmpty()
                    && sect.getName().equalsIgnoreCase(site.getOpenerSect());
            return sameSect ? Admission.ADMITTED : Admission.OUTSIDER;
        }
        return Admission.ADMITTED;
    }

    /**
     * The meditation Qi factor of the open realm covering the chunk: 1 outside every realm or for
     * anyone the realm does not admit, the tier's multiplier otherwise, and within an Immortal Court
     * a Transcendent gains the extra court bonus on top (a bonus of 25 makes 3.5 into 4.375).
     */
    public static float getQiMultiplier(@Nonnull String worldName, int chunkX, int chunkZ,
                                        @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        SecretRealmSite site = getOpenSite(worldName, chunkX, chunkZ);
        if (site == null || admissionOf(accessor, ref, site) != Admission.ADMITTED) {
            return 1.0f;
        }
        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        // A multiplier below 1 is honoured: an operator may make realms a poor place to sit.
        float multiplier = Math.max(0f, qiMultiplierOf(site.getTier(), config));
        if (site.getTier() == SecretRealmTier.IMMORTAL_COURT) {
            AscensionComponent ascension = accessor.getComponent(ref, AscensionComponent.getComponentType());
            if (ascension != null && AscensionManager.isTranscendent(ascension)) {
                multiplier *= 1f + Math.max(0f, config.getCourtTranscendentQiBonusPercent()) / 100f;
            }
        }
        return multiplier;
    }

    // -------------------------------------------------------------------------
    // Fragments
    // -------------------------------------------------------------------------

    /**
     * Rolls {@code chance} (0..1) for a Realm Fragment and puts it in the player's inventory,
     * telling them either way once it dropped. Nothing is rolled while realms or fragments are off.
     */
    public static void rollFragmentDrop(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull PlayerRef playerRef, float chance) {
        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        if (!isEnabled() || !config.isFragmentEnabled()) {
            return;
        }
        // nextFloat is below 1, so a chance of 1 always drops and 0 never does.
        if (chance <= 0f || ThreadLocalRandom.current().nextFloat() >= chance) {
            return;
        }
        String itemId = config.getFragmentItemId();
        if (itemId == null || itemId.isBlank()) {
            return;
        }
        ItemStack left = InventoryComponent.give(accessor, ref, new ItemStack(itemId.trim(), 1));
        if (!playerRef.isValid()) {
            return;
        }
        // A fragment that found no room is lost; the player is told so rather than left guessing.
        playerRef.sendMessage(Text.of(left == null
                ? "server.cultivation.secretRealm.playerMsg.fragmentFound"
                : "server.cultivation.secretRealm.playerMsg.fragmentNoRoom"));
    }

    /**
     * Opens an ordinary realm centred on the given chunk for {@code opener}: open at once, for the
     * configured duration, remembering the opener and their sect for the sect restriction. The
     * caller spends the fragment only on {@link FragmentResult#OPENED}.
     */
    @Nonnull
    public static synchronized FragmentResult openFromFragment(@Nonnull String worldName, int chunkX, int chunkZ,
                                                               @Nonnull PlayerRef opener) {
        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        if (!isEnabled() || !config.isFragmentEnabled()) {
            return FragmentResult.DISABLED;
        }
        if (!isRealmWorld(worldName)) {
            return FragmentResult.NOT_HERE;
        }
        int radius = Math.max(0, config.getRadiusChunks());
        if (overlapsSite(worldName, chunkX, chunkZ, radius)) {
            return FragmentResult.INSIDE_REALM;
        }
        if (countInWorld(worldName, SecretRealmTier.SECRET_REALM) >= Math.max(0, config.getMaxConcurrentPerWorld())) {
            return FragmentResult.WORLD_FULL;
        }
        if (isFootprintProtected(worldName, chunkX, chunkZ, radius)) {
            return FragmentResult.PROTECTED;
        }
        long now = System.currentTimeMillis();
        long closesAt = now + minutesToMillis(durationMinutesOf(SecretRealmTier.SECRET_REALM, config));
        Sect sect = SectManager.getSectOf(opener.getUuid());
        SecretRealmSite site = new SecretRealmSite(UUID.randomUUID().toString(), worldName, chunkX, chunkZ, radius,
                SecretRealmTier.SECRET_REALM, now, closesAt, opener.getUuid().toString(),
                sect == null ? "" : sect.getName());
        SITES.add(site);
        persist();
        Cultivation.LOGGER.atInfo().log("Secret realm %s opened by a fragment of %s at chunk %d, %d in world '%s'.",
                site.getId(), opener.getUsername(), chunkX, chunkZ, worldName);
        return FragmentResult.OPENED;
    }

    // -------------------------------------------------------------------------
    // Per-world tick
    // -------------------------------------------------------------------------

    /**
     * Advances every realm of the store's world - announcing openings, spawning the beasts of a
     * freshly opened realm, warning those inside before a collapse and collapsing expired realms -
     * then rolls the world's schedule for each tier.
     */
    public static synchronized void tick(@Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        String worldName = world.getName();
        long now = System.currentTimeMillis();
        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        boolean changed = false;

        for (SecretRealmSite site : SITES) {
            if (!site.getWorld().equals(worldName)) {
                continue;
            }
            if (site.isCollapsed(now)) {
                collapse(store, world, site, config);
                changed = true;
                continue;
            }
            // While realms are switched off, nothing opens, spawns or warns; the clock still runs.
            if (!config.isRealmEnabled() || !site.isOpen(now)) {
                continue;
            }
            if (!site.isOpenAnnounced()) {
                site.markOpenAnnounced();
                changed = true;
                announce(world, config, Text.of("server.cultivation.secretRealm.announce.opened")
                        .param("realm", Text.of(site.getTier().getTranslationKey()))
                        .param("x", site.getCenterBlockX())
                        .param("z", site.getCenterBlockZ())
                        .param("minutes", minutesLeft(site.getClosesAtMillis(), now)));
            }
            if (!site.isBeastsSpawned() && spawnBeasts(store, world, site, config)) {
                site.markBeastsSpawned();
                changed = true;
            }
            long warningMillis = (long) (Math.max(0f, config.getWarningSeconds()) * 1000f);
            if (!site.isClosingWarned() && site.getClosesAtMillis() - now <= warningMillis) {
                site.markClosingWarned();
                changed = true;
                warnInside(world, site, now);
            }
        }
        if (changed) {
            persist();
        }

        if (config.isRealmEnabled()) {
            if (config.isScheduleEnabled()) {
                maybeSchedule(world, SecretRealmTier.SECRET_REALM, config, now);
            }
            if (config.isCourtEnabled()) {
                maybeSchedule(world, SecretRealmTier.IMMORTAL_COURT, config, now);
            }
        }
    }

    /** Removes a collapsed site and whatever it spawned, and tells the world it is gone. */
    private static void collapse(@Nonnull Store<EntityStore> store, @Nonnull World world, @Nonnull SecretRealmSite site,
                                 @Nonnull SecretRealmConfig config) {
        SITES.remove(site);
        List<Ref<EntityStore>> beasts = SITE_BEASTS.remove(site.getId());
        if (beasts != null) {
            for (Ref<EntityStore> beast : beasts) {
                if (beast.isValid()) {
                    store.removeEntity(beast, RemoveReason.REMOVE);
                }
            }
        }
        // A realm that never opened (switched off the whole time) leaves silently.
        if (site.isOpenAnnounced()) {
            announce(world, config, Text.of("server.cultivation.secretRealm.announce.collapsed")
                    .param("realm", Text.of(site.getTier().getTranslationKey()))
                    .param("x", site.getCenterBlockX())
                    .param("z", site.getCenterBlockZ()));
        }
        Cultivation.LOGGER.atInfo().log("Secret realm %s in world '%s' collapsed.", site.getId(), world.getName());
    }

    /** Tells every player standing in the realm how long is left before it collapses. */
    private static void warnInside(@Nonnull World world, @Nonnull SecretRealmSite site, long now) {
        long seconds = Math.max(0L, (site.getClosesAtMillis() - now + 999L) / 1000L);
        Message warning = Text.of("server.cultivation.secretRealm.playerMsg.collapsing")
                .param("realm", Text.of(site.getTier().getTranslationKey()))
                .param("seconds", seconds);
        for (PlayerRef player : world.getPlayerRefs()) {
            if (player == null || !player.isValid()) {
                continue;
            }
            Vector3d pos = player.getTransform().getPosition();
            if (site.covers(world.getName(), ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)),
                    ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)))) {
                player.sendMessage(warning);
            }
        }
    }

    /**
     * Spawns the realm's beasts across its square. Returns false, to try again on a later tick,
     * while the centre chunk is not loaded; true once the spawn has been settled (even with no
     * species to draw from).
     */
    private static boolean spawnBeasts(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                       @Nonnull SecretRealmSite site, @Nonnull SecretRealmConfig config) {
        Integer centerY = ChunkGeometry.groundHeightAt(world, site.getCenterBlockX(), site.getCenterBlockZ());
        if (centerY == null) {
            return false;
        }
        List<BeastSpecies> pool = speciesPool(beastMinSpeciesRealmOf(site.getTier(), config));
        if (pool.isEmpty()) {
            Cultivation.LOGGER.atWarning().log("Secret realm %s: no beast species are registered - it opens unpopulated.",
                    site.getId());
            return true;
        }
        int min = Math.max(0, Math.min(config.getBeastCountMin(), config.getBeastCountMax()));
        int max = Math.max(min, Math.max(config.getBeastCountMin(), config.getBeastCountMax()));
        int count = min + ThreadLocalRandom.current().nextInt(max - min + 1);
        // The square spans (2r + 1) chunks per side, starting at the western/northern edge chunk.
        int spanBlocks = (site.getRadiusChunks() * 2 + 1) * ChunkUtil.SIZE;
        int minX = ChunkUtil.minBlock(site.getCenterChunkX() - site.getRadiusChunks());
        int minZ = ChunkUtil.minBlock(site.getCenterChunkZ() - site.getRadiusChunks());
        List<Ref<EntityStore>> spawned = SITE_BEASTS.computeIfAbsent(site.getId(), key -> new CopyOnWriteArrayList<>());
        for (int i = 0; i < count; i++) {
            BeastSpecies species = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
            int x = minX + ThreadLocalRandom.current().nextInt(spanBlocks);
            int z = minZ + ThreadLocalRandom.current().nextInt(spanBlocks);
            Integer groundY = ChunkGeometry.groundHeightAt(world, x, z);
            // An unloaded column borrows the centre's height.
            double y = (groundY != null ? groundY : centerY) + 1.0;
            Pair<Ref<EntityStore>, INonPlayerCharacter> npc = NPCPlugin.get().spawnNPC(store, species.getRoleId(), null,
                    new Vector3d(x + 0.5, y, z + 0.5), Rotation3f.ZERO);
            if (npc != null && npc.first() != null) {
                spawned.add(npc.first());
            }
        }
        return true;
    }

    /**
     * Species whose minimum realm is at least {@code minSpeciesRealm}; when none is that strong, the
     * strongest registered species stand in, so a demanding setting never leaves a realm empty.
     */
    @Nonnull
    private static List<BeastSpecies> speciesPool(int minSpeciesRealm) {
        List<BeastSpecies> all = BeastRegistry.all();
        List<BeastSpecies> pool = new ArrayList<>();
        int strongest = Integer.MIN_VALUE;
        for (BeastSpecies species : all) {
            strongest = Math.max(strongest, species.getMinRealm());
            if (species.getMinRealm() >= minSpeciesRealm) {
                pool.add(species);
            }
        }
        if (pool.isEmpty()) {
            for (BeastSpecies species : all) {
                if (species.getMinRealm() == strongest) {
                    pool.add(species);
                }
            }
        }
        return pool;
    }

    /**
     * One scheduled roll for a tier in a world: when due, re-arms the cadence, then - if the world
     * is under its cap and someone is there - places a stirring realm on a ring around a random
     * player. A world seen for the first time gets its first roll one jittered interval later.
     */
    private static void maybeSchedule(@Nonnull World world, @Nonnull SecretRealmTier tier,
                                      @Nonnull SecretRealmConfig config, long now) {
        String worldName = world.getName();
        if (!isRealmWorld(worldName)) {
            return;
        }
        String key = worldName + "|" + tier.name();
        Long due = NEXT_SCHEDULED_DUE.get(key);
        if (due == null) {
            NEXT_SCHEDULED_DUE.put(key, now + rollIntervalMillis(tier, config));
            return;
        }
        if (now < due) {
            return;
        }
        List<PlayerRef> players = new ArrayList<>();
        for (PlayerRef player : world.getPlayerRefs()) {
            if (player != null && player.isValid()) {
                players.add(player);
            }
        }
        // With nobody there the roll stays due, so the first arrival finds a realm stirring.
        if (players.isEmpty()) {
            return;
        }
        NEXT_SCHEDULED_DUE.put(key, now + rollIntervalMillis(tier, config));
        if (countInWorld(worldName, tier) >= Math.max(0, maxConcurrentOf(tier, config))) {
            return;
        }

        Vector3d anchor = players.get(ThreadLocalRandom.current().nextInt(players.size())).getTransform().getPosition();
        int anchorChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(anchor.x));
        int anchorChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(anchor.z));
        // The two radius settings may arrive swapped; a negative one counts as 0.
        int minRing = Math.max(0, Math.min(config.getScheduleAnchorMinRadiusChunks(), config.getScheduleAnchorMaxRadiusChunks()));
        int maxRing = Math.max(minRing, Math.max(config.getScheduleAnchorMinRadiusChunks(), config.getScheduleAnchorMaxRadiusChunks()));
        int radius = Math.max(0, config.getRadiusChunks());
        for (int attempt = 0; attempt < SCHEDULE_PLACEMENT_ATTEMPTS; attempt++) {
            double angle = ThreadLocalRandom.current().nextDouble(0.0, Math.PI * 2.0);
            int ring = minRing + ThreadLocalRandom.current().nextInt(maxRing - minRing + 1);
            int chunkX = anchorChunkX + (int) Math.round(Math.cos(angle) * ring);
            int chunkZ = anchorChunkZ + (int) Math.round(Math.sin(angle) * ring);
            if (overlapsSite(worldName, chunkX, chunkZ, radius) || isFootprintProtected(worldName, chunkX, chunkZ, radius)) {
                continue;
            }
            long opensAt = now + (long) (Math.max(0f, config.getWarningSeconds()) * 1000f);
            long closesAt = opensAt + minutesToMillis(durationMinutesOf(tier, config));
            SecretRealmSite site = new SecretRealmSite(UUID.randomUUID().toString(), worldName, chunkX, chunkZ, radius,
                    tier, opensAt, closesAt, "", "");
            SITES.add(site);
            persist();
            announce(world, config, Text.of("server.cultivation.secretRealm.announce.stirring")
                    .param("realm", Text.of(tier.getTranslationKey()))
                    .param("x", site.getCenterBlockX())
                    .param("z", site.getCenterBlockZ())
                    .param("seconds", Math.round(Math.max(0f, config.getWarningSeconds()))));
            Cultivation.LOGGER.atInfo().log("Secret realm %s (%s) stirring at chunk %d, %d in world '%s'.",
                    site.getId(), tier.name(), chunkX, chunkZ, worldName);
            return;
        }
    }

    // -------------------------------------------------------------------------
    // Internals
    // -------------------------------------------------------------------------

    /** Instance and personal worlds never hold a realm. */
    private static boolean isRealmWorld(@Nonnull String worldName) {
        return !TreasureCacheManager.isVaultWorld(worldName)
                && !SeaOfConsciousnessManager.isSeaWorld(worldName)
                && !HeavenlyRealmManager.isHeavenlyWorld(worldName)
                && !DepthsManager.isDepthsWorld(worldName);
    }

    /** Whether a square of {@code radius} around the chunk would touch any live site's square. */
    private static boolean overlapsSite(@Nonnull String worldName, int chunkX, int chunkZ, int radius) {
        long now = System.currentTimeMillis();
        for (SecretRealmSite site : SITES) {
            if (site.isCollapsed(now) || !site.getWorld().equals(worldName)) {
                continue;
            }
            // Two squares overlap when their centres are no further apart than their radii summed.
            int reach = radius + site.getRadiusChunks();
            if (Math.abs(site.getCenterChunkX() - chunkX) <= reach && Math.abs(site.getCenterChunkZ() - chunkZ) <= reach) {
                return true;
            }
        }
        return false;
    }

    /** Whether any chunk of the square belongs to a sect, an abode or a land claim. */
    private static boolean isFootprintProtected(@Nonnull String worldName, int chunkX, int chunkZ, int radius) {
        for (int cx = chunkX - radius; cx <= chunkX + radius; cx++) {
            for (int cz = chunkZ - radius; cz <= chunkZ + radius; cz++) {
                if (SectManager.getSectHolding(worldName, cx, cz) != null) {
                    return true;
                }
                if (DwellingManager.isEnabled() && DwellingManager.getDwellingAt(worldName, cx, cz) != null) {
                    return true;
                }
                // Land claims, sampled at the middle of the chunk.
                if (LandProtectionManager.isClaimed(worldName, ChunkUtil.minBlock(cx) + ChunkUtil.SIZE / 2,
                        ChunkUtil.minBlock(cz) + ChunkUtil.SIZE / 2)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int countInWorld(@Nonnull String worldName, @Nonnull SecretRealmTier tier) {
        long now = System.currentTimeMillis();
        int count = 0;
        for (SecretRealmSite site : SITES) {
            if (!site.isCollapsed(now) && site.getTier() == tier && site.getWorld().equals(worldName)) {
                count++;
            }
        }
        return count;
    }

    /** Jittered interval between two rolls of a tier, drawn between its min and max minutes. */
    private static long rollIntervalMillis(@Nonnull SecretRealmTier tier, @Nonnull SecretRealmConfig config) {
        boolean court = tier == SecretRealmTier.IMMORTAL_COURT;
        float a = court ? config.getCourtScheduleIntervalMinMinutes() : config.getScheduleIntervalMinMinutes();
        float b = court ? config.getCourtScheduleIntervalMaxMinutes() : config.getScheduleIntervalMaxMinutes();
        // Floored at one minute so a zero setting cannot roll every tick; swapped bounds are accepted.
        float min = Math.max(1f, Math.min(a, b));
        float max = Math.max(min, Math.max(a, b));
        float minutes = min + ThreadLocalRandom.current().nextFloat() * (max - min);
        return minutesToMillis(minutes);
    }

    private static float durationMinutesOf(@Nonnull SecretRealmTier tier, @Nonnull SecretRealmConfig config) {
        return tier == SecretRealmTier.IMMORTAL_COURT ? config.getCourtDurationMinutes() : config.getDurationMinutes();
    }

    private static float qiMultiplierOf(@Nonnull SecretRealmTier tier, @Nonnull SecretRealmConfig config) {
        return tier == SecretRealmTier.IMMORTAL_COURT ? config.getCourtQiMultiplier() : config.getQiMultiplier();
    }

    private static int beastMinSpeciesRealmOf(@Nonnull SecretRealmTier tier, @Nonnull SecretRealmConfig config) {
        return tier == SecretRealmTier.IMMORTAL_COURT ? config.getCourtBeastMinSpeciesRealm() : config.getBeastMinSpeciesRealm();
    }

    private static int maxConcurrentOf(@Nonnull SecretRealmTier tier, @Nonnull SecretRealmConfig config) {
        return tier == SecretRealmTier.IMMORTAL_COURT ? config.getCourtMaxConcurrentPerWorld() : config.getMaxConcurrentPerWorld();
    }

    private static long minutesToMillis(float minutes) {
        return (long) (Math.max(0f, minutes) * 60_000f);
    }

    /** Whole minutes left, rounded up, so a realm with 30 s left reads "1". */
    private static long minutesLeft(long untilMillis, long now) {
        return Math.max(0L, (untilMillis - now + 59_999L) / 60_000L);
    }

    /** Sends a world-wide announcement when announcements are on. */
    private static void announce(@Nonnull World world, @Nonnull SecretRealmConfig config, @Nonnull Message message) {
        if (!config.isAnnounceEnabled()) {
            return;
        }
        for (PlayerRef player : world.getPlayerRefs()) {
            if (player != null && player.isValid()) {
                player.sendMessage(message);
            }
        }
    }

    private static void persist() {
        if (dataFile == null) {
            // Before init, changes stay in memory only.
            return;
        }
        dataFile.get().setSites(SITES.toArray(SecretRealmSite[]::new));
        dataFile.save();
    }
}
