/*
 * Builds and updates a player's always-on cultivation HUD. `build` appends the palette-themed
 * layout document once. `refresh` then rebuilds every line from the player's components and the
 * feature managers, sets each row's visibility and text, and re-anchors the panel using a height
 * summed from the rows it just showed. The cauldron and tend methods send their own small updates
 * and set two flags, `cauldronShown` and `tendPromptShown`. `refresh` reads those flags, so the
 * panel's anchor only takes a cauldron or prompt change into account on the next `refresh`.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.ECS.HudPosition;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Fields.FieldPlot;
import plugin.siren.Utils.Fields.FieldsManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Quest.QuestChain;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestProgress;
import plugin.siren.Utils.Quest.QuestRegistry;
import plugin.siren.Utils.Quest.QuestStep;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SolarTerm.SolarTerm;
import plugin.siren.Utils.SolarTerm.SolarTermManager;
import plugin.siren.Utils.TechniqueChargeManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * The always-on cultivation HUD: realm, spiritual qi, ritual and charge bars,
 * and optional context lines.
 */
public class CultivationHud extends CustomUIHud {

    /**
     * Identifier handed to the superclass constructor when each HUD instance is created.
     */
    public static final String KEY = "plugin.siren:cultivation_hud";
    /**
     * Layout path passed through `CultivationAPI.document` together with the player's palette in
     * `build`.
     */
    private static final String DOCUMENT_PATH = "Hud/Cultivation/CultivationHud.ui";

    /** Ember slots in the tend prompt panel. */
    private static final int TEND_EMBER_SLOTS = 8;

    /** Whether the cauldron block is currently shown, so the height-driven anchor can include it. */
    private boolean cauldronShown = false;

    /** Whether the tend-the-pill prompt is shown on the cauldron block. */
    private boolean tendPromptShown = false;

    /**
     * Each instance belongs to one player and registers under the shared `KEY`.
     */
    public CultivationHud(@Nonnull PlayerRef playerRef) {
        super(playerRef, KEY);
    }

    @Override
    protected void build(@Nonnull UICommandBuilder commandBuilder) {
        // The reference can be null here, in which case no palette is looked up and the document
        // is requested with a null palette.
        Ref<EntityStore> ref = getPlayerRef().getReference();
        CultivationPalette palette = ref != null ? CultivationAPI.getPalette(ref.getStore(), ref) : null;
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
    }

    /**
     * Refreshes the HUD to the player's current cultivation state and
     * re-anchors it to its configured corner.
     */
    public void refresh(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                        @Nonnull CultivationComponent component, @Nullable CultivationStateComponent state) {
        // A fresh builder collects every change from this pass, and all of them are sent together
        // by the single `update` at the end.
        UICommandBuilder commandBuilder = new UICommandBuilder();

        // The realm line is made of two parameters, the rank label and the sub-rank label, both
        // resolved from the same component.
        commandBuilder.set("#CultivationHud #RealmLabel.TextSpans", Text.of("server.customUI.cultivation.hud.realm")
                .param("realm", CultivationManager.getRankLabel(store, ref, component))
                .param("stage", CultivationManager.getSubRankLabel(store, ref, component)));

        // While qi is spilling, the qi line shows the ceiling instead of the
        // next-breakthrough requirement.
        MeridianInjuryComponent hudInjuries = MeridianInjuryManager.getIfPresent(store, ref);
        // Computed once here because the injury line further down reuses it to choose its spilling
        // wording.
        boolean spilling = hudInjuries != null && hudInjuries.isSpilling();
        // Max level wins over spilling, and spilling wins over the normal requirement line, so
        // exactly one of the three qi wordings is set.
        if (CultivationManager.isMaxLevel(store, ref, component)) {
            commandBuilder.set("#CultivationHud #QiLabel.Text", Text.of("server.customUI.cultivation.hud.qiMax"));
        } else if (spilling) {
            // Qi is kept as a float for the percentage but shown truncated to an int.
            float hudQi = CultivationManager.getQi(store, ref, component);
            // The ceiling is truncated to an int before the division, so the percentage is
            // measured against the whole-number ceiling that is displayed.
            int hudCeiling = (int) MeridianInjuryManager.getQiCeiling(store, ref, component);
            // A non-positive ceiling yields 0 rather than dividing by zero; for example, qi 450
            // under a ceiling of 600 gives round(75.0) = 75.
            int hudPercent = hudCeiling <= 0
                    ? 0
                    : Math.round(hudQi / hudCeiling * 100f);
            commandBuilder.set("#CultivationHud #QiLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.qiCeiling")
                            .param("qi", (int) hudQi)
                            .param("ceiling", hudCeiling)
                            .param("percent", hudPercent)
                            .color(CultivationPalette.hex(CultivationAPI.getPalette(store, ref),
                                    CultivationPalette.Semantic.NEGATIVE, "#E88A7A")));
        } else {
            // The untruncated value feeds the percentage while the truncated one is displayed.
            float qi = CultivationManager.getQi(store, ref, component);
            int qiHave = (int) qi;
            int qiNeed = (int) CultivationManager.getQiRequiredForNext(store, ref, component);
            // For example, qi 123.7 against a requirement of 200 shows 123 and round(61.85) = 62
            // percent; a requirement of 0 or less shows 0 percent.
            int qiPercent = qiNeed <= 0 ? 0 : Math.round(qi / qiNeed * 100f);
            commandBuilder.set("#CultivationHud #QiLabel.TextSpans", Text.of("server.customUI.cultivation.hud.qi")
                    .param("qi", qiHave)
                    .param("required", qiNeed)
                    .param("percent", qiPercent));
        }

