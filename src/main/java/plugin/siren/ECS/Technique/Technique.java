/*
 * Builds a fixed, ordered catalogue of techniques when the class loads. Each public constant calls
 * register with an id, a fallback display name, translation keys for the name and description, a
 * TechniqueRule built by a technique family's rule factory, and the method to run as its
 * TechniqueEffect. register stores every instance in one static LinkedHashMap keyed by id. The
 * constants' declaration order is therefore the order all() returns and the order fromId searches.
 * Other code, such as the shapeshift techniques, reads a technique's id for log lines and its
 * toNameMessage for player text.
 */
package plugin.siren.ECS.Technique;

import com.hypixel.hytale.server.core.Message;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Text;

/**
 * The catalogue of techniques.
 *
 * <p>Every constant pairs a default {@link TechniqueRule} with the
 * {@link TechniqueEffect} that fires when the technique is cast.
 * Techniques are kept in registration order and looked up by id.</p>
 */
public class Technique {

    /**
     * This must be declared above the constants. Static fields initialize in textual order, and
     * every register call below needs this map to exist already, or class loading would fail with
     * a NullPointerException. LinkedHashMap keeps insertion order, which here is declaration
     * order.
     */
    private static final Map<String, Technique> REGISTRY = new LinkedHashMap<>();

    /**
     * Registered first, so it is first in all() and the first candidate fromId checks. Its rule
     * factory runs here, once, during class initialization, and every later getDefaultRule call
     * returns that same rule object.
     */
    public static final Technique ONE_STEP_THOUSAND_LI = register(
            "one_step_thousand_li",
            "One Step, a Thousand Li",
            "server.cultivation.technique.one_step.name",
            "server.cultivation.technique.one_step.description",
            BuiltInTechniques.oneStepRule(),
            BuiltInTechniques::oneStepThousandLi);

    /**
     * The display name normalizes to SWORDFLYING, the same as the id, so input such as "sword
     * flying" or "SWORD-FLYING" resolves to this technique through fromId.
     */
    public static final Technique SWORD_FLYING = register(
            "sword_flying",
            "Sword Flying",
            "server.cultivation.technique.sword_flying.name",
            "server.cultivation.technique.sword_flying.description",
            BuiltInTechniques.swordFlyingRule(),
            BuiltInTechniques::swordFlying);

    public static final Technique SWORD_QI_SLASH = register(
            "sword_qi_slash",
            "Sword Qi Slash",
            "server.cultivation.technique.sword_qi_slash.name",
            "server.cultivation.technique.sword_qi_slash.description",
            BuiltInTechniques.swordQiSlashRule(),
            BuiltInTechniques::swordQiSlash);

    public static final Technique NINE_HEAVENS_THUNDER_PALM = register(
            "nine_heavens_thunder_palm",
            "Nine Heavens Thunder Palm",
            "server.cultivation.technique.thunder_palm.name",
            "server.cultivation.technique.thunder_palm.description",
            BuiltInTechniques.thunderPalmRule(),
            BuiltInTechniques::thunderPalm);

    public static final Technique IRON_BODY = register(
            "iron_body",
            "Iron Body",
            "server.cultivation.technique.iron_body.name",
            "server.cultivation.technique.iron_body.description",
            BuiltInTechniques.ironBodyRule(),
            BuiltInTechniques::ironBody);

    public static final Technique CLOUD_STEP = register(
            "cloud_step",
            "Cloud Step",
            "server.cultivation.technique.cloud_step.name",
            "server.cultivation.technique.cloud_step.description",
            BuiltInTechniques.cloudStepRule(),
            BuiltInTechniques::cloudStep);

    public static final Technique HEALING_PULSE = register(
            "healing_pulse",
            "Healing Pulse",
            "server.cultivation.technique.healing_pulse.name",
            "server.cultivation.technique.healing_pulse.description",
            BuiltInTechniques.healingPulseRule(),
            BuiltInTechniques::healingPulse);

    public static final Technique QI_BARRIER = register(
            "qi_barrier",
            "Qi Barrier",
            "server.cultivation.technique.qi_barrier.name",
            "server.cultivation.technique.qi_barrier.description",
            BuiltInTechniques.qiBarrierRule(),
            BuiltInTechniques::qiBarrier);

