/*
 * Decides whether a player has their married partner meditating close by in the same world, and
 * derives the partner-based qi bonus and alignment drift from that. The private findPartner runs a
 * chain of checks that stops at the first failure. resolvePartner and findPartnerPresent both use
 * it, and only resolvePartner also records the pairing on CultivationStateComponent and reports
 * changes. The partner ref it returns is what callers hand to getQiMultiplier and converge. The
 * class holds no fields: partner config is read fresh on each call, and the only remembered state
 * is the partneredWith UUID kept in the player's CultivationStateComponent.
 */
package plugin.siren.Utils.Partner;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.PartnerEvents;
import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Text;

/**
 * Stateless helpers for marriage partner cultivation.
 */
public final class PartnerManager {

    private PartnerManager() {}

    /**
     * Both the marriage compatibility check and the config flag must be true; findPartner,
     * getQiMultiplier and converge check this first, but meetsRealmRequirement does not.
     */
    public static boolean isEnabled() {
        return Cultivation.ifMarriage() && (Cultivation.getPartnerConfig().get()).isPartneredCultivationEnabled();
    }

    /**
     * Confirms whether {@code ref} is meditating next to its married partner and emits the
     * pairing state-change exactly once per transition. Returns either the partner's entity ref
     * or {@code null}.
     */
    @Nullable
    public static Ref<EntityStore> resolvePartner(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull CultivationComponent cultivation,
            @Nonnull CultivationStateComponent state,
            @Nonnull Vector3d position) {
        // A partner UUID is looked up again only when a partner ref was found, so a null passed to
        // announceTransition means "not currently paired".
        Ref<EntityStore> partnerRef = findPartner(commandBuffer, ref, playerRef, cultivation, position);
        announceTransition(ref, playerRef, state,
                partnerRef == null ? null : MarriageCompat.getPartner(playerRef.getUuid()));
        return partnerRef;
    }

    /**
     * Same lookup as {@link #resolvePartner} but does not touch
     * {@link CultivationStateComponent}.
     */
    @Nullable
    public static Ref<EntityStore> findPartnerPresent(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull CultivationComponent cultivation,
            @Nonnull Vector3d position) {
        // Skipping announceTransition leaves the stored partneredWith value untouched and sends no
        // messages or events.
        return findPartner(commandBuffer, ref, playerRef, cultivation, position);
    }

    @Nullable
    public static CultivationRealm getRequiredRealm() {
        // Can be null, and meetsRealmRequirement reads null as "no realm gate".
        return CultivationRealm.fromName((Cultivation.getPartnerConfig().get()).getPartnerUnlockRealm());
    }

    /**
     * @see CultivationManager#getEffectiveRealm
     */
    public static boolean meetsRealmRequirement(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CultivationComponent cultivation) {
        CultivationRealm required = getRequiredRealm();
        // With no configured realm, every player passes.
        if (required == null) {
            return true;
        }
        CultivationRealm realm = CultivationManager.getEffectiveRealm(accessor, ref, cultivation);
        // Compares enum declaration order, e.g. a required realm with ordinal 2 passes effective
        // realms with ordinal 2 or higher; an unknown effective realm fails.
        return realm != null && realm.ordinal() >= required.ordinal();
    }

    /**
     * Checks run in order and return null at the first failure; only this player's realm is
     * tested, not the partner's.
     */
    @Nullable
    private static Ref<EntityStore> findPartner(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull CultivationComponent cultivation,
            @Nonnull Vector3d position) {
        if (!isEnabled()) {
            return null;
        }
        PartnerConfig config = Cultivation.getPartnerConfig().get();
        if (!meetsRealmRequirement(commandBuffer, ref, cultivation)) {
            return null;
        }
        UUID partnerUuid = MarriageCompat.getPartner(playerRef.getUuid());
        if (partnerUuid == null) {
            return null;
        }
        // The partner must be known to the universe and still valid, i.e. online.
        PlayerRef partnerPlayerRef = Universe.get().getPlayer(partnerUuid);
        if (partnerPlayerRef == null || !partnerPlayerRef.isValid()) {
            return null;
        }
        UUID ourWorld = playerRef.getWorldUuid();
        UUID theirWorld = partnerPlayerRef.getWorldUuid();
        // A missing world on either side counts as a mismatch.
        if (ourWorld == null || theirWorld == null || !ourWorld.equals(theirWorld)) {
            return null;
        }
        Ref<EntityStore> partnerRef = partnerPlayerRef.getReference();
        if (partnerRef == null || !partnerRef.isValid()) {
            return null;
        }
        // The partner must be meditating too; this player's own meditation is not checked here.
        CultivationStateComponent partnerState = commandBuffer.getComponent(partnerRef, CultivationStateComponent.getComponentType());
        if (partnerState == null || !partnerState.isMeditating()) {
            return null;
        }
        TransformComponent partnerTransform = commandBuffer.getComponent(partnerRef, TransformComponent.getComponentType());
        if (partnerTransform == null) {
            return null;
        }
        Vector3d partnerPosition = partnerTransform.getPosition();
        if (partnerPosition == null) {
            return null;
        }
        float radius = config.getPartnerRadiusBlocks();
        // Compares squared distances to avoid a square root, widening to double before
        // multiplying; e.g. radius 8 gives 64, and a partner 7 blocks away on x and 4 on z gives
        // 49 + 16 = 65, so null.
        if (position.distanceSquared(partnerPosition) > (double) radius * radius) {
            return null;
        }
        return partnerRef;
    }

