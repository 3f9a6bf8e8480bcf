package plugin.siren.ECS.Systems;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.builtin.weather.resources.WeatherResource;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SecretRealmStateComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.Dao.BuiltInPersonalDaos;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Text;

/**
 * Watches every cultivator's standing towards the open secret realms: greets them when they step
 * into one (feeding the Way of Space once per realm and turning the sky), bids them farewell when
 * they step out, and presses out anyone the realm does not admit once their grace has run out.
 *
 * <p>The player's standing lives on their {@link SecretRealmStateComponent}, added on first sight.
 */
public class SecretRealmPresenceSystem extends DelayedEntitySystem<EntityStore> {

    /** Blocks kept between the realm's edge and a player cast out without a remembered spot. */
    private static final double EXPEL_MARGIN_BLOCKS = 2.0;

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    public SecretRealmPresenceSystem(float intervalSec,
                                     ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only cultivating players are greeted; NPCs never carry a cultivation component with a PlayerRef.
        return Query.and(cultivationComponentType, PlayerRef.getComponentType());
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        World world = store.getExternalData().getWorld();
        if (transform == null || world == null) {
            return;
        }
        Vector3d pos = transform.getPosition();
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        long now = System.currentTimeMillis();

        SecretRealmStateComponent state = commandBuffer.ensureAndGetComponent(ref, SecretRealmStateComponent.getComponentType());
        SecretRealmSite site = SecretRealmManager.getOpenSite(world.getName(), chunkX, chunkZ);
        String current = state.getSiteId();

        if (site == null) {
            // Stepped out, or the realm around them closed or was switched off.
            if (!current.isEmpty()) {
                leave(commandBuffer, store, ref, playerRef, state, true);
            }
            state.setLastOutside(world.getName(), pos);
            return;
        }

        if (!site.getId().equals(current)) {
            // Walking straight from one realm into a neighbouring one leaves the first quietly.
            if (!current.isEmpty()) {
                leave(commandBuffer, store, ref, playerRef, state, false);
            }
            enter(commandBuffer, ref, playerRef, state, site, now);
            return;
        }

        if (state.isAdmitted()) {
            return;
        }
        // An intruder who qualified meanwhile (a breakthrough, a new sect) is welcomed after all.
        if (SecretRealmManager.admissionOf(commandBuffer, ref, site) == SecretRealmManager.Admission.ADMITTED) {
            state.admit();
            welcome(commandBuffer, ref, playerRef, state, site, now);
            return;
        }
        if (now >= state.getGraceEndsAtMillis()) {
            expel(commandBuffer, world, ref, playerRef, state, site, pos);
        }
    }