        // Show the first running ritual: breakthrough, advancement or refinement.
        float fraction = -1f;
        // `fraction` starts at -1 as a "no ritual" marker, and `ritualKey` stays null unless one
        // of the branches below runs.
        String ritualKey = null;
        // The else-if chain gives a fixed priority of breakthrough, then advancement, then
        // refinement, so at most one ritual is ever displayed.
        if (state != null && state.isBreakthroughAttempting()) {
            ritualKey = "server.customUI.cultivation.hud.breakthroughProgress";
            fraction = fractionOf(state.getBreakthroughProgressSeconds(),
                    CultivationManager.getBreakthroughDurationSeconds(store, ref, component));
        } else if (state != null && state.isAdvancementAttempting()) {
            ritualKey = "server.customUI.cultivation.hud.advancementProgress";
            fraction = fractionOf(state.getAdvancementProgressSeconds(),
                    CultivationManager.getAdvancementDurationSeconds(store, ref, component));
        } else if (state != null && state.isRefinementAttempting()) {
            ritualKey = "server.customUI.cultivation.hud.refinementProgress";
            // The refinement duration depends only on the target tier held in the state, not on
            // the player's cultivation component.
            fraction = fractionOf(state.getRefinementProgressSeconds(),
                    RefinementManager.getDurationSeconds(state.getRefinementTargetTier()));
        }
        // `fractionOf` never returns a negative value, so this is true exactly when one of the
        // branches ran, including when the duration is zero and the fraction is 0.
        boolean ritualActive = fraction >= 0f;
        // Visibility is set on every pass so that the block hides again once the ritual ends.
        commandBuilder.set("#CultivationHud #RitualBlock.Visible", ritualActive);
        if (ritualActive) {
            // The percentage is rounded from the clamped fraction; for example, 0.426 shows 43.
            commandBuilder.set("#CultivationHud #RitualLabel.TextSpans", Text.of(ritualKey)
                    .param("percent", Math.round(fraction * 100f)));
            // The bar gets the same clamped 0..1 fraction that the label rounds.
            commandBuilder.set("#CultivationHud #RitualBar.Value", fraction);
        }

        // Technique charge bar, with an overcharge warning once the charge
        // has gone past its ceiling.
        TechniqueChargeComponent hudCharge = store.getComponent(ref,
                TechniqueChargeComponent.getComponentType());
        // A technique is only resolved while the charge component reports that it is charging, so
        // a stale id on an idle component shows nothing.
        Technique hudCharging = hudCharge != null && hudCharge.isCharging()
                ? Technique.fromId(hudCharge.getTechniqueId()) : null;
        // The block appears only when the id resolved to a non-null technique.
        boolean chargeActive = hudCharging != null;
        commandBuilder.set("#CultivationHud #ChargeBlock.Visible", chargeActive);
        if (chargeActive) {
            TechniqueRule hudRule = TechniqueManager.getRule(hudCharging);
            // Elapsed charge is measured against the current wall-clock millis at the moment of
            // this refresh.
            float chargeSeconds = hudCharge.getChargeSeconds(System.currentTimeMillis());
            // A positive depth means the charge has passed its ceiling, and that depth drives the
            // warning percentage instead of the ratio.
            float spike = TechniqueChargeManager.getOverchargeDepth(
                    hudRule, store, ref, chargeSeconds);
            boolean overcharging = spike > 0f;
            if (overcharging) {
                commandBuilder.set("#CultivationHud #ChargeLabel.TextSpans",
                        Text.of("server.customUI.cultivation.hud.chargeOvercharge")
                                .param("technique", hudCharging.toNameMessage())
                                .param("percent", Math.round(spike * 100f))
                                .color(CultivationPalette.hex(CultivationAPI.getPalette(store, ref),
                                        CultivationPalette.Semantic.NEGATIVE, "#E88A7A")));
                // The bar is pinned full while overcharging, because the depth is not a fill
                // level.
                commandBuilder.set("#CultivationHud #ChargeBar.Value", 1f);
            } else {
                // The label switches to the "full" wording once the ratio reaches 1; the bar
                // receives the ratio as it comes back, with no clamping here.
                float ratio = TechniqueChargeManager.ratioOf(hudRule, chargeSeconds, store, ref);
                commandBuilder.set("#CultivationHud #ChargeLabel.TextSpans",
                        Text.of(ratio >= 1f
                                        ? "server.customUI.cultivation.hud.chargeFull"
                                        : "server.customUI.cultivation.hud.charge")
                                .param("technique", hudCharging.toNameMessage())
                                .param("percent", Math.round(ratio * 100f)));
                commandBuilder.set("#CultivationHud #ChargeBar.Value", ratio);
            }
        }

