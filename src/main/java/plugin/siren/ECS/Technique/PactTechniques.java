/*
 * Implements two pact techniques and the gate that guards them, all built on resolve, which
 * gathers the spouse, both beast levels and the caster's SpiritPactComponent into a Pact record,
 * or returns null. The gate lambda calls resolve with the rule's ReservoirCost and only tests for
 * success. Each cast method calls resolve again with its own cost, sends the gate's refusal
 * message on null, and otherwise spends the cost from the caster's reservoir before any effect.
 * Twin Spirit Descent strikes around both spouses. Yin-Yang Reversion pulls both Yin balances
 * toward their mean and heals both.
 */
package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.SpiritPactComponent;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Partner.TwinPactManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * The Twin Spirit Pact's dual arts. They need no learning: any cultivator whose pact is deep
 * enough can perform them, as long as the {@value #GATE_ID} gate finds their spouse close by, both
 * spirit beasts ready, and enough Qi in the shared reservoir, which each cast spends.
 */
public final class PactTechniques {

    /** The gate every pact art requires. */
    public static final String GATE_ID = "twin_pact";

    /**
     * Particle asset ids; the descent spawns its beam at each spouse it reaches.
     */
    private static final String DESCENT_PARTICLE_ID = "Cultivation_AdvancementBeam";
    private static final String REVERSION_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private PactTechniques() {
    }

    /** Registers the {@value #GATE_ID} gate. */
    public static void registerGate() {
        // The gate reads ReservoirCost from the technique's rule, with a fallback of 0 that only
        // requires a non-negative reservoir. The cast methods repeat resolve with their context's
        // cost, so the reservoir check runs again at cast time.
        TechniqueGate.register(GATE_ID, "server.cultivation.technique.pact.playerMsg.gateRefused",
                "server.cultivation.technique.pact.status.gateRefused",
                (accessor, ref, technique) -> resolve(accessor, ref,
                        TechniqueManager.getRule(technique).getParam("ReservoirCost", 0f)) != null);
    }

    /** The spouse and both pact components, found for one cast. */
    private record Pact(@Nonnull Ref<EntityStore> partnerRef, @Nonnull PlayerRef partner,
                        @Nonnull SpiritPactComponent own, int ownBeastLevel, int partnerBeastLevel) {
    }

    /**
     * The pact the caster can draw on right now, or null: the pact system on, the spouse online
     * in the same world within the cast radius, both beasts bonded (and summoned when required),
     * the pact meditated deep enough, and at least {@code cost} in the reservoir.
     */
    @Nullable
    private static Pact resolve(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref, float cost) {
        // The checks run from cheapest to most specific, and the first failure returns null.
        if (!TwinPactManager.isEnabled()) {
            return null;
        }
        PartnerConfig config = Cultivation.getPartnerConfig().get();
        // The cast radius comes from PartnerConfig, read fresh on each call.
        PlayerRef partner = spouseWithin(accessor, ref, config.getTwinPactCastRadiusBlocks());
        if (partner == null) {
            return null;
        }
        // spouseWithin has already confirmed this ref is valid and in the caster's store.
        Ref<EntityStore> partnerRef = partner.getReference();
        SpiritBeastComponent ownBeast = accessor.getComponent(ref, SpiritBeastComponent.getComponentType());
        SpiritBeastComponent partnerBeast = accessor.getComponent(partnerRef, SpiritBeastComponent.getComponentType());
        // A missing component and a component without a bonded beast are both refused, for either
        // spouse.
        if (ownBeast == null || !ownBeast.hasBeast() || partnerBeast == null || !partnerBeast.hasBeast()) {
            return null;
        }
        // Summoning is only demanded when the config flag is on; otherwise bonded but unsummoned
        // beasts qualify.
        if (config.isTwinPactRequiresBothBeastsSummoned() && (!ownBeast.isSummoned() || !partnerBeast.isSummoned())) {
            return null;
        }
        SpiritPactComponent own = accessor.getComponent(ref, SpiritPactComponent.getComponentType());
        // Only the caster's own pact component is checked for depth and reservoir; the spouse's is
        // never read here.
        if (own == null || own.getPactSeconds() < config.getTwinPactDepthSecondsToLearn()
                || TwinPactManager.currentReservoir(own) < cost) {
            return null;
        }
        // Global beast levels are captured for the descent's damage bonus.
        return new Pact(partnerRef, partner, own, ownBeast.getGlobalLevel(), partnerBeast.getGlobalLevel());
    }

    /**
     * The caster's spouse, online in the caster's world within {@code radius} blocks, or null.
     * The Dao Fusion Rite finds the spouse this way too.
     */
    @Nullable
    static PlayerRef spouseWithin(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref, float radius) {
        // The caster must be a player, because the spouse is looked up by the caster's UUID.
        PlayerRef self = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (self == null) {
            return null;
        }
        UUID partnerUuid = MarriageCompat.getPartner(self.getUuid());
        // A spouse who is not married to the caster or not online gives null.
        PlayerRef partner = partnerUuid == null ? null : Universe.get().getPlayer(partnerUuid);
        if (partner == null || !partner.isValid()) {
            return null;
        }
        Ref<EntityStore> partnerRef = partner.getReference();
        // Comparing stores by identity confines the search to the caster's world.
        if (partnerRef == null || !partnerRef.isValid() || partnerRef.getStore() != ref.getStore()) {
            return null;
        }
        Vector3d ownPos = FlashyTechniques.positionOf(accessor, ref);
        Vector3d partnerPos = FlashyTechniques.positionOf(accessor, partnerRef);
        // The comparison uses strictly greater than, so a spouse exactly radius blocks away still
        // qualifies. A missing position for either player gives null.
        return ownPos == null || partnerPos == null || ownPos.distance(partnerPos) > radius ? null : partner;
    }

    /** Whether {@code target} is one of the couple or a spirit beast of either, whom the descent spares. */
    private static boolean isCouple(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> target,
                                    @Nonnull Ref<EntityStore> ref, @Nonnull Ref<EntityStore> partnerRef) {
        // A target with no BeastOwnerComponent is treated as its own owner, so the caster and
        // spouse match directly and their beasts match through the owner ref.
        BeastOwnerComponent beast = accessor.getComponent(target, BeastOwnerComponent.getComponentType());
        Ref<EntityStore> owner = beast == null ? target : beast.getOwnerRef();
        return ref.equals(owner) || partnerRef.equals(owner);
    }

    /** Takes {@code cost} out of the reservoir, settling its decay up to now. */
    private static void spend(@Nonnull SpiritPactComponent pact, float cost) {
        // The decayed amount is read before the timestamp moves, so it is measured from the
        // previous fill time. Subtracting the cost from that amount then stores the result as of
        // now.
        pact.setReservoir(TwinPactManager.currentReservoir(pact) - cost);
        pact.setLastFillMillis(System.currentTimeMillis());
    }

    // ═══════════════════════════════════════════════════════════════════
    //  TWIN SPIRIT DESCENT: both companions' spirits strike around both spouses
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    public static TechniqueRule twinSpiritDescentRule() {
        // DamagePerBeastLevel counts both beasts' levels together.
        return new TechniqueRule(
                "twin_spirit_descent",
                true,
                false,
                "",
                "",
                "",
                "FOUNDATION_ESTABLISHMENT",
                30.0f,
                30.0f,
                new TechniqueParam[] {
                    new TechniqueParam("ReservoirCost", 40.0f),
                    new TechniqueParam("Radius", 6.0f),
                    new TechniqueParam("BaseDamage", 30.0f),
                    new TechniqueParam("DamagePerRealm", 6.0f),
                    new TechniqueParam("DamagePerBeastLevel", 1.5f)
                })
                .freelyAvailable().pactOnly().requiresGates(GATE_ID);
    }

    /**
     * Strikes around the caster, then around the spouse, adding a bonus per beast level to the
     * damage.
     */
    public static void twinSpiritDescent(@Nonnull TechniqueContext ctx) {
        float cost = ctx.getParam("ReservoirCost", 40.0f);
        // The cost is read from the context, so a retuned ReservoirCost applies to both the check
        // and the spend.
        Pact pact = resolve(ctx.getAccessor(), ctx.getRef(), cost);
        Vector3d pos = ctx.getPosition();
        // A missing position is refused like a failed gate, before any Qi is spent.
        if (pact == null || pos == null) {
            ctx.sendMessage(Text.of("server.cultivation.technique.pact.playerMsg.gateRefused"));
            return;
        }
        spend(pact.own(), cost);
        // The per-level bonus joins before scaling. With base 30, levels 10 and 14 add 1.5 × 24 =
        // 36.
        float damage = ctx.scaled(FlashyTechniques.baseDamage(ctx, 30.0f, 6.0f)
                + ctx.getParam("DamagePerBeastLevel", 1.5f) * (pact.ownBeastLevel() + pact.partnerBeastLevel()));
        float radius = ctx.getParam("Radius", 6.0f);
        // The filter spares the couple and both of their beasts.
        int hits = FlashyTechniques.strike(ctx, pos, radius, damage,
                target -> !isCouple(ctx.getAccessor(), target, ctx.getRef(), pact.partnerRef()));
        Vector3d partnerPos = FlashyTechniques.positionOf(ctx.getAccessor(), pact.partnerRef());
        if (partnerPos != null) {
            // Foes already struck at the caster's side are spared the second descent.
            Vector3d casterAt = new Vector3d(pos);
            // Any target within radius of the caster's position is skipped, even one the first
            // pass missed. Targets with no position are skipped too. The two counts add into hits.
            hits += FlashyTechniques.strike(ctx, partnerPos, radius, damage, target -> {
                Vector3d at = FlashyTechniques.positionOf(ctx.getAccessor(), target);
                return !isCouple(ctx.getAccessor(), target, ctx.getRef(), pact.partnerRef())
                        && at != null && at.distance(casterAt) > radius;
            });
            ctx.spawnParticle(DESCENT_PARTICLE_ID, new Vector3d(partnerPos), 1.5f);
        }
        ctx.spawnParticle(DESCENT_PARTICLE_ID, new Vector3d(pos), 1.5f);
        ctx.sendMessage(Text.of("server.cultivation.technique.twin_spirit_descent.playerMsg." + (hits > 0 ? "hit" : "miss"))
                .param("hits", String.valueOf(hits)));
        // The spouse is only told if their PlayerRef is still valid after the strikes.
        if (pact.partner().isValid()) {
            pact.partner().sendMessage(Text.of("server.cultivation.technique.twin_spirit_descent.playerMsg.partner")
                    .param("player", ctx.getPlayerRef().getUsername()));
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  YIN-YANG REVERSION: both spouses' balances flow back toward each other
    // ═══════════════════════════════════════════════════════════════════

    @Nonnull
    public static TechniqueRule yinYangReversionRule() {
        // Pull is the share (0..1) of the distance to the two balances' mean each one covers.
        return new TechniqueRule(
                "yin_yang_reversion",
                true,
                false,
                "",
                "",
                "",
                "GOLDEN_CORE_FORMATION",
                20.0f,
                120.0f,
                new TechniqueParam[] {
                    new TechniqueParam("ReservoirCost", 60.0f),
                    new TechniqueParam("Pull", 0.75f),
                    new TechniqueParam("BaseHeal", 30.0f),
                    new TechniqueParam("HealPerRealm", 8.0f)
                })
                .freelyAvailable().pactOnly().requiresGates(GATE_ID);
    }

    /**
     * Narrows the Yin gap between the spouses and heals them both by the same amount.
     */
    public static void yinYangReversion(@Nonnull TechniqueContext ctx) {
        float cost = ctx.getParam("ReservoirCost", 60.0f);
        Pact pact = resolve(ctx.getAccessor(), ctx.getRef(), cost);
        if (pact == null) {
            ctx.sendMessage(Text.of("server.cultivation.technique.pact.playerMsg.gateRefused"));
            return;
        }
        // The cost is spent before the Dao components are checked, so the Qi is used even if the
        // balance shift is skipped.
        spend(pact.own(), cost);
        ComponentAccessor<EntityStore> accessor = ctx.getAccessor();
        DaoComponent own = accessor.getComponent(ctx.getRef(), DaoComponent.getComponentType());
        DaoComponent theirs = accessor.getComponent(pact.partnerRef(), DaoComponent.getComponentType());
        // Pull is clamped to 0..1. A value of 0 leaves both balances unchanged and 1 sets both to
        // their mean.
        float pull = Math.max(0f, Math.min(1f, ctx.getParam("Pull", 0.75f)));
        if (own != null && theirs != null) {
            // Moving both values by the same share keeps their sum unchanged. For Yin values of 30
            // and 70 with a Pull of 0.75, the mean is 50, and the values become 45 and 55.
            float mean = (own.getYinPercent() + theirs.getYinPercent()) / 2f;
            own.setYinPercent(own.getYinPercent() + (mean - own.getYinPercent()) * pull);
            theirs.setYinPercent(theirs.getYinPercent() + (mean - theirs.getYinPercent()) * pull);
        }
        // The same scaled heal goes to both spouses. At realm index 2 it is 30 + 8 × 2 = 46 before
        // scaling.
        float heal = ctx.scaled(ctx.getParam("BaseHeal", 30.0f) + ctx.getParam("HealPerRealm", 8.0f) * ctx.getRealmIndex());
        ctx.healSelf(heal);
        ctx.healTarget(pact.partnerRef(), heal);
        Vector3d pos = ctx.getPosition();
        if (pos != null) {
            ctx.spawnParticle(REVERSION_PARTICLE_ID, pos);
        }
        // A missing Dao component is reported as 50 in the message.
        ctx.sendMessage(Text.of("server.cultivation.technique.yin_yang_reversion.playerMsg.activated")
                .param("yin", String.valueOf(own == null ? 50 : Math.round(own.getYinPercent())))
                .param("amount", String.valueOf(Math.round(heal))));
        // The spouse's message reports their own new Yin, and is only sent while their ref is
        // valid.
        if (pact.partner().isValid()) {
            pact.partner().sendMessage(Text.of("server.cultivation.technique.yin_yang_reversion.playerMsg.partner")
                    .param("player", ctx.getPlayerRef().getUsername())
                    .param("yin", String.valueOf(theirs == null ? 50 : Math.round(theirs.getYinPercent()))));
        }
    }
}
