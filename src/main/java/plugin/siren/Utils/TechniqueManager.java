/*
 * Decides whether an entity may fire a technique, and if it may, charges the entity and runs the
 * technique's effect. activate first checks for a charge in progress and releases it. Otherwise it
 * runs canActivate's ordered checks and tells the player about any failure. It then fires a
 * pre-event whose Qi cost and cooldown are the values actually applied, spends the Qi, records the
 * cooldown on the entity's TechniqueComponent, and runs the effect, the mastery update and the
 * perform event. Every rule lookup goes through the static override map that loadFromConfig fills,
 * so overrides apply only once it has run.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.ECS.Technique.TechniqueContext;
import plugin.siren.ECS.Technique.TechniqueGate;
import plugin.siren.Utils.Config.TechniqueRule;

/**
 * Validates, pays for and dispatches technique activations. Each
 * {@link Technique} carries a default rule; rules loaded from the config
 * override it by technique id. Validation outcomes are reported as
 * {@link ActivateResult}.
 *
 * @see TechniqueRule
 * @see Technique
 */
public final class TechniqueManager {

    /**
     * SUCCESS is the only value that lets the technique fire, and sendFailureMessage turns each
     * other value into its own player message. UNKNOWN also covers a disabled rule, a disabled
     * fist system and a listener veto.
     */
    public enum ActivateResult {
        SUCCESS,
        TECHNIQUES_DISABLED,
        UNKNOWN,
        NO_CULTIVATION,
        NOT_LEARNED,
        REALM_TOO_LOW,
        WRONG_DAO,
        WRONG_RACE,
        OFF_RACE_REALM_TOO_LOW,
        NEEDS_FREE_HAND,
        GATE_REFUSED,
        NOT_ENOUGH_QI,
        ON_COOLDOWN
    }

    /**
     * Override rules keyed by technique id, kept in config order. An override replaces the
     * technique's default rule as a whole object, and its fields are not merged with the default.
     */
    private static final Map<String, TechniqueRule> CONFIG_RULES = new LinkedHashMap<>();

    /**
     * Holds keys of the form techniqueId|gateId. Because add reports whether the key was new, the
     * set is both the test and the record, so each missing gate warns once per technique.
     */
    private static final Set<String> WARNED_MISSING_GATES = ConcurrentHashMap.newKeySet();

    private TechniqueManager() {
    }

    /**
     * Replaces the configured rule overrides. Rules without an id are skipped.
     */
    public static void loadFromConfig(@Nullable TechniqueRule[] configured) {
        // Clearing first means a null or empty array removes every override, and all techniques
        // fall back to their own default rules.
        CONFIG_RULES.clear();
        if (configured == null) {
            return;
        }
        for (TechniqueRule rule : configured) {
            if (rule == null || rule.getId() == null || rule.getId().isBlank()) {
                continue;
            }
            // Two rules with the same id leave only the later one, because put overwrites the
            // earlier entry.
            CONFIG_RULES.put(rule.getId(), rule);
        }
    }

    /**
     * Whether techniques are enabled in the technique config.
     */
    public static boolean isSystemEnabled() {
        // Read from the config holder on every call instead of being cached, so the result follows
        // whatever the holder returns at that moment.
        return Cultivation.getTechniqueConfig().get().isTechniquesEnabled();
    }

    /**
     * Whether technique hotkeys are enabled in the technique config.
     */
    public static boolean isHotkeysEnabled() {
        return Cultivation.getTechniqueConfig().get().isTechniqueHotkeysEnabled();
    }

    /**
     * Whether QER hotkeys are enabled in the technique config.
     */
    public static boolean isSimpleKeyHotkeysEnabled() {
        return Cultivation.getTechniqueConfig().get().isTechniqueHotkeysQEREnabled();
    }

    /**
     * The effective rule for a technique: operator override first, then the
     * technique's own default. Never null.
     */
    @Nonnull
    public static TechniqueRule getRule(@Nonnull Technique technique) {
        TechniqueRule override = CONFIG_RULES.get(technique.getId());
        return override != null ? override : technique.getDefaultRule();
    }