        // Context lines, each behind its own player toggle: the player's sect
        // and the qi-flow rate.
        CultivationSettingsComponent hudSettings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        // The player's own ref is looked up once here and reused by the sect, partner and
        // solar-term lines.
        PlayerRef selfRef = store.getComponent(ref, PlayerRef.getComponentType());
        // A missing or invalid ref means no sect lookup is made, so the sect line stays hidden.
        Sect beneathSect = selfRef != null && selfRef.isValid()
                ? SectManager.getSectOf(selfRef.getUuid()) : null;
        // With no settings component, every HUD toggle counts as on; the same pattern is used for
        // each toggle below.
        boolean sectActive = (hudSettings == null || hudSettings.isHudSectEnabled())
                && beneathSect != null;
        commandBuilder.set("#CultivationHud #SectLabel.Visible", sectActive);
        if (sectActive) {
            commandBuilder.set("#CultivationHud #SectLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.sect")
                            .param("sect", beneathSect.getName()));
        }
        // The flow line needs a strictly positive rate, so a zero or negative flow hides it.
        boolean flowActive = (hudSettings == null || hudSettings.isHudQiFlowEnabled())
                && state != null && state.getQiFlowPerSecond() > 0f;
        commandBuilder.set("#CultivationHud #QiFlowLabel.Visible", flowActive);
        if (flowActive) {
            // `Locale.ROOT` keeps the decimal point as a dot whatever the server locale is, and
            // `%.1f` rounds half-up, so a rate of 1.25 shows as "1.3".
            commandBuilder.set("#CultivationHud #QiFlowLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.qiFlow")
                            .param("rate", String.format(Locale.ROOT, "%.1f",
                                    state.getQiFlowPerSecond())));
        }

        // Readiness cue for a breakthrough, else an advancement; hidden during
        // a ritual, at max level, or when its toggle is off.
        boolean breakthroughReady = !ritualActive && (hudSettings == null
                || hudSettings.isHudReadinessEnabled())
                && !CultivationManager.isMaxLevel(store, ref, component)
                && CultivationManager.isReadyForBreakthrough(store, ref, component);
        // Advancement readiness is only checked when breakthrough readiness is false, so the two
        // cues never appear together.
        boolean advancementReady = !ritualActive && !breakthroughReady
                && (hudSettings == null || hudSettings.isHudReadinessEnabled())
                && !CultivationManager.isMaxLevel(store, ref, component)
                && CultivationManager.isReadyForAdvancement(store, ref, component);
        // Hidden whenever neither cue applies, including during a ritual, at max level, or when
        // the readiness toggle is off.
        commandBuilder.set("#CultivationHud #ReadyLabel.Visible",
                breakthroughReady || advancementReady);
        if (breakthroughReady || advancementReady) {
            commandBuilder.set("#CultivationHud #ReadyLabel.Text", Text.of(
                    breakthroughReady ? "server.customUI.cultivation.hud.readyBreakthrough"
                            : "server.customUI.cultivation.hud.readyAdvancement"));
        }

        // Partnered line; names the partner when marriage support is present,
        // otherwise falls back to the plain tagline.
        boolean hudPartnered = state != null && state.getPartneredWith() != null;
        // The line depends only on the state recording a partner, whether or not the marriage
        // integration is loaded.
        commandBuilder.set("#CultivationHud #PartnerLabel.Visible", hudPartnered);
        if (hudPartnered) {
            // The partner name is only looked up when the marriage integration reports that it is
            // present; a null or blank name falls back to the generic "partnered" line.
            String partnerLabel = selfRef != null && Cultivation.ifMarriage()
                    ? MarriageCompat.getPartnerName(selfRef.getUuid()) : null;
            commandBuilder.set("#CultivationHud #PartnerLabel.TextSpans",
                    partnerLabel != null && !partnerLabel.isBlank()
                            ? Text.of("server.customUI.cultivation.hud.partneredWith")
                                    .param("name", partnerLabel)
                            : Text.of("server.customUI.cultivation.hud.partnered"));
        }

        // Solar term and field resonance, shown only while standing inside
        // the player's own dwelling and only when they also hold a field plot.
        boolean solarTermActive = false;
        Message solarTermLine = null;
        Message tempoLine = null;
        // Both the solar-term feature and the fields feature must be enabled, and the player ref
        // must be valid, before any position or dwelling lookup is made.
        if (selfRef != null && selfRef.isValid()
                && SolarTermManager.isEnabled() && FieldsManager.isEnabled()) {
            TransformComponent hudTf = store.getComponent(ref,
                    TransformComponent.getComponentType());
            // The world is reached through the ref's own store rather than the accessor that was
            // passed in.
            Store<EntityStore> hudStore = ref.getStore();
            World hudWorld = hudStore != null
                    ? hudStore.getExternalData().getWorld() : null;
            if (hudTf != null && hudWorld != null) {
                Vector3d p = hudTf.getPosition();
                // The coordinate is floored before the int cast so that negative positions land in
                // the correct block; for example, x = -0.5 becomes -1 rather than 0 before it is
                // converted to a chunk coordinate.
                int cx = ChunkUtil.chunkCoordinate((int) Math.floor(p.x));
                int cz = ChunkUtil.chunkCoordinate((int) Math.floor(p.z));
                Dwelling home = DwellingManager.getPersonal(selfRef.getUuid());
                FieldPlot plot = FieldsManager.getPersonal(selfRef.getUuid());
                // All three conditions are required: a personal dwelling, a personal field plot,
                // and a dwelling that encloses the current chunk in this world by name.
                if (home != null && plot != null
                        && home.encloses(hudWorld.getName(), cx, cz)) {
                    // The flag is raised only here, so any earlier failed lookup leaves the line
                    // hidden and both messages null.
                    solarTermActive = true;
                    SolarTerm hudTerm = SolarTermManager.current();
                    // Resonance is evaluated for the plot at the current wall-clock time.
                    FieldsManager.ResonanceState hudRes = FieldsManager
                            .resonanceStateOf(plot, System.currentTimeMillis());
                    solarTermLine = Text.of(hudTerm.getNameKey());
                    // The switch covers the three resonance states, and each one maps to its own
                    // message key.
                    tempoLine = switch (hudRes) {
                        case RESONANT -> Text.of("server.cultivation.fields.resonance.resonant");
                        case AMBIENT -> Text.of("server.cultivation.fields.resonance.ambient");
                        case STILL -> Text.of("server.cultivation.fields.resonance.still");
                    };
                }
            }
        }
        // Visibility is always set, so walking out of the dwelling hides the line on the next
        // refresh.
        commandBuilder.set("#CultivationHud #SolarTermLabel.Visible", solarTermActive);
        if (solarTermActive) {
            commandBuilder.set("#CultivationHud #SolarTermLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.solarTerm")
                            .param("term", solarTermLine)
                            .param("resonance", tempoLine));
        }

        // The newest under-way chain's current step and progress, with the
        // count of other chains in flight. Toggle off reads no quest state.
        boolean questActive = hudSettings == null || hudSettings.isHudQuestEnabled();
        QuestProgress hudQuest = null;
        QuestChain hudChain = null;
        QuestStep hudStep = null;
        int hudExtraChains = 0;
        // With the quest toggle off, no quest component is read at all and the line stays hidden.
        if (questActive) {
            CultivationQuestComponent quests = QuestManager.getIfPresent(store, ref);
            if (quests != null) {
                QuestProgress newest = null;
                for (QuestProgress p : quests.getChains()) {
                    // Only chains whose state is 1 are counted and considered; every other state
                    // is skipped.
                    if (p.getState() != 1) continue;
                    hudExtraChains++;
                    // The newest chain is the one with the largest accepted time; on a tie, the
                    // chain seen first is kept.
                    if (newest == null || p.getAcceptedMillis() > newest.getAcceptedMillis()) {
                        newest = p;
                    }
                }
                if (newest != null) {
                    // Both the chain definition and the current step must resolve, otherwise no
                    // quest line is shown even though other chains were counted.
                    QuestChain questChain = QuestRegistry.get(newest.getChainId());
                    QuestStep questStep = questChain != null
                            ? questChain.getStep(newest.getStepIndex()) : null;
                    if (questChain != null && questStep != null) {
                        hudQuest = newest;
                        hudChain = questChain;
                        hudStep = questStep;
                        // The shown chain is taken out of the count; for example, three chains in
                        // state 1 show the newest one with "(+2)".
                        hudExtraChains--;
                    }
                }
            }
        }
        boolean questLine = hudQuest != null;
        commandBuilder.set("#CultivationHud #QuestLabel.Visible", questLine);
        if (questLine) {
            // No suffix is added when the shown chain is the only one.
            String extra = hudExtraChains > 0 ? " (+" + hudExtraChains + ")" : "";
            commandBuilder.set("#CultivationHud #QuestLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.questBlock")
                            .param("chain", Text.of(hudChain.getNameKey()))
                            .param("objective", QuestUiText.stepSummary(hudStep))
                            .param("progress", hudQuest.getStepProgress())
                            .param("target", hudStep.target())
                            .param("extra", extra));
        }

        // The carried injury with the longest remaining recovery, its mended
        // percentage, and how many other injuries are carried.
        boolean injuryActive = hudSettings == null || hudSettings.isHudInjuryEnabled();
        MeridianInjury hudInjury = null;
        float hudInjuryRemaining = 0f;
        int hudExtraInjuries = 0;
        // The injury line needs its toggle, the injury feature, and an injury component that is
        // present.
        if (injuryActive && MeridianInjuryManager.isEnabled() && hudInjuries != null) {
            // Every injury kind is checked; each one with positive remaining time counts as
            // carried, and the one with the longest remaining time is chosen, with ties going to
            // the earlier kind in declaration order.
            for (MeridianInjury kind : MeridianInjury.values()) {
                float remaining = MeridianInjuryManager.remainingSecondsOf(hudInjuries, kind);
                if (remaining <= 0f) continue;
                hudExtraInjuries++;
                if (hudInjury == null || remaining > hudInjuryRemaining) {
                    hudInjury = kind;
                    hudInjuryRemaining = remaining;
                }
            }
        }
        boolean injuryLine = hudInjury != null;
        commandBuilder.set("#CultivationHud #InjuryLabel.Visible", injuryLine);
        if (injuryLine) {
            // The shown injury is excluded from the suffix; for example, three carried injuries
            // show "(+2)", and a single one shows no suffix.
            String extra = hudExtraInjuries > 1 ? " (+" + (hudExtraInjuries - 1) + ")" : "";
            // The spilling wording is only used when the chosen injury is the cracked dantian;
            // while spilling, any other chosen injury uses the mended-percentage line.
            if (spilling && hudInjury == MeridianInjury.CRACKED_DANTIAN) {
                // While spilling, show the spill rate and the qi above the ceiling.
                float hudCeiling = MeridianInjuryManager.getQiCeiling(store, ref, component);
                // Qi at or below the ceiling shows an excess of 0, never a negative amount.
                float hudExcess = Math.max(0f,
                        CultivationManager.getQi(store, ref, component) - hudCeiling);
                commandBuilder.set("#CultivationHud #InjuryLabel.TextSpans",
                        Text.of("server.customUI.cultivation.hud.injurySpilling")
                                .param("injury", Text.of(hudInjury.getNameKey()))
                                .param("rate", String.format(Locale.ROOT, "%.1f",
                                        hudInjuries.getSpillRatePerSecond()))
                                .param("excess", (int) hudExcess)
                                .param("extra", extra));
            } else {
                MeridianConfig meridianCfg = Cultivation.getMeridianConfig().get();
                float hudFullTime = meridianCfg.getRecoveryMaxSeconds(hudInjury);
                // The mended share is one minus the clamped remaining share; for example, 150
                // seconds left of a 600-second full recovery gives 1 - 0.25 = 0.75, shown as 75. A
                // non-positive full time counts as fully mended.
                float hudMended = hudFullTime <= 0f ? 1f
                        : 1f - Math.max(0f, Math.min(1f, hudInjuryRemaining / hudFullTime));
                commandBuilder.set("#CultivationHud #InjuryLabel.TextSpans",
                        Text.of("server.customUI.cultivation.hud.injury")
                                .param("injury", Text.of(hudInjury.getNameKey()))
                                .param("percent", Math.round(hudMended * 100f))
                                .param("extra", extra));
            }
        }

        // Sense rows: the base sense line, the ritual verdict line, and the
        // precise qi bar, each shown only when it applies.
        boolean senseShown = state != null && state.isSenseActive()
                && (hudSettings == null || hudSettings.isHudSenseEnabled());
        // The precise and ritual sense rows can only show when the base sense row shows.
        boolean preciseSense = senseShown && state.isSensePrecise();
        boolean ritualSense = senseShown && state.getSenseRitualRequired() > 0f;
        // All three sense visibilities are set on every pass so that any of them can hide
        // independently.
        commandBuilder.set("#CultivationHud #SenseBlock.Visible", senseShown);
        commandBuilder.set("#CultivationHud #SenseRitualLabel.Visible", ritualSense);
        commandBuilder.set("#CultivationHud #SensePreciseBlock.Visible", preciseSense);
        if (ritualSense) {
            // The verdict chooses both the message key and the colour through the two helpers
            // below.
            int verdict = state.getSenseRitualVerdict();
            commandBuilder.set("#CultivationHud #SenseRitualLabel.TextSpans",
                    Text.of(senseRitualKey(verdict, state.isSensePrecise()))
                            .param("required", (int) state.getSenseRitualRequired())
                            .param("qi", (int) state.getSenseQi())
                            .color(senseRitualColour(CultivationAPI.getPalette(store, ref), verdict)));
        }
        if (senseShown) {
            // An alignment of 1 chooses the turbid wording; any other value uses the plain sense
            // line.
            commandBuilder.set("#CultivationHud #SenseLabel.TextSpans",
                    Text.of(state.getSenseAlignment() == 1
                                    ? "server.customUI.cultivation.hud.senseTurbid"
                                    : "server.customUI.cultivation.hud.sense")
                            .param("tier", Text.of(senseTierKey(state.getSenseTier())))
                            .param("quality", Text.of(senseQualityKey(state.getSenseRatio()))));
            // The precise row shows raw sensed qi against its maximum, and the bar uses the same
            // ratio that picked the quality band above.
            if (preciseSense) {
                commandBuilder.set("#CultivationHud #SenseQiLabel.TextSpans",
                        Text.of("server.customUI.cultivation.hud.senseQi")
                                .param("qi", (int) state.getSenseQi())
                                .param("maxQi", (int) state.getSenseMaxQi())
                                .param("percent", Math.round(state.getSenseRatio() * 100f)));
                commandBuilder.set("#CultivationHud #SenseBar.Value", state.getSenseRatio());
            }
        }

        // Treasure sense line, behind the same toggle as the sense rows.
        boolean treasureLine = state != null && state.isSenseTreasureActive()
                && (hudSettings == null || hudSettings.isHudSenseEnabled());
        // The treasure line shares the sense toggle but does not need the base sense row to be
        // active.
        commandBuilder.set("#CultivationHud #TreasureLabel.Visible", treasureLine);
        if (treasureLine) {
            // The vault flag only chooses the wording; the distance is shown as a whole number of
            // chunks.
            commandBuilder.set("#CultivationHud #TreasureLabel.TextSpans",
                    Text.of(state.isSenseTreasureVault()
                                    ? "server.customUI.cultivation.hud.treasureVault"
                                    : "server.customUI.cultivation.hud.treasureCache")
                            .param("distance", String.valueOf(state.getSenseTreasureDistanceChunks())));
        }

        // Heart-devil composure bar while it is armed.
        boolean composureShown = state != null && state.isHeartDevilComposureArmed();
        // Shown only while the heart-devil composure is armed; the fraction is measured against
        // the configured maximum.
        commandBuilder.set("#CultivationHud #ComposureBlock.Visible", composureShown);
        if (composureShown) {
            // For example, a composure of 30 against a maximum of 40 gives 0.75, shown as 75
            // percent; a maximum of 0 or less gives 0.
            float steadiness = fractionOf(state.getHeartDevilComposure(),
                    Cultivation.getBreakthroughConfig().get().getHeartDevilMaxComposure());
            commandBuilder.set("#CultivationHud #ComposureLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.composure")
                            .param("percent", Math.round(steadiness * 100f)));
            commandBuilder.set("#CultivationHud #ComposureBar.Value", steadiness);
        }

        // Dream trial composure bar while it is armed.
        boolean dreamComposureShown = state != null && state.isDreamTrialComposureArmed();
        commandBuilder.set("#CultivationHud #DreamComposureBlock.Visible", dreamComposureShown);
        if (dreamComposureShown) {
            // This works the same way as the heart-devil bar, but against the dream-trial
            // configuration's maximum composure.
            float dreamSteadiness = fractionOf(state.getDreamTrialComposure(),
                    Cultivation.getDreamTrialConfig().get().getDreamTrialMaxComposure());
            commandBuilder.set("#CultivationHud #DreamComposureLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.dreamComposure")
                            .param("percent", Math.round(dreamSteadiness * 100f)));
            commandBuilder.set("#CultivationHud #DreamComposureBar.Value", dreamSteadiness);
        }

        // Re-anchor the block to its configured corner, using a height built
        // from the rows currently shown.
        HudPosition hudPos = hudSettings != null
                ? hudSettings.getHudPosition() : HudPosition.TOP_RIGHT;
        // The height starts at a base of 76 and adds a fixed amount for each shown row. For
        // example, a sect line, a quest line and an active ritual give 76 + 17 + 17 + 34 = 144.
        // The anchor follows only the rows counted here, so a new row also needs its own term.
        int hudHeight = 76
                + (sectActive ? 17 : 0)
                + (flowActive ? 17 : 0)
                + (breakthroughReady || advancementReady ? 17 : 0)
                + (hudPartnered ? 17 : 0)
                + (solarTermActive ? 17 : 0)
                + (questLine ? 17 : 0)
                + (injuryLine ? 17 : 0)
                + (ritualActive ? 34 : 0)
                + (chargeActive ? 34 : 0)
                + (cauldronShown ? 68 : 0)
                // The tend prompt only counts under a visible cauldron.
                + (cauldronShown && tendPromptShown ? 44 : 0)
                // Sense rows and the treasure line.
                + (senseShown ? 21 : 0)
                + (ritualSense ? 17 : 0)
                + (preciseSense ? 30 : 0)
                + (treasureLine ? 17 : 0)
                + (composureShown ? 34 : 0)
                + (dreamComposureShown ? 34 : 0);
        // Player offsets are applied only when a settings component exists; otherwise the
        // top-right default is used without offsets.
        commandBuilder.setObject("#HudRoot.Anchor", hudSettings != null
                ? hudPos.toAnchor(hudHeight,
                        hudSettings.getHudOffsetX(), hudSettings.getHudOffsetY())
                : hudPos.toAnchor(hudHeight));

        // All the changes from this pass are sent together in one update.
        update(false, commandBuilder);
    }

    /**
     * Shows the brewing-cauldron block.
     *
     * @param pillName      the item-name message the block heads the panel with
     * @param progressFraction the brewing progress as a 0..1 fraction
     */
    public void showCauldron(@Nonnull Message pillName, float progressFraction) {
        // The flag is raised before sending so the next `refresh` counts the cauldron's height;
        // this method does not re-anchor the panel itself.
        this.cauldronShown = true;
        UICommandBuilder commandBuilder = new UICommandBuilder();
        commandBuilder.set("#CultivationHud #CauldronBlock.Visible", true);
        // The heading and bar are filled in the same batch that makes the block visible, so it
        // never appears empty.
        pushCauldronProgress(commandBuilder, pillName, progressFraction);
        update(false, commandBuilder);
    }

    /** Updates the cauldron block's heading, bar and tending gauge line as the pill brews. */
    public void updateCauldronProgress(@Nonnull Message pillName, float progressFraction,
                                       @Nonnull String gaugeGlyphs) {
        // Only text and the bar change here; visibility and the `cauldronShown` flag are left as
        // they are.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        pushCauldronProgress(commandBuilder, pillName, progressFraction);
        // The gauge glyph string is passed straight in as a message parameter.
        commandBuilder.set("#CultivationHud #CauldronGaugeLabel.TextSpans",
                Text.of("server.customUI.cultivation.hud.cauldronGauge").param("gauge", gaugeGlyphs));
        update(false, commandBuilder);
    }

    /**
     * Shared by the show and update paths, so both format the heading and the bar the same way.
     */
    private static void pushCauldronProgress(UICommandBuilder commandBuilder, Message pillName, float progressFraction) {
        // The percentage is rounded, for example 0.666 gives 67, while the bar receives the raw
        // fraction.
        commandBuilder.set("#CultivationHud #CauldronLabel.TextSpans",
                Text.of("server.customUI.cultivation.hud.cauldron")
                        .param("pill", pillName)
                        .param("percent", Math.round(progressFraction * 100f)));
        commandBuilder.set("#CultivationHud #CauldronBar.Value", progressFraction);
    }

    /** Hides the cauldron block and its tend prompt. */
    public void hideCauldron() {
        // Both flags are cleared, because the tend prompt's height is only counted under a visible
        // cauldron.
        this.cauldronShown = false;
        this.tendPromptShown = false;
        UICommandBuilder commandBuilder = new UICommandBuilder();
        commandBuilder.set("#CultivationHud #CauldronBlock.Visible", false);
        // The prompt is hidden in the same batch so it cannot stay visible without its cauldron.
        commandBuilder.set("#CultivationHud #TendPrompt.Visible", false);
        update(false, commandBuilder);
    }

    /** Shows the tend-the-pill prompt: its cue, key hints, and one lit ember
     *  per second of the window. */
    public void showTendPrompt(int windowSeconds) {
        // The 44 added for the prompt only counts at the next `refresh`, and only if
        // `cauldronShown` is also true.
        this.tendPromptShown = true;
        UICommandBuilder commandBuilder = new UICommandBuilder();
        commandBuilder.set("#CultivationHud #TendPrompt.Visible", true);
        commandBuilder.set("#CultivationHud #TendCueLabel.TextSpans",
                Text.of("server.customUI.cultivation.hud.tendCue"));
        commandBuilder.set("#CultivationHud #TendKeysLabel.TextSpans",
                Text.of("server.customUI.cultivation.hud.tendKeys"));
        // The initial ember count equals the window length in seconds.
        pushTendEmbers(commandBuilder, windowSeconds);
        update(false, commandBuilder);
    }

    /** Re-lights the ember panel to the seconds left in the cue — the live
     *  countdown, one ember per second. */
    public void updateTendCountdown(int secondsRemaining) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        // Only the ember visibilities are resent; the cue and key-hint labels keep their earlier
        // text.
        pushTendEmbers(commandBuilder, secondsRemaining);
        update(false, commandBuilder);
    }

    /** Lights the first {@code secondsRemaining} ember slots; the rest stay dark. */
    private static void pushTendEmbers(UICommandBuilder commandBuilder, int secondsRemaining) {
        // Slots are numbered 1 to 8 inclusive. For example, 5 seconds lights slots 1 to 5 and
        // hides slots 6 to 8. Zero or a negative count hides all of them, and any count above 8
        // lights all 8.
        for (int i = 1; i <= TEND_EMBER_SLOTS; i++) {
            commandBuilder.set("#CultivationHud #TendEmber" + i + ".Visible", i <= secondsRemaining);
        }
    }

    /** Hides the tend prompt; the cauldron block stays. */
    public void hideTendPrompt() {
        // The cauldron block and `cauldronShown` are left untouched.
        this.tendPromptShown = false;
        UICommandBuilder commandBuilder = new UICommandBuilder();
        commandBuilder.set("#CultivationHud #TendPrompt.Visible", false);
        update(false, commandBuilder);
    }

    /** Updates the sharp/steady/fumbled tally under the tend prompt. */
    public void updateTendTally(int sharp, int steady, int fumbled) {
        // The three counts are shown exactly as given, with no validation.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        commandBuilder.set("#CultivationHud #TendTallyLabel.TextSpans",
                Text.of("server.customUI.cultivation.hud.tendTally")
                        .param("sharp", sharp).param("steady", steady).param("fumbled", fumbled));
        update(false, commandBuilder);
    }

    /** Verdict key for the sense ritual line: 1 shallow, 2 depleted, otherwise ready. */
    private static String senseRitualKey(int verdict, boolean precise) {
        // Any verdict other than 1 or 2 reads as ready; the precise flag chooses the ".precise"
        // variant of each key.
        return switch (verdict) {
            case 1 -> precise ? "server.customUI.cultivation.hud.senseRitual.shallow.precise"
                    : "server.customUI.cultivation.hud.senseRitual.shallow";
            case 2 -> precise ? "server.customUI.cultivation.hud.senseRitual.depleted.precise"
                    : "server.customUI.cultivation.hud.senseRitual.depleted";
            default -> precise ? "server.customUI.cultivation.hud.senseRitual.ready.precise"
                    : "server.customUI.cultivation.hud.senseRitual.ready";
        };
    }

    /** Tier key for the base sense line: 1 rich, 2 dragon, otherwise normal. */
    private static String senseTierKey(int tier) {
        // Any tier other than 1 or 2 falls to the normal key.
        return switch (tier) {
            case 1 -> "server.customUI.cultivation.hud.sense.tier.rich";
            case 2 -> "server.customUI.cultivation.hud.sense.tier.dragon";
            default -> "server.customUI.cultivation.hud.sense.tier.normal";
        };
    }

    /** Quality band for the sensed qi ratio. */
    private static String senseQualityKey(float ratio) {
        // The lower bound of each band is inclusive. For example, 0.5 is "steady", exactly 0.85 is
        // "overflowing", and a negative ratio is "barren".
        if (ratio < 0.15f) return "server.customUI.cultivation.hud.sense.quality.barren";
        if (ratio < 0.35f) return "server.customUI.cultivation.hud.sense.quality.thin";
        if (ratio < 0.6f) return "server.customUI.cultivation.hud.sense.quality.steady";
        if (ratio < 0.85f) return "server.customUI.cultivation.hud.sense.quality.ample";
        return "server.customUI.cultivation.hud.sense.quality.overflowing";
    }

    /** Colour for the sense ritual line: negative when shallow, neutral when
     *  depleted, positive when ready. */
    private static String senseRitualColour(@Nullable CultivationPalette palette,
                                            int verdict) {
        // Each call passes a semantic slot together with its own default hex string, and the
        // palette may be null; verdicts follow the same 1/2/other mapping as the ritual key.
        return switch (verdict) {
            case 1 -> CultivationPalette.hex(palette,
                    CultivationPalette.Semantic.NEGATIVE, "#E88A7A");
            case 2 -> CultivationPalette.hex(palette,
                    CultivationPalette.Semantic.NEUTRAL, "#E4D6B0");
            default -> CultivationPalette.hex(palette,
                    CultivationPalette.Semantic.POSITIVE, "#7DFFC2");
        };
    }

    /**
     * Turns elapsed seconds into a bar fill clamped to 0..1, and is used by the ritual and
     * composure rows.
     */
    private static float fractionOf(float progressSeconds, float durationSeconds) {
        // A zero or negative duration returns 0 instead of dividing, so the row still shows as
        // active but empty.
        if (durationSeconds <= 0f) {
            return 0f;
        }
        // For example, 12 of 30 seconds gives 0.4, 45 of 30 clamps to 1, and negative progress
        // clamps to 0.
        return Math.max(0f, Math.min(1f, progressSeconds / durationSeconds));
    }
}