    public static final Technique QI_INFUSION = register(
            "qi_infusion",
            "Qi Infusion",
            "server.cultivation.technique.qi_infusion.name",
            "server.cultivation.technique.qi_infusion.description",
            BuiltInTechniques.qiInfusionRule(),
            BuiltInTechniques::qiInfusion);

    /**
     * Meridian-Opening Art: the first {@link ChargedTechnique}, released
     * after a charge-up.
     */
    public static final Technique MERIDIAN_OPENING_ART = register(
            "meridian_opening_art",
            "Meridian-Opening Art",
            "server.cultivation.technique.meridian_opening_art.name",
            "server.cultivation.technique.meridian_opening_art.description",
            BuiltInTechniques.meridianOpeningArtRule(),
            ChargedTechnique.of(BuiltInTechniques::meridianOpeningArt));

    /**
     * Wrapped with ChargedTechnique.of like the Meridian-Opening Art, so the stored effect is the
     * wrapper's result rather than the bare qiBeam method reference.
     */
    public static final Technique QI_BEAM = register(
            "qi_beam",
            "Piercing Sun Qi Beam",
            "server.cultivation.technique.qi_beam.name",
            "server.cultivation.technique.qi_beam.description",
            FlashyTechniques.qiBeamRule(),
            ChargedTechnique.of(FlashyTechniques::qiBeam));

    public static final Technique MYRIAD_SWORDS = register(
            "myriad_swords",
            "Myriad Swords Return",
            "server.cultivation.technique.myriad_swords.name",
            "server.cultivation.technique.myriad_swords.description",
            FlashyTechniques.myriadSwordsRule(),
            ChargedTechnique.of(FlashyTechniques::myriadSwords));

    public static final Technique STARFALL_STRIKE = register(
            "starfall_strike",
            "Starfall Strike",
            "server.cultivation.technique.starfall_strike.name",
            "server.cultivation.technique.starfall_strike.description",
            FlashyTechniques.starfallStrikeRule(),
            ChargedTechnique.of(FlashyTechniques::starfallStrike));

    /**
     * This is a plain method reference, unlike HEAVEN_SHAKING_FIST below, which goes through
     * ChargedTechnique.of. The fist family mixes both forms.
     */
    public static final Technique CRASHING_MOUNTAIN_FIST = register(
            "crashing_mountain_fist",
            "Crashing Mountain Fist",
            "server.cultivation.technique.crashing_mountain_fist.name",
            "server.cultivation.technique.crashing_mountain_fist.description",
            FistTechniques.crashingMountainFistRule(),
            FistTechniques::crashingMountainFist);

    public static final Technique HUNDRED_RENDING_FISTS = register(
            "hundred_rending_fists",
            "Hundred Rending Fists",
            "server.cultivation.technique.hundred_rending_fists.name",
            "server.cultivation.technique.hundred_rending_fists.description",
            FistTechniques.hundredRendingFistsRule(),
            FistTechniques::hundredRendingFists);

    public static final Technique HEAVEN_SHAKING_FIST = register(
            "heaven_shaking_fist",
            "Heaven-Shaking Fist",
            "server.cultivation.technique.heaven_shaking_fist.name",
            "server.cultivation.technique.heaven_shaking_fist.description",
            FistTechniques.heavenShakingFistRule(),
            ChargedTechnique.of(FistTechniques::heavenShakingFist));

    public static final Technique BLAZING_LOTUS = register(
            "blazing_lotus",
            "Blazing Lotus",
            "server.cultivation.technique.blazing_lotus.name",
            "server.cultivation.technique.blazing_lotus.description",
            DaoAndRaceTechniques.blazingLotusRule(),
            DaoAndRaceTechniques::blazingLotus);

    public static final Technique FROZEN_DOMAIN = register(
            "frozen_domain",
            "Frozen Domain",
            "server.cultivation.technique.frozen_domain.name",
            "server.cultivation.technique.frozen_domain.description",
            DaoAndRaceTechniques.frozenDomainRule(),
            DaoAndRaceTechniques::frozenDomain);

    public static final Technique GOLDEN_EDGE = register(
            "golden_edge",
            "Golden Edge",
            "server.cultivation.technique.golden_edge.name",
            "server.cultivation.technique.golden_edge.description",
            DaoAndRaceTechniques.goldenEdgeRule(),
            DaoAndRaceTechniques::goldenEdge);

