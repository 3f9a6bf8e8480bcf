package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.TalismanMasteryComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.Text;

/**
 * Stateless logic for talismans: the catalogue of inscribable talismans, the grade/element/charge
 * state stamped on a talisman stack ({@link TalismanMetadata}), potency, the inscribe roll, and the
 * talisman-mastery ladder ({@link TalismanMasteryComponent}).
 */
public final class TalismanManager {

	private TalismanManager() {}

	/**
	 * Talisman id (the {@code Effect} of the use interaction) to the item an inscription produces,
	 * in the order /cultivation talisman lists them.
	 */
	private static final Map<String, String> ITEM_IDS;
	static {
		Map<String, String> ids = new LinkedHashMap<>();
		ids.put("explosive", "Cultivation_ExplosiveTalisman");
		ids.put("flyingswordrecall", "Cultivation_SwordRecallTalisman");
		ids.put("barrier", "Cultivation_BarrierTalisman");
		ids.put("formationflag", "Cultivation_QiGatheringTalisman");
		ids.put("breathconcealing", "Cultivation_BreathConcealingTalisman");
		ids.put("concealing", "Cultivation_ConcealingTalisman");
		ids.put("cloudstep", "Cultivation_CloudstepTalisman");
		ITEM_IDS = Collections.unmodifiableMap(ids);
	}

	@Nonnull
	private static TalismanConfig config() {
		return Cultivation.getTalismanConfig().get();
	}

	/** Whether talismans are enabled at all. */
	public static boolean isEnabled() {
		return config().isTalismanEnabled();
	}

	/** Every inscribable talisman id, in catalogue order. */
	@Nonnull
	public static Set<String> talismanIds() {
		return ITEM_IDS.keySet();
	}

	/** Whether {@code talismanId} (already lower-cased by callers) is one of the catalogue's talismans. */
	public static boolean isKnownTalisman(@Nullable String talismanId) {
		return talismanId != null && ITEM_IDS.containsKey(talismanId);
	}

	/** The item an inscription of {@code talismanId} produces (case-insensitive), or null if unknown. */
	@Nullable
	public static String itemIdFor(@Nullable String talismanId) {
		return talismanId == null ? null : ITEM_IDS.get(talismanId.toLowerCase(Locale.ROOT).trim());
	}

	// =====================================================================
	// Stack state
	// =====================================================================

	@Nullable
	private static TalismanMetadata readMetadata(@Nullable ItemStack stack) {
		if (stack == null || stack.isEmpty()) return null;
		return stack.getFromMetadataOrNull(TalismanMetadata.KEYED_CODEC);
	}

	/** The grade a talisman was inscribed at; a crafted (never inscribed) talisman reads as YELLOW. */
	@Nonnull
	public static TalismanGrade readGrade(@Nullable ItemStack stack) {
		TalismanMetadata meta = readMetadata(stack);
		return meta == null ? TalismanGrade.YELLOW : meta.getGrade();
	}

	/** The element a talisman was inscribed with, or null for none. */
	@Nullable
	public static DaoElement readElement(@Nullable ItemStack stack) {
		TalismanMetadata meta = readMetadata(stack);
		return meta == null ? null : meta.getElement();
	}

	/** Uses a talisman of {@code grade} holds when fresh: base + one step per grade above yellow. */
	public static int getMaxCharges(@Nonnull TalismanGrade grade) {
		TalismanConfig cfg = config();
		return cfg.getChargesBase() + cfg.getChargesPerGradeStep() * grade.ordinal();
	}

	/**
	 * Charges left on a talisman. A crafted talisman carries no stamp and holds a fresh yellow
	 * talisman's charges; an empty stack holds none.
	 */
	public static int readRemainingCharges(@Nullable ItemStack stack) {
		if (stack == null || stack.isEmpty()) return 0;
		TalismanMetadata meta = readMetadata(stack);
		return meta == null ? getMaxCharges(TalismanGrade.YELLOW) : meta.getCharges();
	}

	/**
	 * Spends one charge of the held talisman. Returns the stack to write back with one charge less,
	 * or null when that was the last charge and the talisman is used up.
	 */
	@Nullable
	public static ItemStack consumeCharge(@Nonnull ItemStack stack, @Nonnull String talismanId) {
		int remaining = readRemainingCharges(stack) - 1;
		if (remaining <= 0) return null;
		TalismanMetadata meta = readMetadata(stack);
		TalismanMetadata updated = meta == null
				? new TalismanMetadata(TalismanGrade.YELLOW, null, remaining)
				: meta.withCharges(remaining);
		ItemStack spent = stack.withMetadata(TalismanMetadata.KEY, TalismanMetadata.CODEC, updated);
		return composeDisplay(spent, talismanId, updated);
	}

