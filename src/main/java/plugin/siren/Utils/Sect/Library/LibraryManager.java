package plugin.siren.Utils.Sect.Library;

import com.hypixel.hytale.server.core.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Text;

/**
 * The sect library: conversion of real elapsed time into research progress, compiled-technique tracking, funding and
 * redemption. Library state is persisted through {@code SectManager.writeLibraryState}.
 *
 * <p>
 * Every mutation of library state (choose, fund, redeem) leads with {@link #settleInto(Sect)}, so elapsed conversion
 * is derived from real time on demand and no scheduled tick is needed.
 *
 * <p>
 * Research cost is inversely scaled by manual weight: a heavier manual is cheaper to research. Weight is read through
 * {@code ManualRegistry.byTechniqueId(..).weight()}.
 */
public final class LibraryManager {

    private static final String SCRIPTURE_HALL_TYPE_ID = "scripture_hall";
    private static final float MILLIS_PER_HOUR = 3_600_000f;

    /** Outcome of a {@code choose}/{@code fund}/{@code redeem} action. */
    public enum Result {
        SUCCESS,
        DISABLED,
        NOT_IN_SECT,
        RANK_TOO_LOW,
        MAX_COMPILED,
        NOT_ELIGIBLE,
        ALREADY_SUBJECT,
        BLOCKED,
        INSUFFICIENT_CONTRIBUTION,
        NOT_YET_COMPILED,
        ALREADY_REDEEMED,
        GRANT_FAILED
    }

    /**
     * Static-only holder. All public mutators lock the class, so settles from choose, fund and
     * redeem re-enter the same lock.
     */
    private LibraryManager() {
    }

    /**
     * Whether the sect library is available: sects must be enabled ({@code SectManager.isEnabled()}) and
     * {@code SectConfig.sectLibraryEnabled} must be set.
     */
    public static boolean isEnabled() {
        if (!plugin.siren.Utils.Sect.SectManager.isEnabled()) {
            return false;
        }
        plugin.siren.Utils.Config.SectConfig cfg = plugin.siren.Cultivation.getSectConfig().get();
        return cfg.isSectLibraryEnabled();
    }

    // ==================== Settle ====================

    /**
     * Convert elapsed real time into research progress, then try to compile the subject. No-op when the library is
     * disabled. With no active subject the tick still advances so idle time isn't banked. Elapsed time is capped at
     * {@code sectLibraryMaxOfflineHours}. Funding is spent only as progress is granted, and progress is clamped to what
     * current funding can cover.
     *
     * <p>
     * Conversion happens only when {@link #isConversionActive} allows it; otherwise progress and funding are left
     * as-is and only the tick advances, so the stalled time is skipped.
     */
    public static synchronized void settleInto(@Nonnull Sect sect) {
        if (!isEnabled()) {
            return;
        }

        long now = System.currentTimeMillis();
        long tick = sect.getLibraryTickMillis();
        // A non-positive tick means the clock was never anchored. The first settle only records
        // now.
        if (tick <= 0L) {
            // Fresh start: anchor the clock, no conversion.
            sect.setLibraryTickMillis(now);
            plugin.siren.Utils.Sect.SectManager.writeLibraryState(sect);
            return;
        }
        long elapsed = now - tick;
        // A clock that has not moved forward, or has moved backwards, returns without advancing or
        // persisting the tick, so that span is converted later.
        if (elapsed <= 0L) {
            return;
        }
        if (!sect.hasLibrarySubject()) {
            // Nothing being researched: don't bank the idle time against a future subject.
            sect.setLibraryTickMillis(now);
            plugin.siren.Utils.Sect.SectManager.writeLibraryState(sect);
            return;
        }

        plugin.siren.Utils.Config.SectConfig cfg = plugin.siren.Cultivation.getSectConfig().get();

        if (isConversionActive(sect, cfg)) {
            // Hours are capped so a long offline gap converts at most sectLibraryMaxOfflineHours.
            // For example, 7,200,000 ms elapsed is 2 hours; with 10 per hour plus a bonus of 1 for
            // each of 5 members, the rate is 15 and raw progress is 30.
            float hours = Math.min(elapsed / MILLIS_PER_HOUR, cfg.getSectLibraryMaxOfflineHours());
            float rate = cfg.getSectLibraryProgressPerHour()
                    + cfg.getSectLibraryProgressPerMemberBonus() * sect.getMemberUuids().size();
            float rawProgress = hours * rate;

            // Clamp progress to what current funding can cover.
            float fundingPerProgress = cfg.getSectLibraryFundingPerProgress();
            // A non-positive fundingPerProgress means funding never limits progress. Otherwise,
            // funding 45 at 3 per point allows at most 15 points.
            float maxByFunding = fundingPerProgress <= 0f
                    ? rawProgress
                    : sect.getLibraryFunding() / fundingPerProgress;
            // The lower bound keeps progress from going negative when funding or the configured
            // rates are negative.
            float progress = Math.max(0f, Math.min(rawProgress, maxByFunding));

            if (progress > 0f) {
                // Cost is rounded up and never exceeds current funding. For example, 2.5 progress
                // at 3 per point is 7.5, so 8 is spent.
                int fundingSpent = fundingPerProgress <= 0f
                        ? 0
                        : Math.min(sect.getLibraryFunding(), (int) Math.ceil(progress * fundingPerProgress));
                sect.setLibraryFunding(sect.getLibraryFunding() - fundingSpent);
                sect.setLibraryProgress(sect.getLibraryProgress() + progress);
            }
        }
        // else: stalled (dormant / no hall / config-gated) — leave progress+funding untouched.

        // Tick advances on every settle, so stalled time is skipped rather than converted later.
        sect.setLibraryTickMillis(now);
        plugin.siren.Utils.Sect.SectManager.writeLibraryState(sect);

        // Compilation is checked only here, so a subject that crosses its cost compiles at the
        // next settle, not at the moment it crosses.
        tryCompile(sect, cfg);
    }

