package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.SkillTree.SkillNode;
import plugin.siren.ECS.SkillTree.SkillTreeRegistry;
import plugin.siren.ECS.SkillTree.SkillTreeStat;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;

/**
 * Stateless helpers for unlocking skill tree nodes and summing stat bonuses
 * across the passive skill tree. Reapplies every stat bonus from scratch each
 * time, so it is safe to call any number of times.
 *
 * <p>Normal flow (missing prerequisite, insufficient points, etc.) is reported
 * through {@link UnlockResult} rather than exceptions.
 */
public class SkillTreeManager {

    /**
     * Stable modifier keys so re-applying overwrites the previous modifier
     * instead of stacking unbounded copies.
     */
    private static final String HEALTH_MODIFIER_KEY = "SkillTree_Health";
    private static final String MANA_MODIFIER_KEY = "SkillTree_Mana";
    private static final String STAMINA_MODIFIER_KEY = "SkillTree_Stamina";
    private static final String BREATH_MODIFIER_KEY = "SkillTree_Breath";

    private SkillTreeManager() {}

    /**
     * Result of an unlock attempt — structured so callers can render specific
     * error messages instead of parsing booleans.
     */
    public enum UnlockResult {
        SUCCESS,
        ALREADY_UNLOCKED,
        PREREQUISITE_MISSING,
        INSUFFICIENT_POINTS,
        UNKNOWN_NODE
    }

    /**
     * Side-effect-free check with the caller supplying the bypass flag. A true result does not
     * guarantee unlockNode succeeds, because a pre-unlock listener can still veto the unlock or
     * raise the cost.
     */
    public static boolean canUnlock(@Nonnull SkillTreeComponent component, @Nonnull SkillNode node,
                                    boolean bypassing) {
        return resultFor(component, node, bypassing) == UnlockResult.SUCCESS;
    }

    @Nonnull
    private static UnlockResult resultFor(@Nonnull SkillTreeComponent component,
                                          @Nonnull SkillNode node,
                                          boolean bypassing) {
        // Checked before the bypass, so even an admin cannot unlock an owned node a second time.
        if (component.isUnlocked(node.id())) {
            return UnlockResult.ALREADY_UNLOCKED;
        }
        // Admin bypass skips every remaining gate — points and both prerequisites.
        if (bypassing) {
            return UnlockResult.SUCCESS;
        }
        // Prerequisites are checked before points, so a node missing both reports
        // PREREQUISITE_MISSING.
        SkillNode prereq = SkillTreeRegistry.getPrerequisite(node);
        if (prereq != null && !component.isUnlocked(prereq.id())) {
            return UnlockResult.PREREQUISITE_MISSING;
        }
        SkillNode second = SkillTreeRegistry.getSecondPrerequisite(node);
        if (second != null && !component.isUnlocked(second.id())) {
            return UnlockResult.PREREQUISITE_MISSING;
        }
        if (!component.hasPoints(node.pointCost())) {
            return UnlockResult.INSUFFICIENT_POINTS;
        }
        return UnlockResult.SUCCESS;
    }

    /**
     * Attempts to unlock {@code nodeId}: checks prerequisites + point balance,
     * fires the pre-unlock event, deducts points, flips the node on the
     * component, re-applies all stat modifiers and fires the unlock event.
     *
     * <p>While {@link AdminBypass} is active the prerequisite and point checks
     * are skipped — the node unlocks for free.
     */
    @Nonnull
    public static UnlockResult unlockNode(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull SkillTreeComponent component,
                                          @Nonnull String nodeId) {
        SkillNode node = SkillTreeRegistry.get(nodeId);
        if (node == null) {
            return UnlockResult.UNKNOWN_NODE;
        }
        // Read once and reused for both the gate check and the charged cost, so the two always
        // agree.
        boolean bypassing = AdminBypass.isActive(accessor, ref);
        UnlockResult base = resultFor(component, node, bypassing);
        if (base != UnlockResult.SUCCESS) {
            return base;
        }
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        // Pre-event lets add-ons veto or override the deducted cost. Admin
        // bypass keeps its "unlock for free" semantics — a listener can still
        // veto it, but cannot charge the player through this API.
        CultivationEvents.PreSkillUnlockEvent pre =
            new CultivationEvents.PreSkillUnlockEvent(ref, playerRef, node, node.pointCost());
        // The enum has no veto value, so a veto is reported as PREREQUISITE_MISSING. Nothing has
        // been deducted or unlocked at this point.
        if (!CultivationEvents.firePreSkillUnlock(pre)) {
            return UnlockResult.PREREQUISITE_MISSING;
        }
        // A negative override is clamped to 0 (for example -5 becomes 0), so a listener cannot
        // refund points through the cost.
        int cost = bypassing ? 0 : Math.max(0, pre.pointCost());
        // Re-check the balance against the (possibly overridden) cost.
        if (!component.hasPoints(cost)) {
            return UnlockResult.INSUFFICIENT_POINTS;
        }
        // Points are spent before the unlock. The unlock must come before applyModifiers, which
        // sums only unlocked nodes, or the new node's bonuses would be left out.
        component.spendPoints(cost);
        component.unlock(node.id());
        applyModifiers(accessor, ref, component);
        // Fired after the modifiers are applied, so listeners see the updated stats.
        CultivationEvents.fireSkillUnlock(
            new CultivationEvents.SkillUnlockEvent(ref, playerRef, node));
        return UnlockResult.SUCCESS;
    }