    public static final Technique GALE_REND = register(
            "gale_rend",
            "Gale Rend",
            "server.cultivation.technique.gale_rend.name",
            "server.cultivation.technique.gale_rend.description",
            DaoAndRaceTechniques.galeRendRule(),
            DaoAndRaceTechniques::galeRend);

    public static final Technique VENOM_MIST = register(
            "venom_mist",
            "Venom Mist",
            "server.cultivation.technique.venom_mist.name",
            "server.cultivation.technique.venom_mist.description",
            DaoAndRaceTechniques.venomMistRule(),
            DaoAndRaceTechniques::venomMist);

    public static final Technique THUNDERCLAP_DESCENT = register(
            "thunderclap_descent",
            "Thunderclap Descent",
            "server.cultivation.technique.thunderclap_descent.name",
            "server.cultivation.technique.thunderclap_descent.description",
            DaoAndRaceTechniques.thunderclapDescentRule(),
            DaoAndRaceTechniques::thunderclapDescent);

    public static final Technique MOUNTAIN_PRESS = register(
            "mountain_press",
            "Mountain Press",
            "server.cultivation.technique.mountain_press.name",
            "server.cultivation.technique.mountain_press.description",
            DaoAndRaceTechniques.mountainPressRule(),
            DaoAndRaceTechniques::mountainPress);

    public static final Technique VOID_DEVOUR = register(
            "void_devour",
            "Void Devour",
            "server.cultivation.technique.void_devour.name",
            "server.cultivation.technique.void_devour.description",
            DaoAndRaceTechniques.voidDevourRule(),
            DaoAndRaceTechniques::voidDevour);

    public static final Technique VERDANT_RENEWAL = register(
            "verdant_renewal",
            "Verdant Renewal",
            "server.cultivation.technique.verdant_renewal.name",
            "server.cultivation.technique.verdant_renewal.description",
            DaoAndRaceTechniques.verdantRenewalRule(),
            DaoAndRaceTechniques::verdantRenewal);

    public static final Technique FLOWING_CURRENT = register(
            "flowing_current",
            "Flowing Current",
            "server.cultivation.technique.flowing_current.name",
            "server.cultivation.technique.flowing_current.description",
            DaoAndRaceTechniques.flowingCurrentRule(),
            DaoAndRaceTechniques::flowingCurrent);

    public static final Technique BLOOD_DEVOUR = register(
            "blood_devour",
            "Blood Devour",
            "server.cultivation.technique.blood_devour.name",
            "server.cultivation.technique.blood_devour.description",
            DaoAndRaceTechniques.bloodDevourRule(),
            DaoAndRaceTechniques::bloodDevour);

    public static final Technique DIVINE_DESCENT = register(
            "divine_descent",
            "Divine Descent",
            "server.cultivation.technique.divine_descent.name",
            "server.cultivation.technique.divine_descent.description",
            DaoAndRaceTechniques.divineDescentRule(),
            DaoAndRaceTechniques::divineDescent);

    public static final Technique BOUNDLESS_POTENTIAL = register(
            "boundless_potential",
            "Boundless Potential",
            "server.cultivation.technique.boundless_potential.name",
            "server.cultivation.technique.boundless_potential.description",
            DaoAndRaceTechniques.boundlessPotentialRule(),
            DaoAndRaceTechniques::boundlessPotential);

    public static final Technique CORPSE_MIASMA = register(
            "corpse_miasma",
            "Corpse Miasma",
            "server.cultivation.technique.corpse_miasma.name",
            "server.cultivation.technique.corpse_miasma.description",
            RacialTechniques.corpseMiasmaRule(),
            RacialTechniques::corpseMiasma);

    public static final Technique IMMORTAL_RADIANCE = register(
            "immortal_radiance",
            "Immortal Radiance",
            "server.cultivation.technique.immortal_radiance.name",
            "server.cultivation.technique.immortal_radiance.description",
            RacialTechniques.immortalRadianceRule(),
            RacialTechniques::immortalRadiance);