    /**
     * The first registered gate refusing this technique for this entity, or
     * null when none refuses. Unknown gate ids warn once and are treated as
     * passing.
     */
    @Nullable
    public static TechniqueGate firstRefusingGate(@Nonnull ComponentAccessor<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> entity,
                                                  @Nonnull Technique technique) {
        // Gates run in the order the rule lists them, and the loop stops at the first refusal, so
        // later gates are never tested. sendFailureMessage calls this method again to pick the
        // message key.
        for (String id : getRule(technique).getRequiredGates()) {
            TechniqueGate gate = TechniqueGate.get(id);
            if (gate == null) {
                // For example, a technique listing gate id "g" twice, or checked many times, logs
                // the warning only on the first miss for that pair.
                if (WARNED_MISSING_GATES.add(technique.getId() + "|" + id)) {
                    Cultivation.LOGGER.atWarning().log(
                            "Technique '%s' declares Requires-Gates id '%s', but nothing is registered " +
                                    "under that id - ignoring.", technique.getId(), id);
                }
                // An unregistered gate counts as passing rather than blocking the technique.
                continue;
            }
            if (!gate.test(store, entity, technique)) {
                return gate;
            }
        }
        return null;
    }

    /**
     * Whether the entity has learned {@code techniqueId}
     * (see {@link TechniqueUnlockManager}).
     */
    public static boolean knowsTechnique(@Nonnull ComponentAccessor<EntityStore> store,
                                         @Nonnull Ref<EntityStore> entity,
                                         @Nonnull String techniqueId) {
        return TechniqueUnlockManager.knowsById(store, entity, techniqueId);
    }

    /**
     * Evaluates every requirement for activating {@code technique} without
     * firing it, in a fixed order: switch -> rule -> cultivation -> admin bypass ->
     * known -> race/realm -> dao -> free hand -> gates -> Qi -> cooldown.
     */
    public static ActivateResult canActivate(@Nonnull ComponentAccessor<EntityStore> store,
                                             @Nonnull Ref<EntityStore> entity,
                                             @Nonnull Technique technique) {
        // The global switch comes first, so while techniques are off every technique reports
        // TECHNIQUES_DISABLED, whatever its rule says.
        if (!isSystemEnabled()) {
            return ActivateResult.TECHNIQUES_DISABLED;
        }
        TechniqueRule rule = getRule(technique);
        // A rule disabled in config reports UNKNOWN, so the player sees the same message as for an
        // unrecognised technique.
        if (!rule.isEnabled()) {
            return ActivateResult.UNKNOWN;
        }
        CultivationComponent cultivation = store.getComponent(entity, CultivationComponent.getComponentType());
        // This check runs before the admin bypass, so an entity without a CultivationComponent can
        // never activate anything, bypass or not.
        if (cultivation == null) {
            return ActivateResult.NO_CULTIVATION;
        }
        // The bypass returns before the unlock, race, realm, Dao, free-hand, gate, Qi and cooldown
        // checks, so none of them applies.
        if (AdminBypass.isActive(store, entity)) {
            return ActivateResult.SUCCESS;
        }
        // Open rules (Requires-Unlock false) are usable without learning them.
        if (rule.isRequiresUnlock() && !knowsTechnique(store, entity, technique.getId())) {
            return ActivateResult.NOT_LEARNED;
        }
        // Off-race users may still be admitted, against a different required realm.
        TechniqueRaceAccess.Access access = TechniqueRaceAccess.evaluate(store, entity, rule);
        if (access == TechniqueRaceAccess.Access.DENIED) {
            return ActivateResult.WRONG_RACE;
        }
        CultivationRealm required = TechniqueRaceAccess.requiredRealm(rule, access);
        // Realms are compared by enum ordinal, so declaration order in CultivationRealm defines
        // progression: an entity in the third declared realm meets a requirement for the second. A
        // null requirement means no realm limit.
        if (required != null && cultivation.getRealm().ordinal() < required.ordinal()) {
            return access == TechniqueRaceAccess.Access.OFF_RACE
                    ? ActivateResult.OFF_RACE_REALM_TOO_LOW : ActivateResult.REALM_TOO_LOW;
        }
        // Some modifiers lift the Dao element lock entirely.
        if (rule.isDaoSpecific() && !CultivationModifiers.ignoresDaoElementLock(store, entity)) {
            DaoElement requiredElement = rule.getRequiredElement();
            DaoComponent dao = store.getComponent(entity, DaoComponent.getComponentType());
            DaoElement chosen = dao == null ? null : dao.getChosenElement();
            // A Dao-specific rule with no required element passes. An entity without a
            // DaoComponent counts as having chosen nothing, so it fails whenever an element is
            // required.
            if (requiredElement != null && chosen != requiredElement) {
                return ActivateResult.WRONG_DAO;
            }
        }
        // Unarmed techniques need the fist system and a free hand.
        if (rule.isRequiresUnarmed()) {
            // With the fist system off, the result is UNKNOWN rather than NEEDS_FREE_HAND.
            if (!FistManager.isEnabled()) {
                return ActivateResult.UNKNOWN;
            }
            if (!FistManager.isUnarmed(store, entity)) {
                return ActivateResult.NEEDS_FREE_HAND;
            }
        }
        // Every required gate must pass.
        if (firstRefusingGate(store, entity, technique) != null) {
            return ActivateResult.GATE_REFUSED;
        }
        // The cost is the mastery-adjusted one, and having exactly the cost is enough: 20 Qi
        // against a cost of 20 passes.
        if (cultivation.getQi() < TechniqueMasteryManager.getEffectiveQiCost(store, entity, technique, rule)) {
            return ActivateResult.NOT_ENOUGH_QI;
        }
        TechniqueComponent trigger = store.getComponent(entity, TechniqueComponent.getComponentType());
        // An entity without a TechniqueComponent has never recorded a use, so it cannot be on
        // cooldown.
        if (trigger != null
                && getRemainingCooldownSeconds(trigger, rule, store, entity, technique) > 0L) {
            return ActivateResult.ON_COOLDOWN;
        }
        return ActivateResult.SUCCESS;
    }