    /**
     * Grant-style unlock: flips the node onto the component without charging
     * points, applies the stat modifiers, and fires the unlock event.
     * Re-granting an owned node is a harmless no-op and returns
     * {@link UnlockResult#ALREADY_UNLOCKED}; prerequisites are still respected.
     */
    @Nonnull
    public static UnlockResult grantNode(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull SkillTreeComponent component,
                                         @Nonnull String nodeId) {
        SkillNode node = SkillTreeRegistry.get(nodeId);
        if (node == null) {
            return UnlockResult.UNKNOWN_NODE;
        }
        if (component.isUnlocked(node.id())) {
            return UnlockResult.ALREADY_UNLOCKED;
        }
        // Grants have no admin bypass; prerequisites apply to every caller.
        SkillNode prereq = SkillTreeRegistry.getPrerequisite(node);
        if (prereq != null && !component.isUnlocked(prereq.id())) {
            return UnlockResult.PREREQUISITE_MISSING;
        }
        SkillNode second = SkillTreeRegistry.getSecondPrerequisite(node);
        if (second != null && !component.isUnlocked(second.id())) {
            return UnlockResult.PREREQUISITE_MISSING;
        }
        // Pre-event for grants charges nothing, so there is no cost to override;
        // a listener can still veto the grant.
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        CultivationEvents.PreSkillUnlockEvent pre =
            new CultivationEvents.PreSkillUnlockEvent(ref, playerRef, node, 0);
        if (!CultivationEvents.firePreSkillUnlock(pre)) {
            return UnlockResult.PREREQUISITE_MISSING;
        }
        // No points are spent on this path, whatever the node's pointCost.
        component.unlockGranted(node.id());
        applyModifiers(accessor, ref, component);
        CultivationEvents.fireSkillUnlock(
            new CultivationEvents.SkillUnlockEvent(ref, playerRef, node));
        return UnlockResult.SUCCESS;
    }

    /**
     * Returns a zeroed-then-filled map keyed by every {@link SkillTreeStat}
     * value, summing the bonuses of all unlocked nodes.
     */
    @Nonnull
    public static Map<SkillTreeStat, Float> sumAllStats(@Nonnull SkillTreeComponent component) {
        // Every stat is pre-filled with 0 so get() never returns null. applyModifiers unboxes
        // these values directly and would throw on a missing key.
        Map<SkillTreeStat, Float> totals = new EnumMap<>(SkillTreeStat.class);
        for (SkillTreeStat stat : SkillTreeStat.values()) {
            totals.put(stat, 0f);
        }
        for (SkillNode node : SkillTreeRegistry.all()) {
            if (!component.isUnlocked(node.id())) continue;
            for (SkillNode.StatBonus b : node.bonuses()) {
                // Bonuses to the same stat add up, for example nodes of +10 and +15 HEALTH give
                // 25.
                totals.merge(b.stat(), b.amount(), Float::sum);
            }
        }
        return totals;
    }