    /**
     * Whether real elapsed time should convert into library progress: a home hall must exist; the hall technique must
     * not be dormant ({@code WarManager.isHallTechniqueDormant}); and a scripture hall is required only when
     * {@code sectLibraryRequiresScriptureHall}.
     */
    private static boolean isConversionActive(@Nonnull Sect sect, @Nonnull plugin.siren.Utils.Config.SectConfig cfg) {
        if (!sect.hasHall()) {
            return false;
        }
        if (plugin.siren.Utils.War.WarManager.isHallTechniqueDormant(sect.getName())) {
            return false;
        }
        if (cfg.isSectLibraryRequiresScriptureHall() && !hasScriptureHall(sect)) {
            return false;
        }
        return true;
    }

    private static boolean hasScriptureHall(@Nonnull Sect sect) {
        for (plugin.siren.Utils.Sect.SectBuilding b : sect.getBuildings()) {
            // The building type id is matched without regard to case.
            if (SCRIPTURE_HALL_TYPE_ID.equalsIgnoreCase(b.getTypeId())) {
                return true;
            }
        }
        return false;
    }

    /** Total progress required to compile {@code techniqueId}: base ÷ weight-floored(manual weight). */
    private static float researchCost(@Nonnull String techniqueId, @Nonnull plugin.siren.Utils.Config.SectConfig cfg) {
        plugin.siren.Utils.Manual.ManualRegistry.Manual manual =
                plugin.siren.Utils.Manual.ManualRegistry.byTechniqueId(techniqueId);
        float weight = manual == null ? 0f : manual.weight();
        // The floor keeps the divisor at least sectLibraryCostWeightFloor. A missing manual counts
        // as weight 0. For example, base 100 with weight 4 and floor 1 costs 25, and a missing
        // manual costs 100.
        float denom = Math.max(weight, cfg.getSectLibraryCostWeightFloor());
        return cfg.getSectLibraryCostBase() / denom;
    }