    /**
     * Acts only on edges: unpaired to paired sets the UUID, messages and fires the paired event;
     * paired to unpaired clears it and fires the unpaired event. If a different non-null partner
     * UUID arrives while one is stored, nothing changes.
     */
    private static void announceTransition(
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull CultivationStateComponent state,
            @Nullable UUID partnerUuid) {
        UUID previous = state.getPartneredWith();
        if (partnerUuid != null && previous == null) {
            state.setPartneredWith(partnerUuid);
            // A missing name is sent as an empty parameter so the message still renders.
            String partnerName = MarriageCompat.getPartnerName(playerRef.getUuid());
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.began")
                    .param("partner", partnerName == null ? "" : partnerName));
            // State is updated before firing, so listeners see partneredWith already set.
            PartnerEvents.firePartnerPaired(new PartnerEvents.PartnerPairedEvent(ref, playerRef, partnerUuid));
        } else if (partnerUuid == null && previous != null) {
            state.setPartneredWith(null);
            playerRef.sendMessage(Text.of("server.cultivation.partner.playerMsg.ended"));
            // The previous UUID is reported because the current one is null.
            PartnerEvents.firePartnerUnpaired(new PartnerEvents.PartnerUnpairedEvent(ref, playerRef, previous));
        }
    }

    /**
     * Returns the configured partner-meditation qi multiplier when partnered cultivation is
     * enabled and {@code partnered} is true, {@code 1.0f} otherwise.
     */
    public static float getQiMultiplier(boolean partnered) {
        // Both the partnered flag and isEnabled must hold for the configured value.
        if (partnered && isEnabled()) {
            return (Cultivation.getPartnerConfig().get()).getPartnerQiMultiplier();
        }
        return 1.0F;
    }

    /**
     * Same as {@link #getQiMultiplier(boolean)} but also fires the pre-qi-bonus event so
     * observers can change the bonus; a cancelled event yields {@code 1.0f}.
     */
    public static float getQiMultiplier(
            @Nonnull Ref<EntityStore> ref,
            @Nullable PlayerRef playerRef,
            @Nullable Ref<EntityStore> partnerRef) {
        // With no partner the base value is returned without firing any event.
        float multiplier = getQiMultiplier(partnerRef != null);
        if (partnerRef == null) {
            return multiplier;
        }
        // A null playerRef yields a null partner UUID in the event.
        UUID partnerUuid = playerRef != null ? MarriageCompat.getPartner(playerRef.getUuid()) : null;
        var preEvent = new PartnerEvents.PrePartnerQiBonusEvent(ref, playerRef, partnerUuid, multiplier);
        // A false result from firing forces 1.0; otherwise listeners may have replaced the
        // multiplier held by the event.
        if (!PartnerEvents.firePrePartnerQiBonus(preEvent)) {
            return 1.0F;
        }
        return preEvent.multiplier();
    }

    @Nonnull
    public static String formatNumber(float value) {
        // Whole values print without decimals, e.g. 2.0f gives "2". Infinity is excluded because
        // rint leaves it unchanged and the long cast would give Long.MAX_VALUE.
        if (value == Math.rint(value) && !Float.isInfinite(value)) {
            return String.valueOf((long) value);
        }
        // Rounds to two decimals, e.g. 1.256f becomes 125.6, then 126, then "1.26"; NaN fails the
        // equality above and prints "0.0".
        return String.valueOf((Math.round(value * 100.0F) / 100.0F));
    }

    /**
     * Shifts this player's qi alignment toward the partner's by at most the configured per-tick shift.
     */
    public static void converge(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull DaoComponent dao,
            @Nonnull CultivationComponent cultivation,
            @Nonnull Ref<EntityStore> partnerRef) {
        // Requires partnered cultivation, the convergence flag, and an active yin-yang state on
        // this player, in that order.
        if (!isEnabled()) {
            return;
        }
        PartnerConfig config = Cultivation.getPartnerConfig().get();
        if (!config.isPartnerConvergenceEnabled()) {
            return;
        }
        if (!DaoManager.isYinYangActive(cultivation)) {
            return;
        }
        DaoComponent partnerDao = commandBuffer.getComponent(partnerRef, DaoComponent.getComponentType());
        if (partnerDao == null) {
            return;
        }
        float ourYin = dao.getYinPercent();
        float theirYin = partnerDao.getYinPercent();
        // A positive gap means the partner is more yin, and that sign becomes the shift direction
        // below.
        float gap = theirYin - ourYin;
        // Gaps inside the deadzone are ignored, so nearly matching alignments stop moving.
        if (Math.abs(gap) <= config.getPartnerConvergenceDeadzonePercent()) {
            return;
        }
        // The step never exceeds the remaining gap, e.g. shift 0.5 with gap 0.2 moves 0.2.
        float shift = Math.min(config.getPartnerConvergenceShiftPerTick(), Math.abs(gap));
        // Catches a configured shift of zero or less.
        if (shift <= 0.0F) {
            return;
        }
        // This player's race bias is passed through so alignment shifting accounts for it.
        float raceYinBias = Cultivation.getRaceConfig(CultivationManager.getRace(commandBuffer, ref))
                .getQiAlignmentYinBiasPercent();
        DaoManager.shiftAlignment(dao, shift, gap > 0.0F, raceYinBias);
    }
}
