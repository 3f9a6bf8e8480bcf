package plugin.siren.Utils.WeaponSpirit;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.WeaponSpiritEvents;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.Refinement.RefinementManager;

/**
 * Single entry point for WeaponSpirit state mutations. Every cooldown is tracked as a
 * timestamp in the item's metadata.
 *
 * <p>Devotion credits (boss kills, near-death, nurture at max level) are banked in
 * {@link WeaponSpiritDevotionLedger} and folded into the sword's metadata on the next
 * write that drains the ledger (a kill by an awakened blade, a nurture, a near-death
 * announcement).</p>
 *
 * <p>Ownership is decided by {@link LifeBoundManager}. Awakening requires the kill count
 * <i>and</i> the configured {@link RefinementManager} tier on the sword.</p>
 */
public final class WeaponSpiritManager {

    /** Devotion credited for a near-death, throttled by its own cooldown in the ledger. */
    private static final float NEAR_DEATH_DEVOTION_AMOUNT = 3.0f;

    /**
     * Devotion credited per nurture at max level, scaled by how much of the per-use qi
     * cap was offered.
     */
    private static final float NURTURE_AT_MAX_DEVOTION_AMOUNT = 2.0f;

    /** Devotion "tier" width — each 25 of Devotion unlocks one more tier level. */
    private static final float DEVOTION_VOICE_TIER_SIZE = 25.0f;

    /**
     * Static helpers only; never instantiated.
     */
    private WeaponSpiritManager() {}

    /**
     * Reads the stack's WeaponSpirit metadata, or null if absent / not a WeaponSpirit weapon.
     */
    @Nullable
    public static WeaponSpiritMetadata readMetadata(@Nullable ItemStack stack) {
        // Null and empty stacks read as having no WeaponSpirit data.
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.getFromMetadataOrNull(WeaponSpiritMetadata.KEYED_CODEC);
    }

