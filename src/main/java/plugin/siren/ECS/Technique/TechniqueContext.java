package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.TechniqueMasteryManager;

/**
 * Technique별 행동이 공유하는 ECS 접근 facade. 접근자(accessor)·플레이어 ref·기법 정의·룰을 묶어
 * 두어, 각 행동이 컴포넌트 조회 보일러플레이트 없이 곧장 효과 로직을 표현할 수 있게 한다.
 */
public final class TechniqueContext {

    /** 발 위치에서 눈 높이까지의 오프셋 (y+1.5). {@code getPosition()}은 발 위치를 돌려준다. */
    private static final double EYE_HEIGHT = 1.5;

    /**
     * All five references are fixed at construction, so one context serves exactly one caster, one
     * technique and one rule.
     */
    private final ComponentAccessor<EntityStore> accessor;
    private final Ref<EntityStore> ref;
    private final PlayerRef playerRef;
    private final Technique technique;
    private final TechniqueRule rule;

    public TechniqueContext(@Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull PlayerRef playerRef,
                            @Nonnull Technique technique,
                            @Nonnull TechniqueRule rule) {
        this.accessor = accessor;
        this.ref = ref;
        this.playerRef = playerRef;
        this.technique = technique;
        this.rule = rule;
    }

    @Nonnull
    public ComponentAccessor<EntityStore> getAccessor() {
        return accessor;
    }

    @Nonnull
    public Ref<EntityStore> getRef() {
        return ref;
    }

    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Nonnull
    public Technique getTechnique() {
        return technique;
    }

    @Nonnull
    public TechniqueRule getRule() {
        return rule;
    }

    /** 이 기법의 룰 파라미터. 없으면 {@code fallback}. */
    public float getParam(@Nonnull String key, float fallback) {
        // Lookup goes to the rule on every call; nothing is cached here.
        return rule.getParam(key, fallback);
    }

    /** 플레이어의 수련(경지/단계) 컴포넌트. 없으면 {@code null}. */
    @Nullable
    public CultivationComponent getCultivation() {
        return accessor.getComponent(ref, CultivationComponent.getComponentType());
    }

    /** 현재 경지의 ordinal. 컴포넌트가 없으면 0. */
    public int getRealmIndex() {
        CultivationComponent cc = getCultivation();
        // 0 is also the ordinal of the first realm, so a missing component cannot be told apart
        // from the lowest realm.
        return cc == null ? 0 : cc.getRealm().ordinal();
    }

    /** 현재 단계의 ordinal. 컴포넌트가 없으면 0. */
    public int getStageIndex() {
        CultivationComponent cc = getCultivation();
        // As with getRealmIndex, a missing component reads as the first stage.
        return cc == null ? 0 : cc.getStage().ordinal();
    }

    /** 플레이어의 현재 위치(복사본). 없으면 {@code null}. */
    @Nullable
    public Vector3d getPosition() {
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        // A fresh copy, so callers may mutate the result without moving the entity.
        return transform == null ? null : new Vector3d(transform.getPosition());
    }

    /** 플레이어 시선(헤드) 방향. 없으면 {@code null}. */
    @Nullable
    public Vector3d getLookDirection() {
        HeadRotation headRotation = accessor.getComponent(ref, HeadRotation.getComponentType());
        // Unlike getPosition, this returns the component's direction without copying it.
        return headRotation == null ? null : headRotation.getDirection();
    }

    /** 액터가 있는 월드. */
    @Nonnull
    public World getWorld() {
        // The accessor's external data must be an EntityStore; any other type fails the cast with
        // ClassCastException.
        return accessor.getExternalData().getWorld();
    }

    /**
     * 시전자를 {@code destination}으로 순간이동시킨다. 헤드 회전(없으면 몸 회전)을 유지한다.
     * 회전을 얻을 수 없으면 아무 일도 하지 않는다.
     */
    public void teleport(@Nonnull Vector3d destination) {
        // Head rotation wins whenever the head component exists; the transform is read only when
        // that component is absent, not when its rotation is null.
        Rotation3f rotation = null;
        HeadRotation headRotation = accessor.getComponent(ref, HeadRotation.getComponentType());
        if (headRotation != null) {
            rotation = headRotation.getRotation();
        } else {
            TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
            if (transform != null) rotation = transform.getRotation();
        }
        if (rotation == null) return;

        Teleport teleport = Teleport.createForPlayer(destination, rotation);
        // The move is requested by attaching a Teleport component to the caster, not by editing
        // the transform here.
        accessor.putComponent(ref, Teleport.getComponentType(), teleport);
    }

