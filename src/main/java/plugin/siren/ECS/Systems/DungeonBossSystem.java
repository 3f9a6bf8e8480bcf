/*
 * Keeps no per-fight state of its own: the boss ref, phase, attack timers and pending attacks all
 * live on the DungeonBossEncounter that DungeonManager returns for the ticking world, and outcomes
 * go back through DungeonManager's resolve calls. Each poll takes one branch in a fixed order, so
 * a force stop outranks the timeout, the timeout outranks spawning, and combat work runs only once
 * a valid boss ref exists. The only static state is a thread-local set around the NPC spawn call,
 * which the nested tag system reads on the same thread. Removals done here use REMOVE, which the
 * vanish system ignores.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DungeonBossComponent;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Dungeon.DungeonBossEncounter;
import plugin.siren.Utils.Dungeon.DungeonBossPhaseConfig;
import plugin.siren.Utils.Dungeon.DungeonManager;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.DungeonHud;

/**
 * Drives the active dungeon boss encounter of a world. {@link #delayedTick}
 * handles the force-stop cleanup, the time-limit fail, spawning the boss,
 * recomputing the phase off boss health, the phase-specific hazard and brace
 * attacks, and refreshing the dungeon HUD.
 *
 * <p>While the boss is spawned, {@link TriggerContext} carries the encounter id
 * so {@link SpawnTagSystem} can stamp a non-serialized {@link DungeonBossComponent}
 * on it; {@link VanishSystem} uses that tag to notice the boss being unloaded.
 */
public final class DungeonBossSystem extends DelayedSystem<EntityStore> {

    /** Particle cue at the warning position before a hazard burst. */
    private static final String HAZARD_WARNING_PARTICLE_ID = "Cultivation_QiGathering";
    /** Particle cue for the hazard burst. */
    private static final String HAZARD_BURST_PARTICLE_ID = "Explosion_Small";
    /** Particle cue for the brace burst. */
    private static final String BRACE_BURST_PARTICLE_ID = "Explosion_Small";
    /** Radius around the boss within which a hazard lands. */
    private static final double HAZARD_SPREAD_BLOCKS = 6.0;

    /** Carries the encounter id across an {@code spawnEntity} call so the spawn systems can tag the entity. */
    private static final ThreadLocal<TriggerContext> TRIGGERING_CONTEXT = new ThreadLocal<>();

    /**
     * @param intervalSec how often to poll, in seconds
     */
    public DungeonBossSystem(float intervalSec) {
        // The base DelayedSystem calls delayedTick once per interval, and the dt it passes there
        // is what advances the hazard and brace timers below.
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }
        // Encounters are looked up by world name, so each world store drives at most the one
        // encounter returned here, and a world without one is skipped.
        DungeonBossEncounter encounter = DungeonManager.getEncounterForWorld(world.getName());
        if (encounter == null) {
            return;
        }
        // This is checked before the phase test so a force stop is honoured in any phase: a live
        // boss is removed and the run resolved even if it never became ACTIVE.
        if (encounter.isForceStopped()) {
            forceCleanup(store, encounter);
            return;
        }
        // Every step below, including the timeout clock, runs only while the encounter is ACTIVE.
        if (encounter.getPhase() != DungeonBossEncounter.Phase.ACTIVE) {
            return;
        }

        // Config is fetched on every poll rather than held by the system.
        DungeonConfig config = Cultivation.getDungeonConfig().get();

        // Time-limit fail: despawn the boss and resolve as a timeout.
        if (encounter.activeElapsedSeconds() >= Math.max(1f, config.getTimeoutMinutes()) * 60f) {
            // The limit is clamped to at least one minute: a timeoutMinutes of 0 gives 60 seconds,
            // and 15 gives 900 seconds.
            despawnAndTimeout(store, encounter);
            return;
        }

        // Summon the boss on the first active tick.
        if (!encounter.isBossSpawned()) {
            // Returns right after spawning, so phase and attack logic first run on a later poll;
            // an unknown role is resolved as a timeout inside spawnBoss instead.
            spawnBoss(store, encounter, config);
            return;
        }

        Ref<EntityStore> bossRef = encounter.getBossRef();
        // With no usable ref this poll does nothing further, but the timeout check above still
        // runs on later polls.
        if (bossRef == null || !bossRef.isValid()) {
            return;
        }