    public static boolean isAwakened(@Nullable ItemStack stack) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        return meta != null && meta.isAwakened();
    }

    public static int getLevel(@Nullable ItemStack stack) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        return meta == null ? 0 : meta.getLevel();
    }

    public static int getKills(@Nullable ItemStack stack) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        return meta == null ? 0 : meta.getKills();
    }

    /**
     * True when the sword's refinement tier has reached the configured awaken requirement.
     */
    public static boolean meetsRefinementBar(@Nullable ItemStack stack,
                                             @Nonnull WeaponSpiritConfig config) {
        return RefinementManager.getTier(stack)
                >= config.getWeaponSpiritAwakenRequiredRefinementTier();
    }

    /**
     * True when {@code player} is the owner imposed on {@code stack}. The sole
     * ownership authority for this system — delegates to {@link LifeBoundManager}.
     */
    public static boolean isOwner(@Nullable ItemStack stack, @Nonnull PlayerRef player) {
        LifeBoundMetadata lifeBound = LifeBoundManager.readMetadata(stack);
        // A missing owner never matches, because equals with null is false.
        return lifeBound != null && player.getUuid().equals(lifeBound.getOwner());
    }

    /** XP needed to advance out of {@code level} — exponential growth curve. */
    public static float getXpRequiredForNext(int level, @Nonnull WeaponSpiritConfig config) {
        // Levels 0 and 1 both need exactly the base amount because the exponent is floored at 0.
        // With base 100 and growth 1.5, level 3 needs 100 * 1.5^2 = 225.
        return (float) (config.getWeaponSpiritBaseXpRequirement()
                * Math.pow(config.getWeaponSpiritXpGrowthRate(), Math.max(0, level - 1)));
    }

    /** True if the nurture rite is still cooling down for this blade. */
    public static boolean isNurtureOnCooldown(@Nullable ItemStack stack,
                                              @Nonnull WeaponSpiritConfig config) {
        return getNurtureCooldownRemainingSeconds(stack, config) > 0f;
    }

    /** Seconds until the nurture rite is available again (0 when ready). */
    public static float getNurtureCooldownRemainingSeconds(@Nullable ItemStack stack,
                                                           @Nonnull WeaponSpiritConfig config) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null) {
            return 0f;
        }
        // The fractional milliseconds are truncated, so 1.5 seconds gives 1500 ms.
        long cooldownMillis = (long) (config.getWeaponSpiritNurtureCooldownSeconds() * 1000f);
        // A blade never nurtured has a zero timestamp, so the result is negative and the rite is
        // ready.
        long remaining = meta.getLastNurtureMillis() + cooldownMillis - System.currentTimeMillis();
        return remaining <= 0 ? 0f : remaining / 1000f;
    }

    /** Bonded art id, or null if none is set. */
    @Nullable
    public static String getBondedTechniqueId(@Nullable ItemStack stack) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        // A blank bonded art is reported as none.
        if (meta == null || meta.getBondedArt().isBlank()) {
            return null;
        }
        return meta.getBondedArt();
    }

    /** Live Devotion for an awakened blade (decay applied), else 0. */
    public static float getDevotion(@Nullable ItemStack stack,
                                    @Nonnull WeaponSpiritConfig config) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        return meta == null || !meta.isAwakened()
                ? 0f
                : getDevotionLive(meta, config, System.currentTimeMillis());
    }

    /** The sword's assigned temperament, or null if unset or unknown. */
    @Nullable
    public static WeaponSpiritTemperament getTemperament(@Nullable ItemStack stack) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null || meta.getTemperament().isBlank()) {
            return null;
        }
        try {
            // Names are matched exactly; an unrecognized stored name yields null rather than an
            // exception.
            return WeaponSpiritTemperament.valueOf(meta.getTemperament());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * The bonded spirit's personal name, or {@code ""} while un-awakened.
     */
    @Nonnull
    public static String getSpiritName(@Nullable ItemStack stack) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        // Un-awakened blades report an empty name even if one is stored.
        return meta == null || !meta.isAwakened() ? "" : meta.getSpiritName();
    }

    /** Stable spirit id, or {@code ""} when the stack has no WeaponSpirit metadata. */
    @Nonnull
    public static String getSpiritId(@Nullable ItemStack stack) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        return meta == null ? "" : meta.getSpiritId();
    }

    /**
     * Records the bonded spirit's name. Stores the name and the change timestamp in one
     * write. Returns the stack unchanged if un-awakened.
     */
    @Nonnull
    public static ItemStack setSpiritName(@Nonnull ItemStack stack, @Nonnull String name) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        // No cooldown is checked here, and the naming cooldown is restarted on every accepted
        // rename.
        if (meta == null || !meta.isAwakened()) {
            return stack;
        }
        meta.setSpiritName(name);
        meta.setLastNameChangeMillis(System.currentTimeMillis());
        return writeMetadata(stack, meta);
    }

    /** True if the naming rite is still cooling down for this blade. */
    public static boolean isNameOnCooldown(@Nullable ItemStack stack,
                                           @Nonnull WeaponSpiritConfig config) {
        return getNameCooldownRemainingSeconds(stack, config) > 0f;
    }

    /** Seconds until the spirit may be renamed again (0 when ready). */
    public static float getNameCooldownRemainingSeconds(@Nullable ItemStack stack,
                                                        @Nonnull WeaponSpiritConfig config) {
        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null) {
            return 0f;
        }
        long cooldownMillis = (long) (config.getWeaponSpiritNameCooldownSeconds() * 1000f);
        long remaining = meta.getLastNameChangeMillis() + cooldownMillis - System.currentTimeMillis();
        return remaining <= 0 ? 0f : remaining / 1000f;
    }

    /**
     * Records a kill by {@code attacker} if they own the sword. Creates the metadata on
     * the first kill once the refinement bar is met, and awakens the blade on the
     * tipping kill.
     */
    @Nonnull
    public static ItemStack recordKill(@Nonnull ItemStack stack,
                                       @Nonnull PlayerRef attacker,
                                       @Nonnull WeaponSpiritConfig config) {
        return recordKill(stack, attacker, config, false);
    }

    /**
     * Kill recording; {@code bossTierKill} additionally credits the boss-kill Devotion
     * to an awakened blade.
     */
    @Nonnull
    public static ItemStack recordKill(@Nonnull ItemStack stack,
                                       @Nonnull PlayerRef attacker,
                                       @Nonnull WeaponSpiritConfig config,
                                       boolean bossTierKill) {
        // With the system disabled, kills are neither counted nor credited.
        if (!config.isWeaponSpiritEnabled()) {
            return stack;
        }
        LifeBoundMetadata lifeBound = LifeBoundManager.readMetadata(stack);
        // The kill counts only when an owner is set and it matches the attacker.
        if (lifeBound == null || lifeBound.getOwner() == null
                || !attacker.getUuid().equals(lifeBound.getOwner())) {
            return stack;
        }

        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null) {
            // The first counted kill only creates the metadata with one kill. This write never
            // awakens the blade, whatever the required kill count is.
            if (!meetsRefinementBar(stack, config)) {
                return stack; // not yet refined enough to start counting
            }
            meta = new WeaponSpiritMetadata();
            meta.setKills(1);
            return writeMetadata(stack, meta);
        }

        // Once awakened, kills are no longer counted, so the stored count stays at the value it
        // had at awakening.
        if (meta.isAwakened()) {
            // The first-kill voice plays on every kill by an awakened blade, even when the
            // devotion write is throttled.
            WeaponSpiritVoice.sessionFirstKillIfDue(attacker, meta, config);
            if (bossTierKill) {
                WeaponSpiritDevotionLedger.creditBossKill(meta.getSpiritId(),
                        config.getWeaponSpiritDevotionPerBossKill());
            }
            // Fold any banked credit, including this kill's, into the sword now.
            return flushDevotionIfDue(stack, meta, attacker, config);
        }

        meta.setKills(meta.getKills() + 1);
        if (meta.getKills() >= config.getWeaponSpiritAwakenRequiredKills()
                && meetsRefinementBar(stack, config)) {
            WeaponSpiritEvents.PreWeaponSpiritAwakenEvent preEvent =
                    new WeaponSpiritEvents.PreWeaponSpiritAwakenEvent(attacker, stack, meta.getKills());
            // A veto still saves the incremented kill count. Since kills then stay at or above the
            // requirement, every later owner kill retries the awakening.
            if (!WeaponSpiritEvents.firePreWeaponSpiritAwaken(preEvent)) {
                return writeMetadata(stack, meta);
            }
            meta.setAwakened(true);
            meta.setLevel(1);
            // The spirit id must be set before the temperament is rolled, because the temperament
            // is derived from the id's hash.
            meta.setSpiritId(UUID.randomUUID().toString());
            // Starting the decay timer here gives the new blade a full grace window before any
            // Devotion decays.
            meta.setLastDevotionMillis(System.currentTimeMillis());
            ensureTemperament(meta);    // stable disposition, rolled once at awakening
            // The voice and the awaken event come after the write, and the event carries the
            // awakened stack.
            ItemStack awakened = writeMetadata(stack, meta);
            WeaponSpiritVoice.firstStirring(attacker, meta, config);
            WeaponSpiritEvents.fireWeaponSpiritAwaken(new WeaponSpiritEvents.WeaponSpiritAwakenEvent(
                    attacker, awakened, meta.getKills()));
            return awakened;
        }
        return writeMetadata(stack, meta);
    }

    /**
     * Channels {@code qiOffered} qi into the blade. No-ops unless the owner nurtures an
     * awakened sword and the rite is off cooldown.
     */
    @Nonnull
    public static ItemStack nurture(@Nonnull ItemStack stack,
                                    @Nonnull PlayerRef owner,
                                    float qiOffered,
                                    @Nonnull WeaponSpiritConfig config) {
        // NaN, infinite, zero and negative offerings are rejected before anything is read.
        if (!config.isWeaponSpiritEnabled() || !Float.isFinite(qiOffered) || qiOffered <= 0f
                || !isOwner(stack, owner)) {
            return stack;
        }
        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null || !meta.isAwakened() || isNurtureOnCooldown(stack, config)) {
            return stack;
        }
        // Cap the offered qi to the per-use maximum before the pre-event.
        float cappedQi = Math.min(qiOffered, config.getWeaponSpiritNurtureMaxQiPerUse());
        WeaponSpiritEvents.PreWeaponSpiritNurtureEvent preEvent =
                new WeaponSpiritEvents.PreWeaponSpiritNurtureEvent(owner, stack, cappedQi);
        if (!WeaponSpiritEvents.firePreWeaponSpiritNurture(preEvent)) {
            return stack;
        }
        // A listener may change the amount. Negative results are floored to 0 and then rejected,
        // and the value returned here is not capped again.
        cappedQi = Math.max(0f, preEvent.qiToConvert());
        if (!Float.isFinite(cappedQi) || cappedQi <= 0f) {
            return stack;
        }

        ensureTemperament(meta);
        meta.addNurtureTotal(cappedQi);
        // The cooldown is spent on every accepted nurture, both the XP path and the Devotion path.
        meta.setLastNurtureMillis(System.currentTimeMillis()); // the rite itself always burns its cooldown
        // This is decided before any XP is added, so a nurture that reaches max level still grants
        // XP this time and only later nurtures switch to Devotion.
        boolean atMaxLevel = meta.getLevel() >= config.getWeaponSpiritMaxLevel();

        boolean leveledUp = false;
        boolean reachedMaturity = false;
        float xpGained = 0f;
        if (!atMaxLevel) {
            xpGained = cappedQi * config.getWeaponSpiritNurtureQiToXpRate();
            meta.addXp(xpGained);
            // Each pass through this loop spends one level's requirement and carries the rest
            // over, so one nurture can climb several levels. With base 100 and growth 2, 350 XP at
            // level 1 pays 100 to reach 2, then 200 to reach 3, and leaves 50 toward the 400
            // needed next.
            while (meta.getLevel() < config.getWeaponSpiritMaxLevel()) {
                float required = getXpRequiredForNext(meta.getLevel(), config);
                if (meta.getXp() < required) {
                    break;
                }
                // A veto stops the climb at the current level but keeps the accumulated XP, so a
                // later nurture may try the same level-up again.
                if (!WeaponSpiritEvents.firePreWeaponSpiritLevelUp(new WeaponSpiritEvents.PreWeaponSpiritLevelUpEvent(
                        owner, stack, meta.getLevel(), meta.getLevel() + 1))) {
                    break;
                }
                // The overflow carries into the next level instead of being discarded.
                meta.setXp(meta.getXp() - required);
                meta.setLevel(meta.getLevel() + 1);
                leveledUp = true;
                if (meta.getLevel() >= config.getWeaponSpiritMaxLevel()) {
                    reachedMaturity = true;
                }
            }
            // The bonded art is resolved only on the nurture that reaches max level. If it
            // resolves to null, later nurtures take the max-level branch and never try again.
            if (meta.getLevel() >= config.getWeaponSpiritMaxLevel()) {
                // Any XP left over is discarded once max level is reached.
                meta.setXp(0f); // XP no longer accumulates at max level
                if (meta.getBondedArt().isBlank()) {
                    // Resolve the bonded art once, on reaching max level.
                    String resolved = resolveBondedArt(config);
                    if (resolved != null) {
                        meta.setBondedArt(resolved);
                    }
                }
            }
        } else {
            // At max level, nurture credits Devotion through the ledger instead of XP,
            // scaled by how much of the per-use qi cap was offered.
            float maxQiPerUse = config.getWeaponSpiritNurtureMaxQiPerUse();
            // Devotion scales with the share of the cap offered. With a cap of 50, offering 25
            // gives 0.5 * 2.0 = 1.0, and the scale never exceeds 1. A cap of 0 or less credits
            // nothing.
            float scale = maxQiPerUse > 0f ? Math.min(1f, cappedQi / maxQiPerUse) : 0f;
            WeaponSpiritDevotionLedger.creditNurtureAtMax(meta.getSpiritId(),
                    NURTURE_AT_MAX_DEVOTION_AMOUNT * scale);
        }

        // Banked credit, including this nurture's, is folded in only when the write throttle
        // allows it; otherwise it stays in the ledger.
        float devotionBefore = applyPendingDevotionInPlace(meta, config, System.currentTimeMillis());
        ItemStack updated = writeMetadata(stack, meta);

        if (leveledUp) {
            if (reachedMaturity) {
                WeaponSpiritVoice.maturity(owner, meta, config);
                WeaponSpiritVoice.bondedArt(owner,
                        Technique.fromId(meta.getBondedArt()), config);
            } else {
                WeaponSpiritVoice.levelUp(owner, meta, config);
            }
            WeaponSpiritEvents.fireWeaponSpiritLevelUp(new WeaponSpiritEvents.WeaponSpiritLevelUpEvent(
                    owner, updated, meta.getLevel(), reachedMaturity));
        }
        // A negative value means no Devotion changed, so there is no tier to compare.
        if (devotionBefore >= 0f) {
            announceDevotionTierIfCrossed(owner, meta, devotionBefore, config);
        }
        WeaponSpiritEvents.fireWeaponSpiritNurture(new WeaponSpiritEvents.WeaponSpiritNurtureEvent(
                owner, updated, cappedQi, xpGained));
        return updated;
    }

    /**
     * Returns the configured bonded technique id if it names an existing technique,
     * else {@code null} so the field stays unset.
     */
    @Nullable
    private static String resolveBondedArt(@Nonnull WeaponSpiritConfig config) {
        String id = config.getWeaponSpiritBondedTechniqueId();
        if (id.isBlank()) {
            return null;
        }
        return Technique.fromId(id) != null ? id : null;
    }

    /**
     * Plays the near-death voice when the owner's health drops below the configured
     * threshold, throttled by the announce cooldown. When {@code devotionEligible}, also
     * banks near-death Devotion in the ledger under its own cooldown.
     */
    @Nonnull
    public static ItemStack announceNearDeathIfDue(@Nonnull ItemStack stack,
                                                   @Nonnull PlayerRef owner,
                                                   float healthPercent,
                                                   boolean devotionEligible,
                                                   @Nonnull WeaponSpiritConfig config) {
        if (!config.isWeaponSpiritEnabled() || healthPercent >= config.getWeaponSpiritNearDeathHealthPercent()
                || !isOwner(stack, owner)) {
            return stack;
        }
        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null || !meta.isAwakened()) {
            return stack;
        }
        long cooldownMillis = (long) (config.getWeaponSpiritNearDeathAnnounceCooldownSeconds() * 1000f);
        long now = System.currentTimeMillis();
        // A zero timestamp, meaning never announced, passes at once.
        if (now - meta.getLastNearDeathMillis() < cooldownMillis) {
            return stack;
        }
        ensureTemperament(meta);
        // The announce cooldown is spent even when no Devotion is eligible.
        meta.setLastNearDeathMillis(now);
        if (devotionEligible) {
            // The ledger enforces its own re-arm window for this credit.
            long devotionCooldownMillis = (long)
                    (config.getWeaponSpiritDevotionNearDeathCooldownMinutes() * 60000f);
            WeaponSpiritDevotionLedger.creditNearDeath(meta.getSpiritId(),
                    NEAR_DEATH_DEVOTION_AMOUNT, devotionCooldownMillis);
        }
        // Flush any banked credit in the same write.
        float devotionBefore = applyPendingDevotionInPlace(meta, config, now);
        ItemStack updated = writeMetadata(stack, meta);
        // The near-death voice plays even when the devotion write was throttled.
        WeaponSpiritVoice.nearDeath(owner, meta, config);
        if (devotionBefore >= 0f) {
            announceDevotionTierIfCrossed(owner, meta, devotionBefore, config);
        }
        return updated;
    }

    // --- The devotion ledger ---

    /**
     * Live Devotion: the stored value, decayed by the time elapsed past the grace window
     * and clamped to the configured maximum. Nothing is written.
     */
    private static float getDevotionLive(@Nonnull WeaponSpiritMetadata meta,
                                         @Nonnull WeaponSpiritConfig config, long now) {
        float raw = meta.getDevotion();
        // Zero or negative stored Devotion reads as 0 without any decay math.
        if (raw <= 0f) {
            return 0f;
        }
        long graceMillis = (long) (config.getWeaponSpiritDevotionDecayGraceHours() * 3_600_000f);
        long elapsed = now - meta.getLastDevotionMillis();
        if (elapsed <= graceMillis) {
            // This clamp applies even inside the grace window.
            return clamp(raw, 0f, config.getWeaponSpiritDevotionMax()); // stored may exceed a lowered cap
        }
        // Decay is linear and starts only after the grace window. With 24 grace hours, 60 hours
        // elapsed and a rate of 2 per day, 1.5 days past grace cost 3 Devotion.
        double daysPastGrace = (elapsed - graceMillis) / 86_400_000d;
        float decayed = raw - (float) (daysPastGrace * config.getWeaponSpiritDevotionDecayRatePerDay());
        return clamp(decayed, 0f, config.getWeaponSpiritDevotionMax());
    }

    /**
     * Drains the banked ledger credit into {@code meta}, unless the last devotion write
     * is younger than {@code write_min_interval_ms}, in which case the credit stays banked.
     *
     * @return the pre-credit live devotion, or {@code -1f} when nothing was changed.
     */
    private static float applyPendingDevotionInPlace(@Nonnull WeaponSpiritMetadata meta,
                                                     @Nonnull WeaponSpiritConfig config,
                                                     long now) {
        String spiritId = meta.getSpiritId();
        if (spiritId.isBlank()) {
            return -1f;
        }
        long minInterval = config.getWeaponSpiritDevotionWriteMinIntervalMs();
        // A zero timestamp means devotion was never written, so no throttle applies. A minimum
        // interval of 0 turns the throttle off.
        if (minInterval > 0L && meta.getLastDevotionMillis() > 0L
                && now - meta.getLastDevotionMillis() < minInterval) {
            return -1f; // too soon since the last devotion write
        }
        // Draining happens only after the throttle check, so a throttled call leaves the credit
        // banked for a later write instead of discarding it.
        float pending = WeaponSpiritDevotionLedger.drainPending(spiritId);
        if (pending <= 0f) {
            return -1f;
        }
        // The credit is added to the decayed live value, and the timer is rebased just after. This
        // keeps decay from being charged twice on the same stretch of time.
        float before = getDevotionLive(meta, config, now);
        meta.setDevotion(clamp(before + pending, 0f, config.getWeaponSpiritDevotionMax()));
        meta.setLastDevotionMillis(now); // rebase the decay timer
        return before;
    }

    /** {@link #applyPendingDevotionInPlace} + write + tier-transition announce (awakened kills). */
    @Nonnull
    private static ItemStack flushDevotionIfDue(@Nonnull ItemStack stack,
                                                @Nonnull WeaponSpiritMetadata meta,
                                                @Nonnull PlayerRef owner,
                                                @Nonnull WeaponSpiritConfig config) {
        long now = System.currentTimeMillis();
        float before = applyPendingDevotionInPlace(meta, config, now);
        // Nothing was credited, so the stack is returned without a write.
        if (before < 0f) {
            return stack;
        }
        ensureTemperament(meta);
        ItemStack updated = writeMetadata(stack, meta);
        announceDevotionTierIfCrossed(owner, meta, before, config);
        return updated;
    }

    private static void announceDevotionTierIfCrossed(@Nonnull PlayerRef owner,
                                                      @Nonnull WeaponSpiritMetadata meta,
                                                      float before,
                                                      @Nonnull WeaponSpiritConfig config) {
        float after = meta.getDevotion();
        // Only upward crossings are voiced, and only the highest tier reached. Going from 24 to 26
        // announces 25, while a jump from 10 to 60 announces only 50.
        int beforeTier = (int) (before / DEVOTION_VOICE_TIER_SIZE);
        int afterTier = (int) (after / DEVOTION_VOICE_TIER_SIZE);
        if (afterTier > beforeTier) {
            WeaponSpiritVoice.devotionTierReached(owner, meta,
                    afterTier * (int) DEVOTION_VOICE_TIER_SIZE, config);
        }
    }

    /**
     * Assigns a temperament if none is set, chosen deterministically from the spirit id
     * hash (the first temperament when the id is blank).
     */
    private static void ensureTemperament(@Nonnull WeaponSpiritMetadata meta) {
        if (!meta.getTemperament().isBlank()) {
            return;
        }
        WeaponSpiritTemperament[] values = WeaponSpiritTemperament.values();
        String seed = meta.getSpiritId();
        // floorMod keeps the index non-negative when hashCode is negative, and the same id always
        // maps to the same temperament.
        int index = seed.isBlank() ? 0 : Math.floorMod(seed.hashCode(), values.length);
        meta.setTemperament(values[index].name());
    }

    /**
     * Re-equip hook: when the last devotion write is older than the decay grace window,
     * writes the decayed value, resets the timer, and voices neglect if Devotion
     * actually dropped.
     */
    @Nonnull
    public static ItemStack noticeReequip(@Nonnull ItemStack stack,
                                          @Nonnull PlayerRef owner,
                                          @Nonnull WeaponSpiritConfig config) {
        if (!config.isWeaponSpiritEnabled() || !isOwner(stack, owner)) {
            return stack;
        }
        WeaponSpiritMetadata meta = readMetadata(stack);
        if (meta == null || !meta.isAwakened()) {
            return stack;
        }
        long now = System.currentTimeMillis();
        long graceMillis = (long) (config.getWeaponSpiritDevotionDecayGraceHours() * 3_600_000f);
        // A zero timestamp means devotion was never written, so there is nothing to decay from.
        if (meta.getLastDevotionMillis() <= 0L || now - meta.getLastDevotionMillis() <= graceMillis) {
            return stack; // still within the grace window
        }
        float decayedValue = getDevotionLive(meta, config, now);
        // This compares against the raw stored value, so a stored value above a lowered maximum
        // also counts as decayed once it is clamped.
        boolean actuallyDecayed = decayedValue < meta.getDevotion();
        meta.setDevotion(decayedValue);
        meta.setLastDevotionMillis(now); // the caught-up marker, whatever the value
        ensureTemperament(meta);     // fill in a missing temperament
        ItemStack updated = writeMetadata(stack, meta); // one write for all changes
        if (actuallyDecayed) {
            WeaponSpiritVoice.neglected(owner, meta, config);
        }
        return updated;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Nonnull
    private static ItemStack writeMetadata(@Nonnull ItemStack stack,
                                           @Nullable WeaponSpiritMetadata meta) {
        // Each mutator returns the result of this call, so callers must keep the returned stack.
        return stack.withMetadata("WeaponSpirit", WeaponSpiritMetadata.CODEC, meta);
    }
}