    /** If progress has cleared the current subject's cost, compile it, persist, and broadcast. Funding is not refunded. */
    private static void tryCompile(@Nonnull Sect sect, @Nonnull plugin.siren.Utils.Config.SectConfig cfg) {
        if (!sect.hasLibrarySubject()) {
            return;
        }
        String techniqueId = sect.getLibrarySubject();
        // Cost is recomputed on every check, so changes to weight or config apply to research
        // already in progress.
        if (sect.getLibraryProgress() < researchCost(techniqueId, cfg)) {
            return;
        }

        plugin.siren.API.SectEvents.PreSectLibraryCompileEvent pre =
                new plugin.siren.API.SectEvents.PreSectLibraryCompileEvent(sect, techniqueId);
        // A cancelled compile leaves subject, progress and funding as they are, and the check
        // repeats on every later settle.
        if (!plugin.siren.API.SectEvents.firePreSectLibraryCompile(pre)) {
            return;
        }

        sect.addLibraryCompiled(techniqueId);
        sect.setLibrarySubject("");
        sect.setLibraryProgress(0f);
        // Leftover funding is cleared with the compile, not carried over to the next subject.
        sect.setLibraryFunding(0);
        // State is written before the event and the broadcast, so listeners see the technique
        // already compiled.
        plugin.siren.Utils.Sect.SectManager.writeLibraryState(sect);

        plugin.siren.API.SectEvents.fireSectLibraryCompile(
                new plugin.siren.API.SectEvents.SectLibraryCompileEvent(sect, techniqueId));

        plugin.siren.ECS.Technique.Technique technique =
                plugin.siren.ECS.Technique.Technique.fromId(techniqueId);
        // Falls back to the raw id when the technique isn't known.
        Message techName = technique != null ? technique.toNameMessage() : Message.raw(techniqueId);
        Message msg = Text.of("server.cultivation.sect.library.broadcast.compiled").param("technique", techName);
        plugin.siren.Utils.Sect.SectManager.broadcast(sect, msg);
    }

    // ==================== Pool ====================

    /**
     * Techniques the sect may compile. A technique is excluded if it is not {@code requiresUnlock}, is restricted
     * (fusion / pact / campaign / transcendent / grand-dao only), has no manual, is the sect's inscribed technique, is
     * behind the sect-level gate for its unlock realm, or is already compiled. The pool is empty when the sect has hit
     * {@code sectLibraryMaxTotal}.
     */
    @Nonnull
    public static List<plugin.siren.ECS.Technique.Technique> getEligiblePool(@Nonnull Sect sect) {
        List<plugin.siren.ECS.Technique.Technique> pool = new ArrayList<>();
        if (!isEnabled()) {
            return pool;
        }
        plugin.siren.Utils.Config.SectConfig cfg = plugin.siren.Cultivation.getSectConfig().get();
        // Once the cap is reached, nothing is eligible. Choose also depends on this through
        // isInPool.
        if (sect.getLibraryCompiled().size() >= cfg.getSectLibraryMaxTotal()) {
            return pool;
        }

        for (plugin.siren.ECS.Technique.Technique technique : plugin.siren.ECS.Technique.Technique.all()) {
            plugin.siren.Utils.Config.TechniqueRule rule = plugin.siren.Utils.TechniqueManager.getRule(technique);
            if (!rule.isRequiresUnlock()) {
                continue;
            }
            if (rule.isFusionOnly() || rule.isPactOnly() || rule.isCampaignOnly()
                    || rule.isTranscendentOnly() || rule.isGrandDaoOnly()) {
                continue;
            }
            if (plugin.siren.Utils.Manual.ManualRegistry.byTechniqueId(technique.getId()) == null) {
                continue;
            }
            if (technique.getId().equalsIgnoreCase(sect.getInscribedTechnique())) {
                continue;
            }
            plugin.siren.ECS.Realms.CultivationRealm unlock =
                    plugin.siren.ECS.Realms.CultivationRealm.fromName(rule.getUnlockRealm());
            // The required sect level grows with the realm's ordinal. For example, ordinal 3 with
            // 2 levels per realm needs sect level 6. An unknown realm name has no gate.
            int requiredSectLevel = unlock == null
                    ? 0
                    : unlock.ordinal() * cfg.getSectLibrarySectLevelPerRealm();
            if (sect.getLevel() < requiredSectLevel) {
                continue;
            }
            if (sect.hasCompiled(technique.getId())) {
                continue;
            }
            pool.add(technique);
        }
        return pool;
    }

    // ==================== Choose ====================