    /**
     * Rebuilds flat stat modifiers (HEALTH / MANA / STAMINA / OXYGEN) from the
     * player's currently-unlocked nodes and writes the move-speed bonus. Uses
     * stable modifier keys so calling this after every unlock overwrites the
     * prior modifier rather than stacking. Other percentage stats (damage,
     * qi gain, etc.) are NOT applied here — those are multiplied at the read
     * site via the {@code get*Multiplier} helpers.
     */
    public static void applyModifiers(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull SkillTreeComponent component) {
        // Every call rewrites all four keyed modifiers, even a total of 0, which clears a bonus no
        // longer backed by nodes. Every call also refills health, mana, stamina and oxygen to
        // their new max.
        Map<SkillTreeStat, Float> totals = sumAllStats(component);
        applyStatMapBonus(accessor, ref, DefaultEntityStatTypes.getHealth(), HEALTH_MODIFIER_KEY,
            totals.get(SkillTreeStat.HEALTH));
        applyStatMapBonus(accessor, ref, DefaultEntityStatTypes.getMana(), MANA_MODIFIER_KEY,
            totals.get(SkillTreeStat.MANA));
        applyStatMapBonus(accessor, ref, DefaultEntityStatTypes.getStamina(), STAMINA_MODIFIER_KEY,
            totals.get(SkillTreeStat.STAMINA));
        applyStatMapBonus(accessor, ref, DefaultEntityStatTypes.getOxygen(), BREATH_MODIFIER_KEY,
            totals.get(SkillTreeStat.BREATH));

        // Move speed is not a stat map value, so it is written directly to
        // MovementSettings.baseSpeed, scaled from the default settings. Races
        // can also grant a move-speed %, so it is summed in here as well.
        writeMoveSpeed(accessor, ref,
            totals.get(SkillTreeStat.MOVE_SPEED_PERCENT) + raceMoveSpeedPercent(accessor, ref));
    }

    /**
     * Recomputes and writes the effective move-speed % (skill nodes + race) to
     * {@link MovementSettings#baseSpeed}. Does not touch the HP/Mana/Stamina
     * StatModifiers.
     */
    public static void applyMoveSpeed(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nonnull Ref<EntityStore> ref) {
        SkillTreeComponent component = accessor.getComponent(
            ref, SkillTreeComponent.getComponentType());
        // Without a skill tree component only the race bonus applies.
        float skillPct = component == null ? 0f
            : sumStat(component, SkillTreeStat.MOVE_SPEED_PERCENT);
        writeMoveSpeed(accessor, ref, skillPct + raceMoveSpeedPercent(accessor, ref));
    }

    /** The move-speed % the player's current race grants, or 0 if unrecorded. */
    private static float raceMoveSpeedPercent(ComponentAccessor<EntityStore> accessor,
                                              Ref<EntityStore> ref) {
        // Each missing link (component, race, config) yields 0 rather than an exception.
        RaceComponent rc = accessor.getComponent(ref, RaceComponent.getComponentType());
        if (rc == null) return 0f;
        PlayerRace race = rc.getRace();
        if (race == null) return 0f;
        RaceConfig cfg = Cultivation.getRaceConfig(race);
        return cfg == null ? 0f : cfg.getMoveSpeedPercentBonus();
    }

    /**
     * Applies (or overwrites) a flat bonus on a single stat map slot, keyed by
     * {@code modifierKey} so subsequent calls with the same key replace the
     * previous value. No-op if the entity has no stat map.
     */
    public static void applyKeyedStatBonus(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref,
                                           int statIndex,
                                           @Nonnull String modifierKey,
                                           float amount) {
        // Shares the key space with the skill-tree modifiers. Passing one of the SkillTree_ keys
        // would be overwritten on the next applyModifiers.
        applyStatMapBonus(accessor, ref, statIndex, modifierKey, amount);
    }

    private static void applyStatMapBonus(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref,
                                          int statIndex,
                                          @Nonnull String modifierKey,
                                          float amount) {
        EntityStatMap statMap = accessor.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) return;

        // putModifier(statIndex, key, ...) overwrites any prior modifier with
        // the same key, so the stored contribution ends up exactly equal to
        // `amount` regardless of how many times we call this method.
        StaticModifier modifier = new StaticModifier(
            Modifier.ModifierTarget.MAX,
            StaticModifier.CalculationType.ADDITIVE,
            amount
        );
        // ADDITIVE on MAX raises the cap by amount. A negative amount lowers it.
        statMap.putModifier(statIndex, modifierKey, modifier);

