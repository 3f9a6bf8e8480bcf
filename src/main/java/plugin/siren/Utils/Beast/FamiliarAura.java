package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Qi bonus granted by summoned {@link BeastKind#FAMILIAR} beasts. Scans
 * entities within {@link BeastConfig#getFamiliarAuraRadiusBlocks()} of the
 * cultivator for an active familiar whose owner may share the aura with
 * them, picks the highest aura percentage across all in-range candidates,
 * and clamps it to {@link BeastConfig#getFamiliarAuraQiPercentMax()}.
 *
 * <p>Sharing semantics:
 * <ul>
 *   <li>The owner always gets their own familiar's bonus.</li>
 *   <li>{@code familiarAuraSharesWithSect} — requires both the owner and the
 *       beneficiary to belong to the same sect (per
 *       {@link plugin.siren.Utils.Sect.SectManager#getSectOf(java.util.UUID)}).</li>
 *   <li>{@code familiarAuraSharesWithEveryone} — every cultivator in radius.</li>
 * </ul>
 *
 * <p>A per-beneficiary map of the last notified owner name gates the
 * "sheltered" message so it is only sent when the owner changes.
 */
public final class FamiliarAura {

    private FamiliarAura() {
    }

    /** Whether the beast feature and familiars are both enabled in config. */
    public static boolean isEnabled() {
        // Both gates must be on; either one off yields the neutral multiplier below.
        return BeastManager.isEnabled()
                && plugin.siren.Cultivation.getBeastConfig().get().isFamiliarsEnabled();
    }

    /** {@code beneficiaryUuid → ownerPlayerName} latest message; prevents
     *  re-prompting on every call. */
    private static final Map<UUID, String> LAST_NOTIFIED_OWNER = new ConcurrentHashMap<>();

    /**
     * @return the multiplier to apply to this beneficiary's qi gain.
     *         {@code 1.0} means "no familiar aura in range".
     *
     * @param beneficiaryRef ref to the cultivator currently in meditation
     * @param beneficiaryUuid the cultivator's player UUID
     * @param beneficiaryPlayerRef optional player ref — when non-null the
     *                             beneficiary is also notified of the
     *                             protection (once per owner).
     * @param selfPos cultivator's current position; aura radius measures from here
     */
    public static float getQiMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> beneficiaryRef,
                                        @Nonnull UUID beneficiaryUuid,
                                        @Nullable PlayerRef beneficiaryPlayerRef,
                                        @Nonnull Vector3d selfPos) {
        if (!isEnabled()) return 1.0f;
        BeastConfig config = plugin.siren.Cultivation.getBeastConfig().get();
        float radius = config.getFamiliarAuraRadiusBlocks();
        // A zero or negative radius disables the aura without running a spatial query.
        if (radius <= 0f) return 1.0f;

        // Per-thread reused list rather than a fresh allocation per call. It is only read within
        // this method.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        accessor.getResource(EntityModule.get().getEntitySpatialResourceType())
                .getSpatialStructure()
                .collect(selfPos, radius, nearby);

        float bestPercent = 0f;
        Ref<EntityStore> bestOwnerRef = null;
        PlayerRef bestOwnerPlayerRef = null;
        for (Ref<EntityStore> candidate : nearby) {
            if (candidate == null || !candidate.isValid()) continue;
            // Familiar entity → BeastOwnerComponent on the entity itself.
            BeastOwnerComponent ownerComp = accessor.getComponent(candidate,
                    BeastOwnerComponent.getComponentType());
            if (ownerComp == null) continue;
            // The familiar's component points back at its owner's entity, where the beast state
            // lives.
            Ref<EntityStore> ownerRef = ownerComp.getOwnerRef();
            if (ownerRef == null || !ownerRef.isValid()) continue;
            SpiritBeastComponent beast = accessor.getComponent(ownerRef,
                    SpiritBeastComponent.getComponentType());
            if (beast == null || !beast.hasBeast() || !beast.isSummoned()) continue;
            // Both the beast and this entity must be the same instance —
            // guards against stale entries chasing despawned NPCs.
            Ref<EntityStore> beastRef = beast.getBeastRef();
            if (beastRef == null || !beastRef.isValid()) continue;
            if (beastRef.getIndex() != candidate.getIndex()) continue;

            BeastSpecies species = BeastManager.getSpecies(beast);
            if (species == null || species.getKind() != BeastKind.FAMILIAR) continue;

            PlayerRef ownerPlayerRef = accessor.getComponent(ownerRef,
                    PlayerRef.getComponentType());
            // The owner's PlayerRef supplies the UUID for the sect check and the username for the
            // notice.
            if (ownerPlayerRef == null || !ownerPlayerRef.isValid()) continue;

            // The owner qualifies for their own familiar's bonus whatever the sharing settings.
            boolean selfIsOwner = ownerRef.getIndex() == beneficiaryRef.getIndex();
            if (!selfIsOwner && !isEligibleBeneficiary(config, beneficiaryUuid,
                    ownerPlayerRef.getUuid())) continue;

            float percent = BeastManager.getFamiliarAuraPercent(accessor, ownerRef);
            // A strict comparison means ties keep the first candidate found, so scan order decides
            // which owner is named.
            if (percent > bestPercent) {
                bestPercent = percent;
                bestOwnerRef = ownerRef;
                bestOwnerPlayerRef = ownerPlayerRef;
            }
        }

        // With no qualifying familiar, or only zero percentages, the result is neutral and no
        // message is sent.
        if (bestPercent <= 0f) return 1.0f;

        // First-time / changed-owner notification, only when the beneficiary
        // is a different player from the owner.
        if (bestOwnerRef != null && bestOwnerRef.getIndex() != beneficiaryRef.getIndex()) {
            notifySheltered(beneficiaryUuid, bestOwnerPlayerRef, beneficiaryPlayerRef);
        }

        // The clamp is applied after picking the best owner. Example: best 25, max 15 gives 1 +
        // 15/100 = 1.15.
        float clampedPercent = Math.min(config.getFamiliarAuraQiPercentMax(), bestPercent);
        return 1.0f + (clampedPercent / 100f);
    }

    /** @return {@code true} when {@code ownerUuid} is allowed to grant their
     *  familiar's aura to {@code beneficiaryUuid} under the configured
     *  sharing modes. */
    private static boolean isEligibleBeneficiary(@Nonnull BeastConfig config,
                                                 @Nonnull UUID beneficiaryUuid,
                                                 @Nonnull UUID ownerUuid) {
        // Sharing with everyone takes precedence over the sect setting.
        if (config.isFamiliarAuraSharesWithEveryone()) return true;
        // Sect sharing is only honoured while the sect feature is enabled; otherwise non-owners
        // get nothing.
        if (config.isFamiliarAuraSharesWithSect() && SectManager.isEnabled()) {
            Sect beneficiarySect = SectManager.getSectOf(beneficiaryUuid);
            Sect ownerSect = SectManager.getSectOf(ownerUuid);
            // Sects are matched by name ignoring case, and a player without a sect never matches.
            return beneficiarySect != null && ownerSect != null
                    && beneficiarySect.getName().equalsIgnoreCase(ownerSect.getName());
        }
        return false;
    }

    private static void notifySheltered(@Nonnull UUID beneficiaryUuid,
                                        @Nullable PlayerRef ownerPlayerRef,
                                        @Nullable PlayerRef beneficiaryPlayerRef) {
        // Nothing is recorded when either ref is missing, so the notice can still go out on a
        // later call.
        if (ownerPlayerRef == null || beneficiaryPlayerRef == null) return;
        if (!beneficiaryPlayerRef.isValid()) return;
        String ownerName = ownerPlayerRef.getUsername();
        // The new owner is stored before comparing, and put() returns the previous name for the
        // check below.
        String last = LAST_NOTIFIED_OWNER.put(beneficiaryUuid, ownerName);
        if (ownerName.equals(last)) return; // already told them — don't spam
        beneficiaryPlayerRef.sendMessage(Text.of("server.cultivation.beast.familiar.playerMsg.sheltered").param("owner", ownerName));
    }
}