        TransformComponent transform = store.getComponent(bossRef, TransformComponent.getComponentType());
        // The position is copied, and without a transform the encounter's spawn position is used
        // as the attack origin.
        Vector3d bossPos = transform != null ? new Vector3d(transform.getPosition()) : new Vector3d(encounter.getSpawnPosition());

        // Phase transitions - only ever increase.
        updatePhase(store, bossRef, encounter, config);

        // This is read after updatePhase, so a phase reached on this poll enables its attacks at
        // once.
        DungeonBossPhaseConfig phase = encounter.getBossPhase();
        if (phase.hasHazard()) {
            tickHazard(dt, store, bossPos, encounter, config);
        }
        if (phase.hasEnrage()) {
            tickBrace(dt, store, bossRef, bossPos, encounter, config);
        }

        // Refreshed last so the HUD reflects the phase and pending attacks set during this poll;
        // polls that returned early above skip it.
        DungeonHud.refreshAll(store, encounter);
    }

    // --- Boss spawn ---

    private void forceCleanup(@Nonnull Store<EntityStore> store, @Nonnull DungeonBossEncounter encounter) {
        Ref<EntityStore> bossRef = encounter.getBossRef();
        if (bossRef != null && bossRef.isValid()) {
            // Removal uses REMOVE, so VanishSystem, which reacts only to UNLOAD, does not also
            // resolve this encounter as vanished.
            store.removeEntity(bossRef, RemoveReason.REMOVE);
        }
        DungeonManager.resolveForceStopped(encounter);
    }

    private void spawnBoss(@Nonnull Store<EntityStore> store, @Nonnull DungeonBossEncounter encounter,
                           @Nonnull DungeonConfig config) {
        int roleIndex = NPCPlugin.get().getIndex(encounter.getRoleId());
        if (roleIndex < 0) {
            Cultivation.LOGGER.atWarning().log(
                    "Dungeon encounter %s: unknown role id '%s' - cannot spawn, forcing a timeout resolution.",
                    encounter.getId(), encounter.getRoleId());
            // Can't spawn a boss we can't find - fail the run rather than spin forever.
            DungeonManager.resolveTimeout(encounter);
            return;
        }
        // Set just before spawnEntity so SpawnTagSystem can read the encounter id from this
        // thread-local when the NPC is added; the finally clears it so NPCs spawned later on this
        // thread are not tagged.
        TRIGGERING_CONTEXT.set(new TriggerContext(encounter.getId()));
        try {
            NPCPlugin.get().spawnEntity(store, roleIndex, encounter.getSpawnPosition(), Rotation3f.ZERO, null,
                    (NPCEntity npc, Ref<EntityStore> ref, Store<EntityStore> s) -> {
                        // The callback gets the new entity's ref: the max health is overridden
                        // from config first, then attachBoss records the ref on the encounter,
                        // where later polls read it through getBossRef.
                        EntityStatMap statMap = s.getComponent(ref, EntityStatMap.getComponentType());
                        if (statMap != null) {
                            WorldBossManager.applyMaxHealthOverride(statMap, config.getBossMaxHealth());
                        }
                        encounter.attachBoss(ref);
                    });
        } finally {
            TRIGGERING_CONTEXT.remove();
        }
    }

    private void despawnAndTimeout(@Nonnull Store<EntityStore> store, @Nonnull DungeonBossEncounter encounter) {
        // This is the same removal as forceCleanup but resolved as a timeout; if no boss was ever
        // spawned the encounter just resolves.
        Ref<EntityStore> bossRef = encounter.getBossRef();
        if (bossRef != null && bossRef.isValid()) {
            store.removeEntity(bossRef, RemoveReason.REMOVE);
        }
        DungeonManager.resolveTimeout(encounter);
    }

    // --- Phases ---

    private void updatePhase(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> bossRef,
                             @Nonnull DungeonBossEncounter encounter, @Nonnull DungeonConfig config) {
        EntityStatMap statMap = store.getComponent(bossRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return;
        }
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        // A max of zero or less would make the fraction undefined, so the phase is left as it is.
        if (health == null || health.getMax() <= 0) {
            return;
        }
        // The phase comes from current over max health; for example 300 of 1000 gives 0.3, which
        // forFraction maps to a phase using the config.
        float fraction = health.get() / health.getMax();
        DungeonBossPhaseConfig computed = DungeonBossPhaseConfig.forFraction(fraction, config);
        // Only a strictly higher phase number is adopted, so healing the boss never lowers the
        // phase and each phase is announced at most once.
        if (computed.getNumber() > encounter.getBossPhase().getNumber()) {
            encounter.setBossPhase(computed);
            announcePhase(store, encounter, computed);
            // Apply the permanent enrage speed boost once, when phase 3 begins.
            if (computed == DungeonBossPhaseConfig.PHASE_3) {
                // Because the phase never drops back, this runs at most once per encounter, even
                // when health falls past phase 2 straight into phase 3 in a single poll.
                applyEnrageSpeedBoost(store, bossRef, config);
            }
        }
    }

    /** Permanently increases the boss's speed by applying the enrage infinite-effect. */
    private void applyEnrageSpeedBoost(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> bossRef,
                                       @Nonnull DungeonConfig config) {
        // Each early return below leaves the boss without the boost but does not undo the phase
        // change already applied.
        String effectId = config.getEnrageSpeedEffectId();
        if (effectId == null || effectId.isBlank()) {
            return; // enrage effect not configured
        }
        int effectIndex = EntityEffect.getAssetMap().getIndex(effectId);
        if (effectIndex == Integer.MIN_VALUE) {
            return; // effect asset not found
        }
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);
        EffectControllerComponent controller = store.getComponent(bossRef, EffectControllerComponent.getComponentType());
        if (effect == null || controller == null) {
            return;
        }
        controller.addInfiniteEffect(bossRef, effectIndex, effect, store);
    }

    private void announcePhase(@Nonnull Store<EntityStore> store, @Nonnull DungeonBossEncounter encounter,
                               @Nonnull DungeonBossPhaseConfig phase) {
        // Any adopted phase other than PHASE_3 gets the phase 2 message.
        String key = phase == DungeonBossPhaseConfig.PHASE_3
                ? "server.cultivation.dungeon.playerMsg.phase3"
                : "server.cultivation.dungeon.playerMsg.phase2";
        // The boss name is built once and passed as the boss parameter of every member's message;
        // only members online and in this world receive it.
        Message bossName = Text.of(encounter.getBossNameKey());
        for (UUID memberUuid : encounter.getPartyMemberUuids()) {
            PlayerRef memberPlayerRef = resolvePresentMember(store, encounter, memberUuid);
            if (memberPlayerRef != null) {
                memberPlayerRef.sendMessage(Text.of(key).param("boss", bossName));
            }
        }
    }

    // --- Tick-driven mechanics (pending timers in milliseconds, intervals driven by the tick delta) ---

    private void tickHazard(float dt, @Nonnull Store<EntityStore> store, @Nonnull Vector3d bossPos,
                            @Nonnull DungeonBossEncounter encounter, @Nonnull DungeonConfig config) {
        // While a hazard is armed the interval timer is not advanced, so the next interval counts
        // from after the burst lands.
        if (encounter.hasPendingHazard()) {
            if (encounter.isPendingHazardDue()) {
                // The burst lands at the spot chosen when it was armed, not at the boss's current
                // position.
                Vector3d zone = encounter.getPendingHazardPosition();
                // Cleared before damage, so an exception in the damage step cannot leave the same
                // hazard due on the next poll.
                encounter.clearPendingHazard();
                if (zone != null) {
                    // Hazards pass no source entity, so nothing is excluded by index; only party
                    // members in range are hit.
                    applyAreaDamage(store, zone, config.getHazardRadiusBlocks(), config.getHazardDamage(),
                            DamageCause.ENVIRONMENT, encounter, HAZARD_BURST_PARTICLE_ID, null);
                }
            }
            return;
        }
        if (!encounter.advanceHazardTimer(dt, config.getHazardIntervalSeconds())) {
            return;
        }
        // Pick a random landing spot near the boss.
        double angle = ThreadLocalRandom.current().nextDouble() * Math.PI * 2.0;
        double distance = ThreadLocalRandom.current().nextDouble() * HAZARD_SPREAD_BLOCKS;
        Vector3d zone = new Vector3d(bossPos.x + Math.cos(angle) * distance, bossPos.y,
                bossPos.z + Math.sin(angle) * distance);
        // The warning lead is clamped to at least half a second: 0.2 s gives 500 ms and 3 s gives
        // 3000 ms, counted from the current wall-clock millis rather than from dt.
        encounter.armPendingHazard(zone,
                System.currentTimeMillis() + (long) (Math.max(0.5f, config.getHazardWarningSeconds()) * 1000f));
        // The warning particle and the party message go out when the hazard is armed, not when it
        // lands.
        ParticleUtil.spawnParticleEffect(HAZARD_WARNING_PARTICLE_ID, zone, store);
        messageParty(store, encounter, "server.cultivation.dungeon.playerMsg.hazardWarning");
    }

    private void tickBrace(float dt, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> bossRef,
                           @Nonnull Vector3d bossPos, @Nonnull DungeonBossEncounter encounter,
                           @Nonnull DungeonConfig config) {
        // Mirrors tickHazard, but the burst is centred on the boss's position at landing time and
        // passes the boss as the damage source, so the boss itself is skipped.
        if (encounter.hasPendingBrace()) {
            if (encounter.isPendingBraceDue()) {
                encounter.clearPendingBrace();
                applyAreaDamage(store, bossPos, config.getEnrageBraceRadiusBlocks(), config.getEnrageBraceDamage(),
                        DamageCause.PHYSICAL, encounter, BRACE_BURST_PARTICLE_ID, bossRef);
            }
            return;
        }
        if (!encounter.advanceBraceTimer(dt, config.getEnrageBraceIntervalSeconds())) {
            return;
        }
        // The warning lead has the same half-second floor as the hazard, for example 0.3 s becomes
        // 500 ms.
        encounter.armPendingBrace(System.currentTimeMillis()
                + (long) (Math.max(0.5f, config.getEnrageBraceWarningSeconds()) * 1000f));
        Message braceBossName = Text.of(encounter.getBossNameKey());
        for (UUID memberUuid : encounter.getPartyMemberUuids()) {
            PlayerRef memberPlayerRef = resolvePresentMember(store, encounter, memberUuid);
            if (memberPlayerRef != null) {
                // Each present member gets the brace warning as an event title, with the boss name
                // filled into the subtitle.
                EventTitleUtil.showEventTitleToPlayer(memberPlayerRef,
                        Text.of("server.cultivation.dungeon.title.braceWarning"),
                        Text.of("server.cultivation.dungeon.title.braceWarningSub")
                                .param("boss", braceBossName),
                        true);
            }
        }
    }

    /**
     * Damages every valid party member standing within {@code radius} of
     * {@code origin} (and not the source entity itself). Also fires a particle burst.
     *
     * <p>The damage is applied inside an {@link AreaEffectHitTracker} scope.
     */
    private void applyAreaDamage(@Nonnull Store<EntityStore> store, @Nonnull Vector3d origin, float radius,
                                 float damage, @Nonnull DamageCause cause, @Nonnull DungeonBossEncounter encounter,
                                 @Nonnull String particleId, @Nullable Ref<EntityStore> sourceRef) {
        // A thread-local list from SpatialResource, filled by collect with the entities near the
        // origin; the radius is clamped to at least 0.5 blocks.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        store.getResource(EntityModule.get().getEntitySpatialResourceType())
                .getSpatialStructure().collect(origin, Math.max(0.5f, radius), nearby);
        // Brace damage is attributed to the boss entity; hazard damage carries Damage.NULL_SOURCE.
        Damage.Source source = sourceRef != null ? new Damage.EntitySource(sourceRef) : Damage.NULL_SOURCE;
        // endAreaEffect sits in the finally so the tracker's scope closes even if a damage call
        // throws.
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> targetRef : nearby) {
                // Skips stale refs and the source entity itself, compared by entity index.
                if (!targetRef.isValid() || (sourceRef != null && targetRef.getIndex() == sourceRef.getIndex())) {
                    continue;
                }
                PlayerRef targetPlayer = store.getComponent(targetRef, PlayerRef.getComponentType());
                // Only valid players whose UUID is in the party are damaged; other players and
                // NPCs in range are ignored.
                if (targetPlayer == null || !targetPlayer.isValid()
                        || !encounter.getPartyMemberUuids().contains(targetPlayer.getUuid())) {
                    continue;
                }
                DamageSystems.executeDamage(targetRef, store, new Damage(source, cause, damage));
            }
        } finally {
            AreaEffectHitTracker.endAreaEffect();
        }
        // The particle fires at the origin whether or not anyone was hit.
        ParticleUtil.spawnParticleEffect(particleId, origin, store);
    }

    // --- Helpers ---

    private void messageParty(@Nonnull Store<EntityStore> store, @Nonnull DungeonBossEncounter encounter,
                              @Nonnull String key) {
        for (UUID memberUuid : encounter.getPartyMemberUuids()) {
            // Members who are offline or in another world are skipped silently.
            PlayerRef memberPlayerRef = resolvePresentMember(store, encounter, memberUuid);
            if (memberPlayerRef != null) {
                memberPlayerRef.sendMessage(Text.of(key));
            }
        }
    }

    @Nullable
    private PlayerRef resolvePresentMember(@Nonnull Store<EntityStore> store,
                                           @Nonnull DungeonBossEncounter encounter, @Nonnull UUID memberUuid) {
        // A member counts as present only when online with a valid ref and in this store's world,
        // matched by world config UUID; otherwise null is returned and callers skip them.
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return null;
        }
        PlayerRef playerRef = Universe.get().getPlayer(memberUuid);
        if (playerRef == null || !playerRef.isValid()) {
            return null; // offline
        }
        if (!world.getWorldConfig().getUuid().equals(playerRef.getWorldUuid())) {
            return null; // in another world
        }
        return playerRef;
    }

    /** Carries the encounter id across an {@code spawnEntity} call. */
    private record TriggerContext(@Nonnull String encounterId) {
    }

    /**
     * Adds the {@link DungeonBossComponent} tag to an NPC added while a dungeon
     * spawn is in progress, and marks the entity as non-serialized.
     */
    public static final class SpawnTagSystem extends RefSystem<EntityStore> {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            // Matches every NPC, so the thread-local check below is what limits tagging to the
            // boss spawn.
            return NPCEntity.getComponentType();
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                                  @Nonnull Store<EntityStore> store,
                                  @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // Non-null only during spawnBoss's spawnEntity call on this thread.
            TriggerContext context = TRIGGERING_CONTEXT.get();
            if (context == null) {
                return; // not part of a dungeon spawn
            }
            // Writes go through the command buffer, so the tag and the non-serialized marker are
            // applied when the buffer is, not at once.
            commandBuffer.putComponent(ref, DungeonBossComponent.getComponentType(),
                    new DungeonBossComponent(context.encounterId()));
            commandBuffer.ensureComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType());
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                                   @Nonnull Store<EntityStore> store,
                                   @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // no-op
        }
    }

    /**
     * Resolves the encounter as vanished when its tagged boss is removed by an
     * unload. Other remove reasons are ignored.
     */
    public static final class VanishSystem extends RefSystem<EntityStore> {

        private static final Query<EntityStore> QUERY = Query.and(DungeonBossComponent.getComponentType());

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return QUERY;
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                                  @Nonnull Store<EntityStore> store,
                                  @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // no-op
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                                   @Nonnull Store<EntityStore> store,
                                   @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // REMOVE, used by DungeonBossSystem's own cleanup and timeout paths, returns here, so
            // those outcomes are not resolved twice.
            if (reason != RemoveReason.UNLOAD) {
                return;
            }
            // Read the tag through the command buffer.
            DungeonBossComponent tag = commandBuffer.getComponent(ref, DungeonBossComponent.getComponentType());
            if (tag == null) {
                return;
            }
            World world = store.getExternalData().getWorld();
            DungeonBossEncounter encounter = world == null ? null : DungeonManager.getEncounterForWorld(world.getName());
            // The id check keeps a boss from an earlier encounter from resolving the world's
            // current one.
            if (encounter != null && encounter.getId().equals(tag.getEncounterId())) {
                DungeonManager.resolveVanished(encounter);
            }
        }
    }
}
