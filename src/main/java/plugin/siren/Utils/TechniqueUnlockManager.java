package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Sect.SectManager;

/**
 * Queries and grants technique knowledge. Learned techniques live in {@link TechniqueComponent};
 * techniques gated behind {@link TechniqueRule#isRequiresUnlock()} must be learned before use.
 *
 * <p>Besides direct grants, a cultivator can pick up an art through the random enlightenment roll
 * or on breakthrough; both draw from the comprehensible pool ({@link #getComprehensible}).</p>
 */
public final class TechniqueUnlockManager {

    /**
     * Static-only utility; never instantiated.
     */
    private TechniqueUnlockManager() {}

    /** True if the cultivator knows {@code technique} — either learned in {@link TechniqueComponent}
     *  or taught by their sect. A technique that does not require unlocking is always known. */
    public static boolean knows(@Nonnull ComponentAccessor<EntityStore> accessor,
                                @Nonnull Ref<EntityStore> ref,
                                @Nonnull Technique technique) {
        // Arts without the unlock rule skip the component and sect lookup entirely.
        if (!TechniqueManager.getRule(technique).isRequiresUnlock()) return true;
        return knowsById(accessor, ref, technique.getId());
    }

    /** {@link #knows(ComponentAccessor, Ref, Technique)} by technique id, without the unlock-rule check. */
    public static boolean knowsById(@Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull String techniqueId) {
        TechniqueComponent tc = accessor.getComponent(ref, TechniqueComponent.getComponentType());
        // A missing TechniqueComponent is not an error here; the sect check still runs.
        if (tc != null && tc.hasLearned(techniqueId)) return true;
        // the sect-taught art counts as known
        PlayerRef pr = accessor.getComponent(ref, PlayerRef.getComponentType());
        // Only an entity with a valid PlayerRef can be taught by a sect, so other entities know an
        // art only through their TechniqueComponent.
        if (pr != null && pr.isValid()) {
            // The sect match ignores case, and a null taught id never matches.
            return techniqueId.equalsIgnoreCase(SectManager.getTaughtTechnique(pr.getUuid()));
        }
        return false;
    }

    /** True if the cultivator meets the art's rule: enabled, race access, realm floor and, for a
     *  dao-specific art, the matching chosen element. */
    public static boolean isEligible(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull Technique technique) {
        TechniqueRule rule = TechniqueManager.getRule(technique);
        if (!rule.isEnabled()) return false;
        // only entities with a CultivationComponent can comprehend arts
        CultivationComponent cult = accessor.getComponent(ref, CultivationComponent.getComponentType());
        // This check comes before the race and realm checks, which read the cultivation realm.
        if (cult == null) return false;
        // race access decides whether the art is denied and which realm it needs
        TechniqueRaceAccess.Access access = TechniqueRaceAccess.evaluate(accessor, ref, rule);
        if (access == TechniqueRaceAccess.Access.DENIED) return false;
        // A null required realm means no realm floor applies for this access level.
        CultivationRealm required = TechniqueRaceAccess.requiredRealm(rule, access);
        // Realms are compared by enum ordinal, so the order of CultivationRealm constants is the
        // realm ladder.
        if (required != null && cult.getRealm().ordinal() < required.ordinal()) return false;
        // a dao-specific art needs the cultivator's chosen element to match
        if (rule.isDaoSpecific()) {
            DaoElement required2 = rule.getRequiredElement();
            DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
            DaoElement chosen = dao == null ? null : dao.getChosenElement();
            // A dao-specific rule with no required element passes. A cultivator with no
            // DaoComponent or no chosen element fails whenever an element is required.
            if (required2 != null && chosen != required2) return false;
        }
        return true;
    }