        // Fill the newly-expanded max to full so HP/Mana/Stamina pick up the
        // bonus immediately instead of waiting for natural regeneration.
        statMap.maximizeStatValue(statIndex);
    }

    /**
     * Persists the movement speed multiplier {@code 1 + totalPercent/100}
     * into {@link MovementSettings#baseSpeed} and pushes it to the client.
     * Silently aborts if the movement manager, player, default settings or
     * current settings are missing.
     */
    private static void writeMoveSpeed(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref,
                                       float totalPercent) {
        MovementManager movementManager = accessor.getComponent(
            ref, MovementManager.getComponentType());
        Player player = accessor.getComponent(ref, Player.getComponentType());
        if (movementManager == null || player == null) return;
        MovementSettings defaults = movementManager.getDefaultSettings();
        MovementSettings settings = movementManager.getSettings();
        if (defaults == null || settings == null) return;
        // Scaled from the default speed, not the current one, so repeated calls do not compound.
        // With a default of 5.0 and 20%, the result is 6.0.
        settings.baseSpeed = defaults.baseSpeed * (1f + totalPercent / 100f);
        PlayerRef pr = accessor.getComponent(ref, PlayerRef.getComponentType());
        // With an invalid ref the server-side value still changes, but no packet is sent.
        if (pr != null && pr.isValid()) {
            movementManager.update(pr.getPacketHandler());
        }
    }

    /**
     * Global damage multiplier ({@code 1 + DAMAGE_PERCENT / 100}).
     */
    public static float getDamageMultiplier(@Nonnull SkillTreeComponent component) {
        float pct = sumStat(component, SkillTreeStat.DAMAGE_PERCENT);
        // For example a DAMAGE_PERCENT of 25 gives 1.25. With no nodes the result is 1.0.
        return 1f + pct / 100f;
    }

    /**
     * Global Qi-gain multiplier ({@code 1 + QI_GAIN_PERCENT / 100}).
     */
    public static float getQiGainMultiplier(@Nonnull SkillTreeComponent component) {
        float pct = sumStat(component, SkillTreeStat.QI_GAIN_PERCENT);
        return 1f + pct / 100f;
    }

    /**
     * Fraction scalar applied to ritual duration. Node values add as
     * reductions — e.g. unlocking a +15 % ritual-speed bonus returns
     * {@code 0.85f}. Callers should multiply the base duration by this value.
     */
    public static float getRitualSpeedMultiplier(@Nonnull SkillTreeComponent component) {
        float pct = sumStat(component, SkillTreeStat.RITUAL_SPEED_PERCENT);
        return 1f - pct / 100f;
    }

    /**
     * Damage reduction, summed percentage points.
     */
    public static float getDamageReductionPercent(@Nonnull SkillTreeComponent component) {
        return sumStat(component, SkillTreeStat.DAMAGE_REDUCTION_PERCENT);
    }

    /**
     * Qi cost reduction in percentage points. Summed bonuses are clamped to
     * {@link SkillTreeConfig#getQiCostReductionCapPercent()}, read live from
     * the config, so a runaway build can't reach zero-cost casting.
     */
    public static float getQiCostReductionPercent(@Nonnull SkillTreeComponent component) {
        // The cap is read on every call, so config changes take effect without re-unlocking. Only
        // an upper bound applies: a cap of 60 and a sum of 75 give 60.
        float cap = Cultivation.getSkillTreeConfig().get().getQiCostReductionCapPercent();
        float uncapped = sumStat(component, SkillTreeStat.QI_COST_REDUCTION_PERCENT);
        return Math.min(cap, uncapped);
    }

    /**
     * Global multiplier on LifeBound skill XP. 1.0f == no bonus;
     * {@link plugin.siren.ECS.SkillTree.SkillTreeStat#LIFEBOUND_XP_GAIN_PERCENT}
     * adds {@code pct/100} on top.
     */
    public static float getLifeBoundXpGainMultiplier(@Nonnull SkillTreeComponent component) {
        float pct = sumStat(component, SkillTreeStat.LIFEBOUND_XP_GAIN_PERCENT);
        return 1f + pct / 100f;
    }

    /**
     * Returns the summed vein-drain radius bonus from unlocked nodes,
     * truncated to an integer.
     */
    public static int getVeinDrainRadiusBonus(@Nonnull SkillTreeComponent component) {
        // The cast truncates toward zero: 2.7 gives 2 and -1.5 gives -1.
        return (int) sumStat(component, SkillTreeStat.VEIN_DRAIN_RADIUS);
    }

    /**
     * Walks the whole registry on every call, using the same unlocked filter as sumAllStats.
     * Returns 0 when nothing relevant is unlocked.
     */
    private static float sumStat(@Nonnull SkillTreeComponent component, @Nonnull SkillTreeStat stat) {
        float total = 0f;
        for (SkillNode node : SkillTreeRegistry.all()) {
            if (!component.isUnlocked(node.id())) continue;
            for (SkillNode.StatBonus b : node.bonuses()) {
                if (b.stat() == stat) total += b.amount();
            }
        }
        return total;
    }
}