	/** A freshly inscribed talisman of {@code talismanId}: full charges, the grade and element stamped. */
	@Nonnull
	public static ItemStack createTalisman(@Nonnull String talismanId, @Nonnull TalismanGrade grade,
										   @Nullable DaoElement element) {
		String itemId = itemIdFor(talismanId);
		TalismanMetadata meta = new TalismanMetadata(grade, element, getMaxCharges(grade));
		ItemStack stamped = new ItemStack(itemId == null ? talismanId : itemId, 1)
				.withMetadata(TalismanMetadata.KEY, TalismanMetadata.CODEC, meta);
		return composeDisplay(stamped, talismanId, meta);
	}

	/** Stamps the display: grade prefix + item name, and a line with charges (and the element, if any). */
	@Nonnull
	private static ItemStack composeDisplay(@Nonnull ItemStack stack, @Nonnull String talismanId,
											@Nonnull TalismanMetadata meta) {
		ItemDisplayMetadata display = new ItemDisplayMetadata();
		display.setName(Message.join(Text.of(meta.getGrade().getTranslationKey()), Message.raw(" "),
				stack.getItem().getTranslationMessage()));
		Message desc = Text.of("server.cultivation.talisman.description")
				.param("talisman", Text.of("server.cultivation.talisman.name." + talismanId))
				.param("charges", String.valueOf(meta.getCharges()))
				.param("max", String.valueOf(getMaxCharges(meta.getGrade())));
		DaoElement element = meta.getElement();
		if (element != null) {
			desc = Message.join(desc, Message.raw(" "),
					Text.of("server.cultivation.talisman.elementDescription")
							.param("element", Text.of(element.getTranslationKey())));
		}
		display.setDescription(desc);
		return stack.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, display);
	}

	// =====================================================================
	// Potency + granted durations
	// =====================================================================

	/**
	 * How strongly a talisman of {@code grade} acts for the user at {@code ref}: the grade potency,
	 * raised by up to Mastery-Potency-Bonus-At-Max along the user's talisman-mastery ladder.
	 * Example: potency 1.6 at half the ladder with a 0.25 bonus gives 1.6 × 1.125 = 1.8.
	 */
	public static float getPotency(@Nonnull ComponentAccessor<EntityStore> accessor,
								   @Nonnull Ref<EntityStore> ref, @Nonnull TalismanGrade grade) {
		TalismanConfig cfg = config();
		return cfg.getGradePotency(grade) * (1f + cfg.getMasteryPotencyBonusAtMax() * getLadderFraction(accessor, ref));
	}

	/**
	 * Seconds a timed talisman grants: its configured base duration times the potency. Talismans
	 * without a configured duration grant 0.
	 */
	public static float getGrantedDurationSeconds(@Nonnull ComponentAccessor<EntityStore> accessor,
												  @Nonnull Ref<EntityStore> ref,
												  @Nonnull String talismanId,
												  @Nonnull TalismanGrade grade) {
		TalismanConfig cfg = config();
		float base = switch (talismanId) {
			case "breathconcealing" -> cfg.getBreathConcealingBaseDurationSeconds();
			case "concealing" -> cfg.getConcealingBaseDurationSeconds();
			default -> 0f;
		};
		return base * getPotency(accessor, ref, grade);
	}

	// =====================================================================
	// Inscribe roll
	// =====================================================================

	/** Outcome of the inscribe roll: a grade on success, or a failure that may be a botch. */
	public record InscribeRoll(boolean success, boolean botch, @Nullable TalismanGrade grade) {
	}

	/**
	 * Rolls a finished inscription. The failure chance is the base minus the mastery relief, never
	 * below the minimum; a failure botches with its own chance. On success the grade comes from the
	 * weighted mastery/affinity score with random jitter, banded by the grade thresholds.
	 */
	@Nonnull
	public static InscribeRoll rollInscribe(float masteryFraction01, float affinityShare01) {
		TalismanConfig cfg = config();
		float mastery = clamp01(masteryFraction01);
		float affinity = clamp01(affinityShare01);
		float failChance = cfg.getInscribeBaseFailureChance() - cfg.getInscribeMasteryFailureReductionAtMax() * mastery;
		failChance = Math.max(cfg.getInscribeMinFailureChance(), Math.min(1f, failChance));
		ThreadLocalRandom random = ThreadLocalRandom.current();
		if (random.nextFloat() < failChance) {
			return new InscribeRoll(false, random.nextFloat() < cfg.getInscribeBotchChanceOfFailure(), null);
		}
		float wM = cfg.getGradeMasteryWeight();
		float wA = cfg.getGradeAffinityWeight();
		float wSum = wM + wA;
		// Zero total weight falls back to 0 rather than dividing by zero.
		float score = wSum > 0f ? (wM * mastery + wA * affinity) / wSum : 0f;
		score += (random.nextFloat() - 0.5f) * 2f * cfg.getGradeRandomJitter();
		score = clamp01(score);
		TalismanGrade grade;
		// Tested from the highest threshold down, so the first one met wins.
		if (score >= cfg.getGradeThresholdHeaven()) grade = TalismanGrade.HEAVEN;
		else if (score >= cfg.getGradeThresholdEarth()) grade = TalismanGrade.EARTH;
		else if (score >= cfg.getGradeThresholdProfound()) grade = TalismanGrade.PROFOUND;
		else grade = TalismanGrade.YELLOW;
		return new InscribeRoll(true, false, grade);
	}

	/** The outcome of an interrupted inscription: always a failure, a botch with the botch chance. */
	@Nonnull
	public static InscribeRoll rollInterrupted() {
		return new InscribeRoll(false,
				ThreadLocalRandom.current().nextFloat() < config().getInscribeBotchChanceOfFailure(), null);
	}

	/**
	 * The share (0..1) of the cultivator's total Dao affinity that lies in {@code element}; 0
	 * without an element, a Dao component or any affinity at all.
	 */
	public static float getAffinityShare(@Nonnull ComponentAccessor<EntityStore> accessor,
										 @Nonnull Ref<EntityStore> ref, @Nullable DaoElement element) {
		if (element == null) return 0f;
		DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
		if (dao == null) return 0f;
		float total = 0f;
		for (DaoElement e : DaoElement.values()) {
			total += Math.max(0f, dao.getAffinity(e));
		}
		return total <= 0f ? 0f : clamp01(Math.max(0f, dao.getAffinity(element)) / total);
	}

	// =====================================================================
	// Mastery ladder
	// =====================================================================

	/** The player's talisman-mastery component, attached on first use. */
	@Nonnull
	public static TalismanMasteryComponent getOrCreateMastery(@Nonnull ComponentAccessor<EntityStore> accessor,
															  @Nonnull Ref<EntityStore> ref) {
		TalismanMasteryComponent component = accessor.getComponent(ref, TalismanMasteryComponent.getComponentType());
		if (component == null) {
			component = new TalismanMasteryComponent();
			accessor.putComponent(ref, TalismanMasteryComponent.getComponentType(), component);
		}
		return component;
	}

	/** XP needed to advance out of {@code currentLevel}; unreachable at the max level. */
	public static float getXpRequiredForNext(int currentLevel) {
		TalismanConfig cfg = config();
		if (currentLevel >= cfg.getMasteryMaxLevel()) return Float.MAX_VALUE;
		int exponent = Math.max(0, currentLevel - 1);
		return cfg.getMasteryBaseXpRequirement() * (float) Math.pow(cfg.getMasteryXpGrowthRate(), exponent);
	}

	/** Ladder position 0..1 (level 1 = 0, max = 1); 0 for a player who never inscribed. */
	public static float getLadderFraction(@Nonnull ComponentAccessor<EntityStore> accessor,
										  @Nonnull Ref<EntityStore> ref) {
		TalismanMasteryComponent component = accessor.getComponent(ref, TalismanMasteryComponent.getComponentType());
		if (component == null) return 0f;
		int max = config().getMasteryMaxLevel();
		if (max <= 1) return 1f;
		return clamp01((float) (component.getLevel() - 1) / (max - 1));
	}

	/** XP a finished inscription banks: success base plus per-grade steps, a fraction on failure, none on a botch. */
	public static float getInscribeXp(@Nonnull InscribeRoll roll) {
		TalismanConfig cfg = config();
		if (roll.success() && roll.grade() != null) {
			return cfg.getMasteryXpPerSuccess() + cfg.getMasteryXpPerGradeStep() * roll.grade().ordinal();
		}
		return roll.botch() ? 0f : cfg.getMasteryXpPerSuccess() * cfg.getMasteryXpFailureFraction();
	}

	/**
	 * Banks {@code amount} XP, levelling up as often as it allows with the surplus carried over.
	 * Sends the level-up line and returns the levels gained.
	 */
	public static int addXp(@Nonnull TalismanMasteryComponent component, @Nullable PlayerRef playerRef, float amount) {
		if (!Float.isFinite(amount) || amount <= 0f || component.isMaxLevel()) return 0;
		component.addXp(amount);
		int levelsGained = 0;
		while (!component.isMaxLevel()) {
			float required = getXpRequiredForNext(component.getLevel());
			if (component.getXp() < required) break;
			component.setXp(component.getXp() - required);
			component.setLevel(component.getLevel() + 1);
			levelsGained++;
		}
		if (levelsGained > 0 && playerRef != null && playerRef.isValid()) {
			playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.masteryLevelUp")
					.param("level", String.valueOf(component.getLevel())));
		}
		return levelsGained;
	}

	private static float clamp01(float v) {
		if (!Float.isFinite(v)) return 0f;
		return Math.max(0f, Math.min(1f, v));
	}
}