    /** 시전자의 이 기법 숙련도에서 오는 위력 배율. */
    public float getMasteryMultiplier() {
        // The multiplier is looked up on every call, so a mastery change affects the very next
        // scaled value.
        return TechniqueMasteryManager.getPowerMultiplier(accessor, ref, technique.getId());
    }

    /** 위력 값 {@code magnitude}에 시전자 숙련 배율을 적용. */
    public float scaled(float magnitude) {
        // Example: magnitude 20 with a mastery multiplier of 1.5 gives 30.
        return magnitude * getMasteryMultiplier();
    }

    /** 월드 위치에 파티클을 소환한다. */
    public void spawnParticle(@Nonnull String particleId, @Nonnull Vector3d position) {
        ParticleUtil.spawnParticleEffect(particleId, position, accessor);
    }

    /** {@link #spawnParticle(String, Vector3d)} 의 크기 지정판. */
    public void spawnParticle(@Nonnull String particleId, @Nonnull Vector3d position, float scale) {
        ParticleUtil.spawnParticleEffect(particleId, position, 0f, 0f, 0f, scale, 0f, accessor);
    }

    /** 월드 위치에서 3D 사운드를 재생한다.
     *  에셋 맵에 없는 SoundEvent id면 조용히 생략한다. */
    public void playSound(@Nonnull String soundEventId, @Nonnull Vector3d position,
                          float volume, float pitch) {
        int soundEventIndex = SoundEvent.getAssetMap().getIndex(soundEventId);
        // Integer.MIN_VALUE is the index treated as "not in the asset map".
        if (soundEventIndex == Integer.MIN_VALUE) return;
        SoundUtil.playSoundEvent3d(soundEventIndex, SoundCategory.SFX,
                position.x(), position.y(), position.z(), volume, pitch, accessor);
    }

    /** 플레이어의 눈 위치 (발 위치 + 1.5). 없으면 {@code null}. */
    @Nullable
    public Vector3d getEyePosition() {
        Vector3d position = getPosition();
        // JOML's add changes the vector in place; that only works because getPosition already
        // returned a new copy.
        return position == null ? null : position.add(0, EYE_HEIGHT, 0);
    }

    /** 시전자 본인에게만 메시지를 보낸다. 플레이어 ref가 유효하지 않으면 생략한다. */
    public void sendMessage(@Nonnull Message message) {
        if (playerRef.isValid()) playerRef.sendMessage(message);
    }

    /**
     * 시전자 자신의 체력을 {@code amount}만큼 회복한다. 스탯 맵이 없거나 {@code amount <= 0}이면
     * 아무 일도 하지 않는다.
     */
    public void healSelf(float amount) {
        // The positive check uses the raw amount, before the injury multiplier is applied.
        if (amount <= 0) return;
        EntityStatMap statMap = accessor.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) return;

        // 경맥 부상에 따른 치유 배율 적용.
        amount *= MeridianInjuryManager.getHealMultiplier(accessor, ref);
        // Example: amount 10 with a heal multiplier of 0.5 adds 5 health.
        statMap.addStatValue(DefaultEntityStatTypes.getHealth(), amount);
    }

    /**
     * 다른 엔티티의 체력을 {@code amount}만큼 회복한다. 스탯 맵이 없거나 {@code amount <= 0}이면 no-op.
     * 시전자에게는 {@link #healSelf}를 쓴다.
     */
    public void healTarget(@Nonnull Ref<EntityStore> targetRef, float amount) {
        if (amount <= 0) return;
        // The stat map and the injury multiplier come from the target; the caster's ref plays no
        // part here.
        EntityStatMap statMap = accessor.getComponent(targetRef, EntityStatMap.getComponentType());
        if (statMap == null) return;

        // 대상의 경맥 부상에 따른 치유 배율 적용.
        amount *= MeridianInjuryManager.getHealMultiplier(accessor, targetRef);
        statMap.addStatValue(DefaultEntityStatTypes.getHealth(), amount);
    }
}
