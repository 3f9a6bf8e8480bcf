package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.TalismanConcealComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Formation.Formation;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SwordFlightManager;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * The talisman catalogue: each method is one activated talisman's instant
 * effect. Potent effects read {@link TalismanManager#getPotency}, so the
 * grade stretches the base effect up the tiers.
 *
 * <p>This class is stateless: nothing is tracked between calls - the timed
 * buffs it queues go through
 * {@link SwordFlightManager}/{@link TechniqueBuffManager}.
 */
public final class TalismanEffects {

	private TalismanEffects() {}

	/** One-shot blast particle ({@code Explosion_Small}). */
	private static final String EXPLOSIVE_PARTICLE_ID = "Explosion_Small";
	/** Ward particle for the qi barrier (the Qi-Gathering VFX, reused). */
	private static final String BARRIER_PARTICLE_ID = "Cultivation_QiGathering";
	/** Qi Gathering flag planted at the caster's feet - same Qi-Gathering VFX. */
	private static final String FORMATION_FLAG_PARTICLE_ID = "Cultivation_QiGathering";
	/** One-shot flash on sword recall (the Advancement Beam). */
	private static final String SWORD_RECALL_PARTICLE_ID = "Cultivation_AdvancementBeam";
	/** Cast particle for the concealing veils - same Qi-Gathering VFX. */
	private static final String CONCEAL_PARTICLE_ID = "Cultivation_QiGathering";
	/** Faint Qi-Gathering cast-flash for cloudstep. */
	private static final String CLOUDSTEP_PARTICLE_ID = "Cultivation_QiGathering";

	/** Base blast damage for the explosive talisman (scaled by tier potency). */
	private static final float EXPLOSIVE_BASE_DAMAGE = 35.0f;
	/** Base blast radius in blocks for the explosive talisman (scaled by tier potency). */
	private static final float EXPLOSIVE_BASE_RADIUS_BLOCKS = 5.0f;
	/** Base qi-barrier shield (scaled by tier potency). */
	private static final float BARRIER_BASE_SHIELD_AMOUNT = 50.0f;
	/** How long the qi barrier persists, seconds. */
	private static final float BARRIER_DURATION_SECONDS = 12.0f;
	/** Base radius, in chunks, of the Qi Gathering formation a flag plants (scaled by tier potency). */
	private static final int FORMATION_FLAG_BASE_RADIUS_CHUNKS = 1;
	/** How long a planted Qi Gathering flag persists, seconds. */
	private static final float FORMATION_FLAG_DURATION_SECONDS = 300.0f;
	/** Movement multiplier for cloudstep. */
	private static final float CLOUDSTEP_SPEED_MULTIPLIER = 1.5f;
	/** Base cloudstep duration, seconds (scaled by tier potency). */
	private static final float CLOUDSTEP_BASE_DURATION_SECONDS = 6.0f;

	// =====================================================================
	// Explosive Talisman - AoE damage at the caster's feet.
	// =====================================================================

	/**
	 * Detonates a blast at the caster's feet that damages every nearby entity
	 * (except the caster). The grade's potency scales both the damage and the
	 * blast radius. Reports the hit count back so the feedback line is
	 * informative. Returns false only when the caster has no transform.
	 */
	public static boolean explosive(@Nonnull ComponentAccessor<EntityStore> commandBuffer,
									@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
									@Nonnull TalismanGrade grade, @Nullable DaoElement affinity) {
		final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
		// No transform means no blast, no particle and no message.
		if (transform == null) return false;

		// A copy of the position, so the blast centre and particle share one fixed point.
		final Vector3d origin = new Vector3d(transform.getPosition());
		final float potency = TalismanManager.getPotency(commandBuffer, ref, grade);
		// Potency scales both values. For example, potency 1.5 gives 52.5 damage over a 7.5-block
		// radius.
		final float damage = EXPLOSIVE_BASE_DAMAGE * potency;
		final float radius = EXPLOSIVE_BASE_RADIUS_BLOCKS * potency;
		// No affinity, a blank cause id or an unknown cause id all fall back to PHYSICAL.
		final int damageCauseIndex = resolveDamageCauseIndex(affinity == null ? null : affinity.getDamageCauseId());

		// A per-thread reusable list, filled by collect. Use it within this call only and keep no
		// reference to it.
		final List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
		commandBuffer.getResource(EntityModule.get().getEntitySpatialResourceType())
				.getSpatialStructure().collect(origin, radius, nearby);

		int hits = 0;
		// The caster is excluded by entity index, so the blast never damages its own user.
		final int selfIndex = ref.getIndex();
		// The try/finally guarantees endAreaEffect runs even if a damage call throws, so a begin
		// is never left open.
		AreaEffectHitTracker.beginAreaEffect();
		try {
			for (Ref<EntityStore> target : nearby) {
				if (!target.isValid() || target.getIndex() == selfIndex) continue;
				// Only entities with stats take damage; the spatial sweep returns
				// every entity in range.
				if (commandBuffer.getComponent(target, EntityStatMap.getComponentType()) == null) continue;
				DamageSystems.executeDamage(target, commandBuffer,
						new Damage(new Damage.EntitySource(ref), damageCauseIndex, damage));
				// Counts damage dispatched to entities with stats, not damage that actually
				// landed.
				hits++;
			}
		} finally {
			AreaEffectHitTracker.endAreaEffect();
		}

		// The particle and message fire even with zero hits, and the call still returns true.
		ParticleUtil.spawnParticleEffect(EXPLOSIVE_PARTICLE_ID, origin, commandBuffer);
		playerRef.sendMessage(Text.of(hits > 0
				? "server.cultivation.talisman.playerMsg.used.explosiveHit"
				: "server.cultivation.talisman.playerMsg.used.explosiveMiss"
		).param("hits", String.valueOf(hits)));
		return true;
	}

	// =====================================================================
	// Flying Sword Recall Talisman.
	// =====================================================================

	/**
	 * Ends an active sword flight. Sends a "nothing to recall" message and
	 * returns false if the caster isn't flying; returns true once a flight
	 * was actually ended.
	 */
	public static boolean flyingSwordRecall(@Nonnull ComponentAccessor<EntityStore> commandBuffer,
											@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
		// Not flying: message and false, with no particle.
		if (!SwordFlightManager.isFlying(commandBuffer, ref)) {
			playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.swordRecallNothing"));
			return false;
		}
		SwordFlightManager.stopFlight(commandBuffer, ref, playerRef, TechniqueEvents.FlightStopReason.TOGGLE);

		final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
		// A missing transform only skips the particle. The recall still counts as done.
		if (transform != null)
			ParticleUtil.spawnParticleEffect(SWORD_RECALL_PARTICLE_ID, new Vector3d(transform.getPosition()), commandBuffer);

		playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.swordRecall"));
		return true;
	}

	// =====================================================================
	// Qi Barrier Talisman - a shield that expires after
	// BARRIER_DURATION_SECONDS.
	// =====================================================================

	/**
	 * Grants the caster a shield that lasts
	 * {@link #BARRIER_DURATION_SECONDS} seconds and soaks up to
	 * {@code BARRIER_BASE_SHIELD_AMOUNT × potency} damage.
	 * Always returns true.
	 */
	public static boolean barrier(@Nonnull ComponentAccessor<EntityStore> commandBuffer,
								  @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
								  @Nonnull TalismanGrade grade) {
		// For example, potency 2 gives a 100-point shield for 12 seconds.
		final float maxAmount = BARRIER_BASE_SHIELD_AMOUNT * TalismanManager.getPotency(commandBuffer, ref, grade);
		// The shield is granted before the transform lookup, so a missing transform never blocks
		// it.
		TechniqueBuffManager.activateQiBarrier(commandBuffer, ref, BARRIER_DURATION_SECONDS, maxAmount);

		final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
		if (transform != null)
			ParticleUtil.spawnParticleEffect(BARRIER_PARTICLE_ID, new Vector3d(transform.getPosition()), commandBuffer);

		// Values are rounded for display only, e.g. 52.5 shows as 53.
		playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.barrier")
				.param("amount", String.valueOf(Math.round(maxAmount)))
				.param("duration", String.valueOf(Math.round(BARRIER_DURATION_SECONDS))));
		return true;
	}

	// =====================================================================
	// Formation Flag Talisman - plants a Qi Gathering formation at the
	// caster's feet.
	// =====================================================================

	/**
	 * Plants a Qi Gathering formation in the chunk under the caster's feet.
	 * If the caster already controls a Qi Gathering formation <em>in this
	 * chunk</em> the flag is refused. Placement routes through
	 * {@link FormationManager} so the warded-chunk and per-controller-limit
	 * rules apply. The formation's radius is
	 * {@link #FORMATION_FLAG_BASE_RADIUS_CHUNKS} × potency, at least one chunk.
	 * Returns true when a formation was placed or removed.
	 */
	public static boolean formationFlag(@Nonnull ComponentAccessor<EntityStore> commandBuffer,
										@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
										@Nonnull TalismanGrade grade) {
		// Refused before any lookup, with the formation system's own disabled message.
		if (!FormationManager.isEnabled()) {
			playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.disabled"));
			return false;
		}

		final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
		if (transform == null) return false;

		final World world = commandBuffer.getExternalData().getWorld();
		final Vector3d pos = transform.getPosition();
		// Floor before the int cast so negative positions map to the right block: -0.5 becomes -1,
		// not 0.
		final int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
		final int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

		final Sect sect = SectManager.getSectOf(playerRef.getUuid());
		// Players without a sect are looked up and registered with an empty sect name.
		final String sectName = sect != null ? sect.getName() : "";

		// If this player already has a Qi Gathering formation in this chunk,
		// refuse rather than stacking a second one.
		final Formation existing = findFormation(playerRef.getUuid(), sectName, world.getName(), chunkX, chunkZ, FormationType.QI_GATHERING);
		if (existing != null) {
			playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.formationFlagAlreadyHere"));
			return false;
		}

		// Rounded potency times the base, never below one chunk. Potency 1.4 gives 1, 2.6 gives 3,
		// and 0.3 would round to 0 but is lifted to 1.
		final int baseRadius = Math.max(FORMATION_FLAG_BASE_RADIUS_CHUNKS,
				Math.round(FORMATION_FLAG_BASE_RADIUS_CHUNKS * TalismanManager.getPotency(commandBuffer, ref, grade)));
		// An absolute expiry time: 300 seconds becomes now plus 300,000 ms.
		final long expiresAt = System.currentTimeMillis() + (long) (FORMATION_FLAG_DURATION_SECONDS * 1000);

		// toggle may also remove a formation, and that case is reported as success below.
		final FormationManager.Result result = FormationManager.toggle(
				playerRef.getUuid(), sectName, world.getName(), chunkX, chunkZ,
				FormationType.QI_GATHERING, baseRadius, expiresAt);

		switch (result) {
			case PLACED -> {
				ParticleUtil.spawnParticleEffect(FORMATION_FLAG_PARTICLE_ID, pos, commandBuffer);
				playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.formationFlagPlaced")
						.param("minutes", String.valueOf(Math.round(FORMATION_FLAG_DURATION_SECONDS / 60))));
				return true;
			}
			case REMOVED -> {
				playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.formationFlagRemoved"));
				return true;
			}
			case ALREADY_HERE_OTHER -> {
				playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.alreadyHere")
						.param("type", Text.of(FormationType.QI_GATHERING.getTranslationKey())));
				return false;
			}
			case WARDED -> {
				playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.warded"));
				return false;
			}
			case LIMIT_REACHED -> {
				playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.limit")
						.param("max", String.valueOf(Cultivation.getFormationConfig().get().getMaxFormationsPerController())));
				return false;
			}
			// Any other result fails silently, with no message.
			default -> {
				return false;
			}
		}
	}

	/**
	 * The formation of {@code type} that {@code controller} / {@code sect}
	 * controls in the given chunk, or null.
	 */
	@Nullable
	private static Formation findFormation(@Nonnull UUID controller, @Nonnull String sect, @Nonnull String world,
										   int chunkX, int chunkZ, @Nonnull FormationType type) {
		// Returns the first formation matching type, world and chunk. The sect string is passed as
		// given, empty when sectless.
		for (Formation formation : FormationManager.getFormationsControlledBy(controller, sect)) {
			if (formation.getType() != type) continue;
			if (formation.getWorld().equals(world) && formation.getChunkX() == chunkX && formation.getChunkZ() == chunkZ) return formation;
		}
		return null;
	}

	// =====================================================================
	// Breath Concealing Talisman.
	// =====================================================================

	/**
	 * Starts a breath-concealing buff for the duration the grade grants.
	 * Returns false if the grade grants no duration.
	 */
	public static boolean breathConcealing(@Nonnull ComponentAccessor<EntityStore> commandBuffer,
										   @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
										   @Nonnull TalismanGrade grade) {
		// The duration comes from the grade lookup rather than potency scaling. A zero or negative
		// duration does nothing and sends no message.
		final float durationSeconds = TalismanManager.getGrantedDurationSeconds(commandBuffer, ref, "breathconcealing", grade);
		if (durationSeconds <= 0f) return false;

		// Fractional milliseconds are truncated, e.g. 7.5 seconds becomes now plus 7500 ms.
		final long expiresAt = System.currentTimeMillis() + (long) (durationSeconds * 1000);
		// getOrCreate attaches the component on first use, so casters need no prior conceal state.
		TalismanConcealComponent.getOrCreate(commandBuffer, ref).activateBreathConcealing(expiresAt);

		final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
		if (transform != null)
			ParticleUtil.spawnParticleEffect(CONCEAL_PARTICLE_ID, new Vector3d(transform.getPosition()), commandBuffer);

		playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.breathConcealing")
				.param("seconds", String.valueOf(Math.round(durationSeconds))));
		return true;
	}

	// =====================================================================
	// Concealing Talisman.
	// =====================================================================

	/**
	 * Starts a concealing buff for the duration the grade grants.
	 * Returns false if the grade grants no duration.
	 */
	public static boolean concealing(@Nonnull ComponentAccessor<EntityStore> commandBuffer,
									 @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
									 @Nonnull TalismanGrade grade) {
		// The same flow as breathConcealing, but under its own key and its own activation call on
		// the shared component.
		final float durationSeconds = TalismanManager.getGrantedDurationSeconds(commandBuffer, ref, "concealing", grade);
		if (durationSeconds <= 0f) return false;

		final long expiresAt = System.currentTimeMillis() + (long) (durationSeconds * 1000);
		TalismanConcealComponent.getOrCreate(commandBuffer, ref).activateConcealing(expiresAt);

		final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
		if (transform != null)
			ParticleUtil.spawnParticleEffect(CONCEAL_PARTICLE_ID, new Vector3d(transform.getPosition()), commandBuffer);

		playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.concealing")
				.param("seconds", String.valueOf(Math.round(durationSeconds))));
		return true;
	}

	// =====================================================================
	// Cloudstep Talisman - movement-speed boost (× CLOUDSTEP_SPEED_MULTIPLIER)
	// lasting CLOUDSTEP_BASE_DURATION_SECONDS × potency.
	// =====================================================================

	/**
	 * Activates the cloudstep movement-speed boost for
	 * {@code CLOUDSTEP_BASE_DURATION_SECONDS × potency} seconds.
	 * Always returns true.
	 */
	public static boolean cloudstep(@Nonnull ComponentAccessor<EntityStore> commandBuffer,
									@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
									@Nonnull TalismanGrade grade) {
		// Duration scales with potency while the speed multiplier stays fixed. For example,
		// potency 1.5 gives 9 seconds at 1.5× speed.
		final float durationSeconds = CLOUDSTEP_BASE_DURATION_SECONDS * TalismanManager.getPotency(commandBuffer, ref, grade);
		TechniqueBuffManager.activateCloudStep(commandBuffer, ref, playerRef, durationSeconds, CLOUDSTEP_SPEED_MULTIPLIER);

		final TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
		if (transform != null)
			ParticleUtil.spawnParticleEffect(CLOUDSTEP_PARTICLE_ID, new Vector3d(transform.getPosition()), commandBuffer);

		playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.cloudstep")
				.param("seconds", String.valueOf(Math.round(durationSeconds))));
		return true;
	}

	/**
	 * Returns the cause for the given id, falling back to PHYSICAL when the id is null, blank or
	 * absent from the asset map.
	 */
	private static int resolveDamageCauseIndex(@Nullable String explicitCauseId) {
		if (explicitCauseId != null && !explicitCauseId.isBlank()) {
			int index = DamageCause.getAssetMap().getIndex(explicitCauseId);
			// Integer.MIN_VALUE is the value this code treats as "id not in the asset map".
			if (index != Integer.MIN_VALUE) return index;
		}
		return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
	}
}