    public static final Technique HUNDRED_TRIALS_BODY = register(
            "hundred_trials_body",
            "Hundred Trials Body",
            "server.cultivation.technique.hundred_trials_body.name",
            "server.cultivation.technique.hundred_trials_body.description",
            RacialTechniques.hundredTrialsBodyRule(),
            RacialTechniques::hundredTrialsBody);

    /**
     * The two shapeshift bodies - see {@link ShapeshiftTechniques}.
     */
    public static final Technique WHITE_TIGER_BODY = register(
            "white_tiger_body",
            "White Tiger Body",
            "server.cultivation.technique.white_tiger_body.name",
            "server.cultivation.technique.white_tiger_body.description",
            ShapeshiftTechniques.whiteTigerBodyRule(),
            ShapeshiftTechniques::whiteTigerBody);

    /**
     * The id demon_ape_body is the same string that demonApeBodyRule passes as the first
     * TechniqueRule argument. That rule also carries the Demon race and the off-race allowance,
     * and register stores it unchanged as the default rule.
     */
    public static final Technique DEMON_APE_BODY = register(
            "demon_ape_body",
            "Demon Ape Body",
            "server.cultivation.technique.demon_ape_body.name",
            "server.cultivation.technique.demon_ape_body.description",
            ShapeshiftTechniques.demonApeBodyRule(),
            ShapeshiftTechniques::demonApeBody);

    /**
     * The Pact set - see {@link PactTechniques}.
     */
    public static final Technique TWIN_SPIRIT_DESCENT = register(
            "twin_spirit_descent",
            "Twin Spirit Descent",
            "server.cultivation.technique.twin_spirit_descent.name",
            "server.cultivation.technique.twin_spirit_descent.description",
            PactTechniques.twinSpiritDescentRule(),
            PactTechniques::twinSpiritDescent);

    /**
     * The id and display name differ only in punctuation and case: yin_yang_reversion and Yin-Yang
     * Reversion both normalize to YINYANGREVERSION.
     */
    public static final Technique YIN_YANG_REVERSION = register(
            "yin_yang_reversion",
            "Yin-Yang Reversion",
            "server.cultivation.technique.yin_yang_reversion.name",
            "server.cultivation.technique.yin_yang_reversion.description",
            PactTechniques.yinYangReversionRule(),
            PactTechniques::yinYangReversion);

    /**
     * Its rule and effect come from DaoFusionTechniques, not PactTechniques, even though it sits
     * right after the Pact set.
     */
    public static final Technique DAO_FUSION_RITE = register(
            "dao_fusion_rite",
            "Dao Fusion Rite",
            "server.cultivation.technique.dao_fusion_rite.name",
            "server.cultivation.technique.dao_fusion_rite.description",
            DaoFusionTechniques.daoFusionRiteRule(),
            DaoFusionTechniques::daoFusionRite);

    public static final Technique VOIDSCAR_RECLAMATION = register(
            "voidscar_reclamation",
            "Voidscar Reclamation",
            "server.cultivation.technique.voidscar_reclamation.name",
            "server.cultivation.technique.voidscar_reclamation.description",
            BuiltInTechniques.voidscarReclamationRule(),
            BuiltInTechniques::voidscarReclamation);

    public static final Technique TRANSCENDENT_RECKONING = register(
            "transcendent_reckoning",
            "Transcendent Reckoning",
            "server.cultivation.technique.transcendent_reckoning.name",
            "server.cultivation.technique.transcendent_reckoning.description",
            BuiltInTechniques.transcendentReckoningRule(),
            BuiltInTechniques::transcendentReckoning);

    /**
     * The display name and id use different words. fromId accepts "grand_dao_convergence"
     * (GRANDDAOCONVERGENCE) or "Convergence of the Myriad Daos" (CONVERGENCEOFTHEMYRIADDAOS), but
     * not a blend such as "grand dao convergence of myriad daos".
     */
    public static final Technique GRAND_DAO_CONVERGENCE = register(
            "grand_dao_convergence",
            "Convergence of the Myriad Daos",
            "server.cultivation.technique.grand_dao_convergence.name",
            "server.cultivation.technique.grand_dao_convergence.description",
            BuiltInTechniques.grandDaoConvergenceRule(),
            BuiltInTechniques::grandDaoConvergence);