    /** The comprehension pool: every requires-unlock technique that is not fusion-, pact-, campaign-,
     *  transcendent- or grand-dao-only, not already known, not off-race, and that the cultivator is
     *  eligible for. */
    @Nonnull
    public static List<Technique> getComprehensible(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                    @Nonnull Ref<EntityStore> ref) {
        List<Technique> out = new ArrayList<>();
        for (Technique t : Technique.all()) {
            TechniqueRule rule = TechniqueManager.getRule(t);
            // Arts that need no unlock are always known, so they never enter the pool.
            if (!rule.isRequiresUnlock()) continue;
            if (rule.isFusionOnly() || rule.isPactOnly() || rule.isCampaignOnly()) continue;
            if (rule.isTranscendentOnly() || rule.isGrandDaoOnly()) continue;
            // Known arts are excluded so a roll never picks something the grant would refuse as
            // already learned.
            if (knowsById(accessor, ref, t.getId())) continue;
            // a technique barred from the cultivator's race can never be comprehended by them
            if (TechniqueRaceAccess.evaluate(accessor, ref, rule)
                    == TechniqueRaceAccess.Access.OFF_RACE) continue;
            // isEligible only rejects DENIED, so the OFF_RACE check above is what keeps off-race
            // arts out of the pool.
            if (!isEligible(accessor, ref, t)) continue;
            out.add(t);
        }
        return out;
    }