    /** First tick inside a realm: welcome an admitted player, warn an unadmitted one. */
    private static void enter(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef, @Nonnull SecretRealmStateComponent state,
                              @Nonnull SecretRealmSite site, long now) {
        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        SecretRealmManager.Admission admission = SecretRealmManager.admissionOf(commandBuffer, ref, site);
        if (admission == SecretRealmManager.Admission.ADMITTED) {
            state.enter(site.getId(), true, 0L);
            welcome(commandBuffer, ref, playerRef, state, site, now);
            return;
        }
        float graceSeconds = Math.max(0f, config.getGraceSeconds());
        state.enter(site.getId(), false, now + (long) (graceSeconds * 1000f));
        long seconds = (long) Math.ceil(graceSeconds);
        if (admission == SecretRealmManager.Admission.REALM_TOO_LOW) {
            playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.tooWeak")
                    .param("realm", Text.of(site.getTier().getTranslationKey()))
                    .param("required", Text.of(CultivationRealm.get(config.getMinEntryRealm()).getTranslationKey()))
                    .param("seconds", seconds));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.outsider")
                    .param("realm", Text.of(site.getTier().getTranslationKey()))
                    .param("seconds", seconds));
        }
    }

    /** The greeting of an admitted player: where they are, the Way of Space once per realm, the sky. */
    private static void welcome(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                @Nonnull PlayerRef playerRef, @Nonnull SecretRealmStateComponent state,
                                @Nonnull SecretRealmSite site, long now) {
        // Whole minutes left, rounded up, so a realm with 30 s left reads "1".
        long minutes = Math.max(0L, (site.getClosesAtMillis() - now + 59_999L) / 60_000L);
        playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.entered")
                .param("realm", Text.of(site.getTier().getTranslationKey()))
                .param("minutes", minutes));
        if (!site.getId().equals(state.getCreditedSiteId())) {
            state.setCreditedSiteId(site.getId());
            BuiltInPersonalDaos.onSecretRealmEntry(commandBuffer, ref, playerRef);
        }
        applyAtmosphere(commandBuffer, ref, playerRef, state);
    }

    private static void leave(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                              @Nonnull SecretRealmStateComponent state, boolean farewell) {
        // Only someone the realm admitted was greeted, so only they are bid farewell.
        if (farewell && state.isAdmitted()) {
            playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.left"));
        }
        state.leave();
        restoreAtmosphere(commandBuffer, store, ref, playerRef, state);
    }

    /**
     * Sends an unadmitted player back to where they last stood outside every realm, or - without
     * such a spot in this world - to just beyond the realm's edge, straight out from its centre.
     */
    private static void expel(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull World world,
                              @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                              @Nonnull SecretRealmStateComponent state, @Nonnull SecretRealmSite site,
                              @Nonnull Vector3d pos) {
        Vector3d target = state.getLastOutside();
        if (target == null || !world.getName().equals(state.getLastOutsideWorld())) {
            double centerX = site.getCenterBlockX() + 0.5;
            double centerZ = site.getCenterBlockZ() + 0.5;
            double dx = pos.x - centerX;
            double dz = pos.z - centerZ;
            // Standing exactly on the centre, the player is pushed east.
            if (Math.abs(dx) < 1e-6 && Math.abs(dz) < 1e-6) {
                dx = 1.0;
            }
            // Scaling the offset so its larger axis reaches the edge keeps the direction. For
            // example, radius 2 gives a half-width of 80 blocks, 82 with the margin.
            double halfWidth = (site.getRadiusChunks() + 0.5) * ChunkUtil.SIZE + EXPEL_MARGIN_BLOCKS;
            double scale = halfWidth / Math.max(Math.abs(dx), Math.abs(dz));
            int x = (int) Math.floor(centerX + dx * scale);
            int z = (int) Math.floor(centerZ + dz * scale);
            Integer groundY = ChunkGeometry.groundHeightAt(world, x, z);
            target = new Vector3d(x + 0.5, groundY != null ? groundY + 1.0 : pos.y, z + 0.5);
        }
        commandBuffer.putComponent(ref, Teleport.getComponentType(),
                Teleport.createForPlayer(world, new Transform(new Vector3d(target))));
        playerRef.sendMessage(Text.of("server.cultivation.secretRealm.playerMsg.expelled")
                .param("realm", Text.of(site.getTier().getTranslationKey())));
        // Cleared now so the next tick, outside, does not bid a farewell for a realm never entered.
        state.leave();
    }

    /** Turns the sky to the realm's weather; a blank or unknown weather id leaves the sky alone. */
    private static void applyAtmosphere(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull PlayerRef playerRef, @Nonnull SecretRealmStateComponent state) {
        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        String weatherId = config.getAtmosphereWeatherId();
        if (weatherId == null || weatherId.isBlank()) {
            return;
        }
        int weatherIndex = Weather.getAssetMap().getIndex(weatherId.trim());
        // Both the asset map's "not found" and the empty index count as no sky.
        if (weatherIndex == Integer.MIN_VALUE || weatherIndex == WeatherTracker.NO_WEATHER) {
            return;
        }
        WeatherTracker tracker = commandBuffer.getComponent(ref, WeatherTracker.getComponentType());
        if (tracker == null) {
            return;
        }
        tracker.setOverrideWeatherIndex(weatherIndex);
        tracker.sendWeatherIndex(playerRef, weatherIndex, Math.max(0f, config.getAtmosphereTransitionSeconds()));
        state.setAtmosphereApplied(true);
    }

    /** Gives back the world's own sky, if this system had turned it. */
    private static void restoreAtmosphere(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Store<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                                          @Nonnull SecretRealmStateComponent state) {
        if (!state.isAtmosphereApplied()) {
            return;
        }
        state.setAtmosphereApplied(false);
        WeatherTracker tracker = commandBuffer.getComponent(ref, WeatherTracker.getComponentType());
        if (tracker == null) {
            return;
        }
        tracker.clearOverrideWeatherIndex();
        WeatherResource weather = store.getResource(WeatherResource.getResourceType());
        if (weather == null) {
            return;
        }
        // A forced world weather wins; otherwise the weather of the player's environment.
        int natural = weather.getForcedWeatherIndex();
        if (natural == WeatherTracker.NO_WEATHER) {
            natural = weather.getWeatherIndexForEnvironment(tracker.getEnvironmentId());
        }
        if (natural == WeatherResource.UNKNOWN || natural == WeatherTracker.NO_WEATHER) {
            return;
        }
        tracker.sendWeatherIndex(playerRef, natural,
                Math.max(0f, Cultivation.getSecretRealmConfig().get().getAtmosphereTransitionSeconds()));
    }
}
