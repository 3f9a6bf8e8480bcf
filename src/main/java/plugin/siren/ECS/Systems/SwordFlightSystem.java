package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SwordFlightComponent;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.SwordFlightManager;
import plugin.siren.Utils.SwordMountManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * Keeps sword flight going: draws the flight's Qi upkeep (the sword-flying rule's QiDrainPerSecond,
 * less QiDrainReductionPercentPerRealm per realm), lands the player when the Qi runs out, gives
 * flight back when another system switched it off, and keeps the sword under the rider's feet.
 */
public class SwordFlightSystem extends DelayedEntitySystem<EntityStore> {
    /** Seconds between upkeep ticks; short, so the sword keeps up with the rider. */
    private static final float TICK_INTERVAL_SECONDS = 0.25f;

    private final ComponentType<EntityStore, SwordFlightComponent> swordFlightComponentType;
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    public SwordFlightSystem(ComponentType<EntityStore, SwordFlightComponent> swordFlightComponentType,
                             ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(TICK_INTERVAL_SECONDS);
        this.swordFlightComponentType = swordFlightComponentType;
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(swordFlightComponentType, cultivationComponentType);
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
        SwordFlightComponent flight = archetypeChunk.getComponent(index, swordFlightComponentType);
        if (flight == null) {
            return;
        }
        if (!flight.isFlying()) {
            // A sword that finished spawning after its rider landed is cleared here.
            if (flight.getMountRef() != null) {
                SwordMountManager.despawn(commandBuffer, flight.getMountRef());
                flight.setMountRef(null);
            }
            return;
        }
        CultivationComponent cultivation = archetypeChunk.getComponent(index, cultivationComponentType);
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (cultivation == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        TechniqueRule rule = TechniqueManager.getRule(Technique.SWORD_FLYING);
        int realmIndex = cultivation.getRealm().ordinal();
        // The reduction is capped at 100%, so a high realm flies for free but never gains Qi. For
        // example, 6 Qi per second at 5% per realm costs 4.5 per second at realm 5.
        float reduction = Math.min(1f, Math.max(0f,
                rule.getParam("QiDrainReductionPercentPerRealm", 5.0f) / 100f * realmIndex));
        float drain = rule.getParam("QiDrainPerSecond", 6.0f) * (1f - reduction) * dt
                * MeridianInjuryManager.getTechniqueQiCostMultiplier(commandBuffer, ref);
        if (drain > 0f && !AdminBypass.isActive(playerRef)) {
            float qi = cultivation.getQi();
            if (qi < drain) {
                cultivation.setQi(0f);
                SwordFlightManager.stopFlight(commandBuffer, ref, playerRef, TechniqueEvents.FlightStopReason.QI_DEPLETED);
                playerRef.sendMessage(Text.of("server.cultivation.technique.sword_flying.playerMsg.qiDepleted"));
                CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                return;
            }
            cultivation.setQi(qi - drain);
            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        }

        // The same speeds the technique launched with.
        float realmBonus = rule.getParam("FlySpeedPerRealm", 1.5f) * realmIndex;
        SwordFlightManager.reassertFlight(commandBuffer, ref, playerRef,
                rule.getParam("HorizontalFlySpeed", 12.0f) + realmBonus,
                rule.getParam("VerticalFlySpeed", 10.0f) + realmBonus);

        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            SwordMountManager.follow(commandBuffer, flight.getMountRef(), transform.getPosition());
        }
    }
}