    /**
     * Full activation: releases a technique that is already charging;
     * otherwise validates, spends the Qi cost, starts the cooldown and hands
     * off to the technique's effect.
     */
    public static ActivateResult activate(@Nonnull ComponentAccessor<EntityStore> store,
                                          @Nonnull Ref<EntityStore> entity,
                                          @Nonnull PlayerRef playerRef,
                                          @Nonnull Technique technique) {
        // This runs before canActivate, so a second press releases a charging technique even if
        // the checks would now fail, for example after Qi has run out.
        TechniqueChargeComponent charging = store.getComponent(entity, TechniqueChargeComponent.getComponentType());
        if (charging != null && charging.isCharging(technique.getId())) {
            TechniqueChargeManager.release(store, entity, playerRef);
            return ActivateResult.SUCCESS;
        }
        ActivateResult result = canActivate(store, entity, technique);
        // The rule is fetched whatever the result, because both the failure message and the cost
        // path need it.
        TechniqueRule rule = getRule(technique);
        if (result != ActivateResult.SUCCESS) {
            // Messages go only to a still-valid player, but the failure result is returned either
            // way.
            if (playerRef.isValid()) {
                sendFailureMessage(playerRef, result, technique, rule, store, entity);
            }
            return result;
        }
        // Listeners see the effective cost and cooldown before anything is spent.
        TechniqueEvents.PreTechniquePerformEvent pre =
                new TechniqueEvents.PreTechniquePerformEvent(entity, playerRef, technique,
                        TechniqueMasteryManager.getEffectiveQiCost(store, entity, technique, rule),
                        TechniqueMasteryManager.getEffectiveCooldownSeconds(store, entity, technique, rule));
        if (!TechniqueEvents.firePreTechniquePerform(pre)) {
            // A veto returns before any Qi is spent or any cooldown is recorded, and no failure
            // message is sent.
            return ActivateResult.UNKNOWN;  // vetoed by a listener
        }
        boolean bypassed = AdminBypass.isActive(playerRef);
        // A listener can lower or raise the cost, but a negative cost is clamped to 0, so an
        // activation can never grant Qi. Under bypass the cost is 0 whatever the event says.
        float qiCost = bypassed ? 0f : Math.max(0f, pre.qiCost());
        CultivationComponent cultivation =
                store.getComponent(entity, CultivationComponent.getComponentType());
        if (cultivation != null && qiCost > 0f) {
            // Qi is clamped at zero, and the HUD is refreshed only when some Qi was actually
            // taken.
            cultivation.setQi(Math.max(0f, cultivation.getQi() - qiCost));
            CultivationManager.refreshHud(store, entity, cultivation);
        }
        // Both the use time and the cooldown length are stored per technique, so the
        // remaining-time check keeps using the length in force at use time even if mastery changes
        // it later. A zero cooldown leaves any earlier record untouched.
        if (!bypassed && pre.cooldownSeconds() > 0f) {
            TechniqueComponent trigger = getOrCreate(store, entity);
            trigger.setLastUsedMillis(technique.getId(), System.currentTimeMillis());
            trigger.setLastCooldownSeconds(technique.getId(), pre.cooldownSeconds());
        }
        // Off-race use may fizzle after the cost is paid; the cooldown still runs.
        TechniqueRaceAccess.Access access = TechniqueRaceAccess.evaluate(store, entity, rule);
        // Race access is evaluated again here. On a fizzle the effect, mastery credit and perform
        // event are skipped, yet SUCCESS is returned because the cost was consumed.
        if (access == TechniqueRaceAccess.Access.OFF_RACE
                && TechniqueRaceAccess.rollOffRaceFizzle(store, entity, playerRef, rule)) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.offRaceFizzle")
                        .param("technique", technique.toNameMessage()));
            }
            // The backfire roll follows the fizzle message, and it only happens on a fizzle.
            TechniqueRaceAccess.rollOffRaceBackfire(store, entity, playerRef, rule);
            return ActivateResult.SUCCESS;
        }

        TechniqueContext ctx = new TechniqueContext(store, entity, playerRef, technique, rule);

        // The cost is already paid and the cooldown started, so an effect
        // failure is only logged.
        try {
            // Catching Throwable also covers Errors. After a failed effect, activation still goes
            // on to the strain message, the mastery credit and the perform event.
            technique.getEffect().execute(ctx);
        } catch (Throwable faulted) {
            Cultivation.LOGGER.atWarning().withCause(faulted)
                    .log("Technique effect '" + technique.getId() + "' threw during execution.");
        }
        // Off-race users who got past the fizzle roll are told of the strain after the effect has
        // run.
        if (access == TechniqueRaceAccess.Access.OFF_RACE && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.offRaceStrain")
                    .param("technique", technique.toNameMessage()));
        }
        // A technique that started charging is finished on release instead.
        TechniqueChargeComponent stamped = store.getComponent(entity, TechniqueChargeComponent.getComponentType());
        // If the effect began a charge, this returns before the mastery credit and the perform
        // event, so neither happens on this path.
        if (stamped != null && stamped.isCharging(technique.getId())) {
            return ActivateResult.SUCCESS;
        }
        TechniqueMasteryManager.onTechniqueUsed(store, entity, playerRef, technique, rule);
        // The event carries the Qi actually spent, which is 0 under admin bypass, not the
        // pre-event figure before clamping.
        TechniqueEvents.fireTechniquePerform(
                new TechniqueEvents.TechniquePerformEvent(entity, playerRef, technique, qiCost));
        return ActivateResult.SUCCESS;
    }

    /**
     * Seconds left on the recorded cooldown for this entity - 0 when ready.
     */
    public static long getRemainingCooldownSeconds(@Nonnull TechniqueComponent trigger, @Nonnull TechniqueRule rule,
                                                   @Nonnull ComponentAccessor<EntityStore> store,
                                                   @Nonnull Ref<EntityStore> entity,
                                                   @Nonnull Technique technique) {
        // The cooldown stored at last use wins; the current effective cooldown is the fallback.
        float cooldownSeconds = TechniqueMasteryManager.getEffectiveCooldownSeconds(store, entity, technique, rule);
        // The effective cooldown is passed only as the fallback for when nothing was recorded for
        // this technique.
        float pieceCooldown = trigger.getLastCooldownSeconds(technique.getId(), cooldownSeconds);
        if (pieceCooldown <= 0f) {
            return 0L;
        }
        long nowMillis = System.currentTimeMillis();
        long lastMillis = trigger.getLastUsedMillis(technique.getId());
        // Rounds up, so a partly elapsed second counts as a whole one: a 5 s cooldown used 1200 ms
        // ago gives ceil((5000 - 1200) / 1000) = ceil(3.8) = 4. Once more time has passed than the
        // cooldown, the value goes negative and is clamped to 0.
        long remaining = (long) Math.ceil((pieceCooldown * 1000f - (nowMillis - lastMillis)) / 1000f);
        return Math.max(0L, remaining);
    }

    /**
     * Raw-rule variant that ignores mastery and the recorded cooldown.
     */
    public static long getRemainingCooldownSeconds(@Nonnull TechniqueComponent trigger, @Nonnull TechniqueRule rule) {
        if (rule.getCooldownSeconds() <= 0f) {
            return 0L;
        }
        // The cast drops any fraction of a millisecond, so a 2.5 s cooldown becomes 2500 ms.
        long cooldownMillis = (long) (rule.getCooldownSeconds() * 1000L);
        long nowMillis = System.currentTimeMillis();
        // The use time is looked up under the rule's id, not the technique's id.
        long lastMillis = trigger.getLastUsedMillis(rule.getId());
        long remaining = cooldownMillis - (nowMillis - lastMillis);
        if (remaining <= 0L) {
            return 0L;
        }
        // Ceiling division for a positive count: 3800 ms left gives 4 and 3000 ms gives 3.
        // Non-positive values already returned 0 above.
        return (remaining + 999L) / 1000L;
    }

    /**
     * Sends at most one message for each result, and sends nothing for SUCCESS. Values that can
     * change between the check and the message, such as gates, Qi cost and cooldown, are computed
     * again here.
     */
    private static void sendFailureMessage(@Nonnull PlayerRef playerRef,
                                           @Nonnull ActivateResult result,
                                           @Nonnull Technique technique,
                                           @Nonnull TechniqueRule rule,
                                           @Nonnull ComponentAccessor<EntityStore> store,
                                           @Nonnull Ref<EntityStore> entity) {
        Message techniqueName = technique.toNameMessage();
        switch (result) {
            case TECHNIQUES_DISABLED -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.disabled"));
            case UNKNOWN -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.unknown"));
            case NO_CULTIVATION -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.noCultivation"));
            case NOT_LEARNED -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.notLearned")
                            .param("technique", techniqueName));
            case REALM_TOO_LOW -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.realmTooLow")
                            .param("technique", techniqueName));
            case WRONG_DAO -> {
                DaoElement requiredElement = rule.getRequiredElement();
                // Shows "-" when a Dao-specific rule names no element.
                Message element = requiredElement == null
                        ? Message.raw("-")
                        : Text.of(requiredElement.getTranslationKey());
                playerRef.sendMessage(
                        Text.of("server.cultivation.technique.playerMsg.wrongDao")
                                .param("technique", techniqueName)
                                .param("element", element));
            }
            case WRONG_RACE -> {
                String requiredRace = rule.getRequiredRace();
                // A known race shows its translated name, an unknown race id shows raw, and a
                // missing id shows "-".
                PlayerRace race = requiredRace == null ? null : PlayerRace.get(requiredRace);
                playerRef.sendMessage(
                        Text.of("server.cultivation.technique.playerMsg.wrongRace")
                                .param("technique", techniqueName)
                                .param("race", race == null
                                        ? Message.raw(requiredRace == null ? "-" : requiredRace)
                                        : Text.of(race.getTranslationKey())));
            }
            case OFF_RACE_REALM_TOO_LOW -> {
                // Looks up the realm that off-race users need, so the message names that realm and
                // not the same-race one.
                CultivationRealm offRaceRealm = TechniqueRaceAccess.requiredRealm(rule,
                        TechniqueRaceAccess.Access.OFF_RACE);
                Message realm = offRaceRealm == null
                        ? Message.raw("-")
                        : Text.of(offRaceRealm.getTranslationKey());
                playerRef.sendMessage(
                        Text.of("server.cultivation.technique.playerMsg.offRaceRealmTooLow")
                                .param("technique", techniqueName)
                                .param("realm", realm));
            }
            case NEEDS_FREE_HAND -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.needsFreeHand")
                            .param("technique", techniqueName));
            case GATE_REFUSED -> {
                // The first refusing gate supplies the message key.
                TechniqueGate gate = firstRefusingGate(store, entity, technique);
                playerRef.sendMessage(
                        Text.of(gate == null
                                        ? "server.cultivation.technique.playerMsg.gateRefused"
                                        : gate.getFailureKey())
                                .param("technique", techniqueName));
            }
            case NOT_ENOUGH_QI -> playerRef.sendMessage(
                    Text.of("server.cultivation.technique.playerMsg.notEnoughQi")
                            .param("technique", techniqueName)
                            .param("cost", String.valueOf(Math.round(TechniqueMasteryManager.getEffectiveQiCost(store, entity, technique, rule)))));
            case ON_COOLDOWN -> {
                // Stays 0 if the entity has no TechniqueComponent, so the message still sends a
                // value.
                long seconds = 0L;
                TechniqueComponent trigger = store.getComponent(entity, TechniqueComponent.getComponentType());
                if (trigger != null) {
                    seconds = getRemainingCooldownSeconds(trigger, rule, store, entity, technique);
                }
                playerRef.sendMessage(
                        Text.of("server.cultivation.technique.playerMsg.onCooldown")
                                .param("technique", techniqueName)
                                .param("seconds", String.valueOf(seconds)));
            }
            case SUCCESS -> {
            }
        }
    }

    // ── Component helpers ─────────────────────────────────────────────────

    @Nonnull
    public static TechniqueComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> store,
                                                 @Nonnull Ref<EntityStore> entity) {
        // When the component is missing, a new one is attached to the entity, so later lookups in
        // the store return that same instance. activate calls this only when it records a
        // cooldown.
        TechniqueComponent component = store.getComponent(entity, TechniqueComponent.getComponentType());
        if (component == null) {
            component = new TechniqueComponent();
            store.putComponent(entity, TechniqueComponent.getComponentType(), component);
        }
        return component;
    }
}