    /**
     * Choose (or switch) the research subject. Leads with {@link #settleInto(Sect)}. Changing subject fires the
     * cancellable {@code PreSectLibraryResearchStart} and, when a subject was already set, charges an abandon forfeit
     * ({@code sectLibraryAbandonForfeitPercent}); re-choosing the active subject returns {@code ALREADY_SUBJECT}.
     */
    @Nonnull
    public static synchronized Result chooseSubject(@Nonnull Sect sect,
                                                    @Nonnull UUID actor,
                                                    @Nonnull String techniqueId) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        if (!sect.isMember(actor)) {
            return Result.NOT_IN_SECT;
        }
        plugin.siren.Utils.Config.SectConfig cfg = plugin.siren.Cultivation.getSectConfig().get();
        // Ranks are compared by ordinal, and the actor's ordinal must be at least the configured
        // one. Admin bypass skips the rank check.
        if (!plugin.siren.Utils.AdminBypass.isActive(actor)
                && sect.rankOf(actor).ordinal() < cfg.getSectLibraryMinRankChoose().ordinal()) {
            return Result.RANK_TOO_LOW;
        }
        // The cap is checked before the settle, so a compile during that settle that reaches the
        // cap is caught by the pool check instead.
        if (sect.getLibraryCompiled().size() >= cfg.getSectLibraryMaxTotal()) {
            return Result.MAX_COMPILED;
        }

        // Clean boundary before the subject/progress read inside the eligibility + abandon logic below.
        settleInto(sect);

        plugin.siren.ECS.Technique.Technique technique =
                plugin.siren.ECS.Technique.Technique.fromId(techniqueId);
        // Eligibility rebuilds the full pool and matches ids without regard to case.
        boolean inPool = technique != null && isInPool(sect, technique.getId());
        if (!inPool) {
            return Result.NOT_ELIGIBLE;
        }
        if (sect.getLibrarySubject().equalsIgnoreCase(technique.getId())) {
            return Result.ALREADY_SUBJECT;
        }

        // This is empty when there was no subject. The event receives it as-is.
        String oldTechnique = sect.getLibrarySubject();
        plugin.siren.API.SectEvents.PreSectLibraryResearchStartEvent pre =
                new plugin.siren.API.SectEvents.PreSectLibraryResearchStartEvent(
                        actor, sect, oldTechnique, technique.getId());
        if (!plugin.siren.API.SectEvents.firePreSectLibraryResearchStart(pre)) {
            return Result.BLOCKED;
        }

        // Charge the abandon penalty only when re-aiming an in-progress subject.
        if (sect.hasLibrarySubject()) {
            // The forfeit is a percent of the current progress. For example, 40 progress at 25
            // percent leaves 30. Funding is not touched.
            float forfeit = cfg.getSectLibraryAbandonForfeitPercent();
            float remainder = sect.getLibraryProgress() * (1f - forfeit / 100f);
            sect.setLibraryProgress(remainder);
        }
        // The stored subject is the id held by the event after listeners ran.
        sect.setLibrarySubject(pre.newTechniqueId());
        plugin.siren.Utils.Sect.SectManager.writeLibraryState(sect);