    /** Pick one technique from the comprehensible pool uniformly at random. Null when empty. */
    @Nullable
    public static Technique pickComprehensible(@Nonnull ComponentAccessor<EntityStore> accessor,
                                               @Nonnull Ref<EntityStore> ref) {
        List<Technique> pool = getComprehensible(accessor, ref);
        // This guard is required because nextInt throws when the bound is zero.
        if (pool.isEmpty()) return null;
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    /**
     * Grants {@code technique} to {@code ref}'s technique component. Returns true only when the grant
     * newly took effect — a pre-event veto, a failed learn, or an already-known art all return false.
     * Sends the optional player message and fires the learn event.
     *
     * <p>Fusion-, pact-, campaign-, transcendent- and grand-dao-only arts are never granted by this
     * method; use {@link #grantSanctioned} for those.</p>
     */
    public static boolean grant(@Nonnull ComponentAccessor<EntityStore> accessor,
                                @Nonnull Ref<EntityStore> ref,
                                @Nullable PlayerRef pr,
                                @Nonnull Technique technique,
                                @Nullable String feedbackKey) {
        // The public grant path always keeps the restricted-source block.
        return grant(accessor, ref, pr, technique, feedbackKey, /* bypassRestrictedSource */ false);
    }

    /**
     * As {@link #grant(ComponentAccessor, Ref, PlayerRef, Technique, String)} but bypasses the
     * fusion/pact/campaign/transcendent/grand-dao-only grant block.
     */
    public static boolean grantSanctioned(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nullable PlayerRef pr,
                                          @Nonnull Technique technique,
                                          @Nullable String feedbackKey) {
        return grant(accessor, ref, pr, technique, feedbackKey, /* bypassRestrictedSource */ true);
    }

    /**
     * @param bypassRestrictedSource when {@code true}, skips the campaign/fusion/pact/transcendent/
     *        grand-dao-only grant block — but not the already-learned check, the pre-learn veto or
     *        the learn itself, which apply as in a normal {@link #grant}.
     */
    private static boolean grant(@Nonnull ComponentAccessor<EntityStore> accessor,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nullable PlayerRef pr,
                                 @Nonnull Technique technique,
                                 @Nullable String feedbackKey,
                                 boolean bypassRestrictedSource) {
        if (!bypassRestrictedSource) {
            TechniqueRule rule = TechniqueManager.getRule(technique);
            // restricted-source arts have no normal grant path
            if (rule.isFusionOnly() || rule.isPactOnly() || rule.isCampaignOnly()
                    || rule.isTranscendentOnly() || rule.isGrandDaoOnly()) return false;
        }
        // The already-learned check happens before the pre-event, so no event fires for an art
        // that is already known.
        TechniqueComponent tc = TechniqueManager.getOrCreate(accessor, ref);
        if (tc.hasLearned(technique.getId())) return false;

        // Pre-event: a subscriber can veto the grant.
        TechniqueEvents.PreTechniqueLearnEvent preEvent = new TechniqueEvents.PreTechniqueLearnEvent(
                ref, pr, technique.getId());
        // The veto runs before learn(), so a vetoed grant leaves the component's learned set
        // untouched.
        if (!TechniqueEvents.firePreTechniqueLearn(preEvent)) return false;

        // The message and the learn event only follow a learn that reports success.
        if (!tc.learn(technique.getId())) return false;
        // The feedback message needs both a key and a valid player. The learn event fires either
        // way.
        if (feedbackKey != null && pr != null && pr.isValid()) {
            pr.sendMessage(Text.of(feedbackKey)
                .param("technique", technique.toNameMessage()));
        }
        // notify listeners that the technique was learned
        TechniqueEvents.fireTechniqueLearn(new TechniqueEvents.TechniqueLearnEvent(ref, pr, technique.getId()));
        return true;
    }

    /** Revoke a learned technique. Returns true if it was removed. */
    public static boolean revoke(@Nonnull ComponentAccessor<EntityStore> accessor,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nonnull Technique technique) {
        TechniqueComponent tc = accessor.getComponent(ref, TechniqueComponent.getComponentType());
        // With no TechniqueComponent there is nothing to forget, so this returns false. No event
        // is fired on revoke.
        return tc != null && tc.forget(technique.getId());
    }

    /** Whether the enlightenment roll is switched on at all. */
    public static boolean isEnlightenmentEnabled() {
        return Cultivation.getTechniqueConfig().get().isEnlightenmentEnabled();
    }

    /**
     * Roll a single enlightenment trial. {@code dt} is the elapsed time slice in seconds;
     * {@code veinRatio01} is the qi-vein richness, clamped to 0..1.
     *
     * <p>Success picks uniformly from {@link #getComprehensible}, grants via {@link #grant}, and
     * returns the chosen technique only when the grant actually took effect (null otherwise — no
     * pool, event blocked, or already known).
     */
    @Nullable
    public static Technique rollEnlightenment(@Nonnull ComponentAccessor<EntityStore> accessor,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nullable PlayerRef pr,
                                              float dt,
                                              float veinRatio01) {
        if (!isEnlightenmentEnabled()) return null;
        // A zero or negative time slice can never trigger enlightenment.
        if (dt <= 0.0f) return null;

        TechniqueConfig cfg = Cultivation.getTechniqueConfig().get();
        float rate = cfg.getEnlightenmentChancePerSecond();
        if (rate <= 0.0f) return null;
        // Vein richness is clamped to 0..1 before scaling. For example, a bonus multiplier of 2
        // and a ratio of 0.5 give mult = 2.0.
        float mult = 1.0f + cfg.getEnlightenmentVeinBonusMultiplier()
                * Math.max(0.0f, Math.min(1.0f, veinRatio01));

        // The chance is linear in dt and is not capped. For example, rate 0.001, dt 0.5 and mult 2
        // give 0.001. A chance of 1 or more always succeeds because nextFloat is below 1.
        float chance = rate * dt * mult;
        // reclusion scales the chance when enabled
        if (ReclusiveManager.isEnabled()) {
            chance *= ReclusiveManager.getTechniqueEnlightenmentChanceMultiplier();
        }
        // celestial alignment scales the chance
        chance *= CelestialManager.enlightenmentChanceMultiplier();
        // The pool is only built after a successful roll, so most ticks never scan every
        // technique.
        if (ThreadLocalRandom.current().nextFloat() >= chance) return null;

        Technique pick = pickComprehensible(accessor, ref);
        if (pick == null) return null;
        // The normal grant path is used, so restricted-source arts and vetoes still apply.
        return grant(accessor, ref, pr, pick, "server.cultivation.technique.playerMsg.enlightened")
                ? pick : null;
    }

    /**
     * Grant a random eligible-but-unknown technique on breakthrough, if the config enables it.
     * Returns the chosen technique only when the grant actually took effect, else null (gate off,
     * no pool, or event blocked).
     */
    @Nullable
    public static Technique grantBreakthroughArt(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                 @Nonnull Ref<EntityStore> ref,
                                                 @Nullable PlayerRef pr) {
        if (!Cultivation.getTechniqueConfig().get().isBreakthroughGrantsArt()) return null;
        // This uses the same pool as enlightenment, so breakthrough can only grant arts the
        // cultivator is already eligible for.
        Technique pick = pickComprehensible(accessor, ref);
        if (pick == null) return null;
        return grant(accessor, ref, pr, pick, "server.cultivation.technique.playerMsg.breakthroughArt")
                ? pick : null;
    }
}