    /**
     * The registry key, and the first value fromId compares after normalizing.
     */
    private final String id;
    /**
     * The second value fromId compares, and the raw text toNameMessage shows when nameKey is null.
     */
    private final String displayName;
    /**
     * The translation key for the name; when it is null, player-facing names fall back to
     * displayName.
     */
    @Nullable
    private final String nameKey;
    @Nullable
    private final String descriptionKey;
    /**
     * Handed in by register and stored as is; nothing in this class copies or changes it.
     */
    private final TechniqueRule defaultRule;
    /**
     * The action run on cast; for charged techniques this is whatever ChargedTechnique.of
     * returned.
     */
    private final TechniqueEffect effect;

    private Technique(String id,
                      String displayName,
                      @Nullable String nameKey,
                      @Nullable String descriptionKey,
                      TechniqueRule defaultRule,
                      TechniqueEffect effect) {
        this.id = id;
        this.displayName = displayName;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.defaultRule = defaultRule;
        this.effect = effect;
    }

    /**
     * Public, so code elsewhere can add techniques after the constants. Such entries come after
     * the built-in ones in all() and in fromId's search order.
     */
    @Nonnull
    public static Technique register(@Nonnull String id,
                                     @Nonnull String displayName,
                                     @Nullable String nameKey,
                                     @Nullable String descriptionKey,
                                     @Nonnull TechniqueRule defaultRule,
                                     @Nonnull TechniqueEffect effect) {
        // computeIfAbsent makes the first registration of an id win. A second call with the same
        // id builds nothing, ignores all its other arguments and returns the existing instance, so
        // a duplicate id can neither replace a technique nor move it in the order.
        return REGISTRY.computeIfAbsent(id, key -> new Technique(
                id, displayName, nameKey, descriptionKey, defaultRule, effect));
    }

    public String getId() {
        return id;
    }

    /**
     * The fallback display name, used when a technique has no name key -
     * for player-facing output use {@link #toNameMessage()} instead.
     */
    public String getDisplayName() {
        return displayName;
    }

    @Nullable
    public String getNameKey() {
        return nameKey;
    }

    @Nullable
    public String getDescriptionKey() {
        return descriptionKey;
    }

    @Nonnull
    public TechniqueRule getDefaultRule() {
        return defaultRule;
    }

    @Nonnull
    public TechniqueEffect getEffect() {
        return effect;
    }

    /**
     * The translated display name for player-facing output; techniques
     * without a name key fall back to the plain display name.
     */
    @Nonnull
    public Message toNameMessage() {
        // The shapeshift messages pass this as their technique parameter, for example
        // Text.of("server.cultivation.technique.white_tiger_body.name"). A technique registered
        // with a null nameKey shows displayName verbatim, untranslated.
        return nameKey != null ? Text.of(nameKey) : Message.raw(displayName);
    }

    @Nonnull
    public static Collection<Technique> all() {
        // Returns the map's own values view, not a copy, in registration order, so it also
        // reflects techniques registered later through register.
        return REGISTRY.values();
    }

    /**
     * Resolves a technique by id or display name, ignoring case and any
     * non-alphanumeric characters.
     *
     * @param value the id or display name to look up
     * @return the matching technique, or {@code null} if none matches
     */
    @Nullable
    public static Technique fromId(@Nullable String value) {
        // Null, empty and whitespace-only input returns null before any normalization, so
        // normalize is never handed null from here.
        if (value == null || value.isBlank()) {
            return null;
        }
        // The input is normalized once, but each technique's id and display name are normalized
        // again on every call, so the cost grows with the number of registered techniques.
        String normalized = normalize(value);
        // A linear scan in registration order. The first technique whose id or display name
        // matches wins, which matters only if two of them normalize to the same text.
        for (Technique technique : REGISTRY.values()) {
            if (normalize(technique.id).equals(normalized) || normalize(technique.displayName).equals(normalized)) {
                return technique;
            }
        }
        return null;
    }

    private static String normalize(String value) {
        // Trims, upper-cases with Locale.ROOT so the result does not depend on the server locale,
        // then drops everything outside A-Z and 0-9, including underscores, spaces, hyphens,
        // commas and any non-ASCII letter. Example: "One Step, a Thousand Li" becomes
        // ONESTEPATHOUSANDLI, while the id one_step_thousand_li becomes ONESTEPTHOUSANDLI, so each
        // form matches only itself.
        return value.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
    }
}