        plugin.siren.API.SectEvents.fireSectLibraryResearchStart(
                new plugin.siren.API.SectEvents.SectLibraryResearchStartEvent(actor, sect, sect.getLibrarySubject()));
        return Result.SUCCESS;
    }

    private static boolean isInPool(@Nonnull Sect sect, @Nonnull String techniqueId) {
        for (plugin.siren.ECS.Technique.Technique t : getEligiblePool(sect)) {
            if (t.getId().equalsIgnoreCase(techniqueId)) {
                return true;
            }
        }
        return false;
    }

    // ==================== Fund ====================

    /**
     * Donate contribution into library funding. {@link #settleInto(Sect)} leads (flushing elapsed time against existing
     * funding first), then the member's contribution is spent and added to funding. The member's patron total is
     * recorded, and crossing {@code sectLibraryPatronTitleThreshold} triggers a GrandDao grant check. A non-positive
     * amount succeeds without effect.
     */
    @Nonnull
    public static synchronized Result fund(@Nonnull Sect sect, @Nonnull UUID member, int amount) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        if (!sect.isMember(member)) {
            return Result.NOT_IN_SECT;
        }
        plugin.siren.Utils.Config.SectConfig cfg = plugin.siren.Cultivation.getSectConfig().get();
        if (!plugin.siren.Utils.AdminBypass.isActive(member)
                && sect.rankOf(member).ordinal() < cfg.getSectLibraryMinRankFund().ordinal()) {
            return Result.RANK_TOO_LOW;
        }
        // Returns before settling, so a zero or negative amount changes no state.
        if (amount <= 0) {
            return Result.SUCCESS;
        }

        // Fund is a settle boundary: elapsed time converts against pre-donation funding first.
        settleInto(sect);

        // If contribution is short, the settle above has already been persisted, and funding and
        // the patron total stay unchanged.
        if (!sect.spendContribution(member, amount)) {
            return Result.INSUFFICIENT_CONTRIBUTION;
        }
        sect.setLibraryFunding(sect.getLibraryFunding() + amount);

        // Record the donation, then compare the cumulative patron total against the threshold to detect the crossing.
        int threshold = cfg.getSectLibraryPatronTitleThreshold();
        // The total is read before the add so the grant check fires only on the donation that
        // crosses the threshold, not on later ones.
        int before = sect.getLibraryPatronTotal(member);
        sect.addLibraryPatronTotal(member, amount);
        // Persisted before the grant check, so the stored patron total already includes this
        // donation.
        plugin.siren.Utils.Sect.SectManager.writeLibraryState(sect);
        if (before < threshold && sect.getLibraryPatronTotal(member) >= threshold) {
            plugin.siren.Utils.GrandDao.GrandDaoManager.maybeGrantAndAnnounceForUuid(member);
        }

        return Result.SUCCESS;
    }

    // ==================== Redeem ====================

    /**
     * Redeem the first compiled technique {@code member} hasn't redeemed yet, granting its manual via
     * {@link plugin.siren.Utils.Manual.ManualManager#award}. {@link #settleInto(Sect)} leads so a just-compiled item is
     * immediately available; the cancellable {@code PreSectLibraryRedeem} runs before the grant and may swap
     * {@code manualItemId}. The technique is marked redeemed only after a successful award.
     */
    @Nonnull
    public static synchronized Result redeem(@Nonnull Sect sect,
                                             @Nonnull UUID member,
                                             @Nonnull com.hypixel.hytale.component.ComponentAccessor<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> accessor,
                                             @Nonnull com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        if (!sect.isMember(member)) {
            return Result.NOT_IN_SECT;
        }
        plugin.siren.Utils.Config.SectConfig cfg = plugin.siren.Cultivation.getSectConfig().get();
        if (!plugin.siren.Utils.AdminBypass.isActive(member)
                && sect.rankOf(member).ordinal() < cfg.getSectLibraryMinRankRedeem().ordinal()) {
            return Result.RANK_TOO_LOW;
        }

        // Redeem is a settle boundary so a just-compiled technique is immediately redeemable.
        settleInto(sect);

        // Pick the first compiled technique this member hasn't redeemed yet.
        String techniqueId = null;
        // Each call redeems at most one technique, taken in the order of the compiled list.
        for (String compiled : sect.getLibraryCompiled()) {
            if (!sect.hasRedeemed(member, compiled)) {
                techniqueId = compiled;
                break;
            }
        }
        if (techniqueId == null) {
            // No unredeemed entry means either nothing is compiled yet or the member has redeemed
            // everything.
            return sect.getLibraryCompiled().isEmpty() ? Result.NOT_YET_COMPILED : Result.ALREADY_REDEEMED;
        }

        plugin.siren.Utils.Manual.ManualRegistry.Manual manual =
                plugin.siren.Utils.Manual.ManualRegistry.byTechniqueId(techniqueId);
        // Without a manual the technique is not marked redeemed, so it stays first in line for
        // this member.
        if (manual == null) {
            return Result.GRANT_FAILED;
        }

        plugin.siren.API.SectEvents.PreSectLibraryRedeemEvent pre =
                new plugin.siren.API.SectEvents.PreSectLibraryRedeemEvent(
                        member, sect, techniqueId, manual.itemId());
        // A cancelled redeem marks nothing, so the same technique is offered again next time.
        if (!plugin.siren.API.SectEvents.firePreSectLibraryRedeem(pre)) {
            return Result.BLOCKED;
        }

        // Grant first; only mark redeemed on success, so a failed award can be retried.
        if (!plugin.siren.Utils.Manual.ManualManager.award(accessor, ref, pre.manualItemId())) {
            return Result.GRANT_FAILED;
        }
        // Marking happens only after a successful award, keeping one redemption per member and
        // technique.
        sect.markRedeemed(member, techniqueId);
        plugin.siren.Utils.Sect.SectManager.writeLibraryState(sect);

        plugin.siren.API.SectEvents.fireSectLibraryRedeem(
                new plugin.siren.API.SectEvents.SectLibraryRedeemEvent(
                        member, sect, techniqueId, pre.manualItemId()));
        return Result.SUCCESS;
    }
}
