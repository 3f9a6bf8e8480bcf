/*
 * Builds a short, ordered list of Cultivation Compass cards for one player from live ECS
 * components and manager lookups, and registers an admin switch for the feature. compute checks
 * fifteen fixed rules in declaration order; each rule that fires adds a Candidate tagged with a
 * bucket, a realm tier and a running sequence number. Cards the player has dismissed are then
 * removed, the rest are sorted by bucket, tier and sequence, and the list is cut to MAX_SHOWN. The
 * meridian card comes from a helper that picks the injury with the most remaining recovery time
 * and reports how much has healed. Nothing is cached between calls, so each call reflects current
 * state.
 */
package plugin.siren.Utils.Compass;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AlchemyMasteryComponent;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.CultivationAchievementsComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Components.SeaComponent;
import plugin.siren.ECS.Components.TalismanMasteryComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.CompassConfig;
import plugin.siren.Utils.Config.LegacyConfig;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Legacy.LegacyManager;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Oath.OathManager;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Backend for the Cultivation Compass. Stateless — every call reads live
 * cultivation state.
 *
 * <ul>
 *   <li>definition: {@code CompassConfig} parameters + the fixed suggestion
 *       set ({@link #ALL_IDS})</li>
 *   <li>state: player {@code CultivationSettingsComponent} (dismissed set)
 *       + the capability components</li>
 *   <li>the {@code meta} line carries the concrete payoff</li>
 * </ul>
 */
public final class CompassManager {

    // ================================================================ ids
    public static final String ID_SECT_NONE = "compass_sect_none";
    /**
     * Each id is what compute passes to isCompassDismissed, so changing a string changes which
     * stored dismissal suppresses that card.
     */
    public static final String ID_BEAST_NONE = "compass_beast_none";
    public static final String ID_BODY_TEMPERING_NONE = "compass_body_tempering_none";
    public static final String ID_MERIDIAN_INJURY = "compass_meridian_injury";
    public static final String ID_TALISMAN_NONE = "compass_talisman_none";
    public static final String ID_ALCHEMY_NONE = "compass_alchemy_none";
    public static final String ID_DAO_NONE = "compass_dao_none";
    public static final String ID_OATH_NONE = "compass_oath_none";
    public static final String ID_MASTER_DISCIPLE_NONE = "compass_master_disciple_none";
    public static final String ID_RETREAT_NONE = "compass_retreat_none";
    public static final String ID_SEA_NONE = "compass_sea_none";
    public static final String ID_FORGING_NONE = "compass_forging_none";
    public static final String ID_WEAPONSPIRIT_NONE = "compass_weaponspirit_none";
    public static final String ID_SECT_FORMATION_NONE = "compass_sect_formation_none";
    public static final String ID_LEGACY_NO_HEIR = "compass_legacy_no_heir";

    /** Every suggestion id the compass can produce. */
    public static final Set<String> ALL_IDS = Set.of(
        ID_SECT_NONE, ID_BEAST_NONE, ID_BODY_TEMPERING_NONE,
        ID_MERIDIAN_INJURY, ID_TALISMAN_NONE, ID_ALCHEMY_NONE,
        ID_DAO_NONE, ID_OATH_NONE, ID_MASTER_DISCIPLE_NONE,
        ID_RETREAT_NONE, ID_SEA_NONE, ID_FORGING_NONE,
        ID_WEAPONSPIRIT_NONE, ID_SECT_FORMATION_NONE, ID_LEGACY_NO_HEIR);

    // ============================================================ sorting
    /** Bucket order: actionable now → never engaged, relevant → never engaged, later. */
    private static final int BUCKET_ACTIONABLE_NOW = 0;
    /**
     * These values matter only through the ascending sort, so a lower number shows first;
     * tierRealm affects order only inside BUCKET_NEVER_ENGAGED_RELEVANT.
     */
    private static final int BUCKET_NEVER_ENGAGED_RELEVANT = 1;
    private static final int BUCKET_NEVER_ENGAGED_LATER = 2;

    /** Hard cap on cards shown. */
    public static final int MAX_SHOWN = 3;

    /**
     * Instantiation is blocked because every member is static and no per-instance state exists.
     */
    private CompassManager() {
        // Static-only API surface.
    }

    /**
     * The flag is read from the config holder on every call, so a change made through the admin
     * field takes effect on the next compute.
     */
    public static boolean isEnabled() {
        return Cultivation.getCompassConfig().get().isCompassEnabled();
    }

    /**
     * Register the Cultivation Compass admin config section.
     */
    public static void registerBuiltins() {
        // The admin field writes straight to the compass config, so this is the only hook needed
        // for the toggle to appear in the admin UI.
        registerAdminConfigSection();
    }

    // ===================================================== suggestion model

    /** Where a card's action leads. */
    public enum PageTarget { SECT, DAO_COMPREHENSION, SEA, FORMATIONS, DAO_INHERITANCE }

    /** What a card's primary button does. */
    public enum ActionKind {
        /** Open a cultivation page from the root. */
        OPEN_PAGE,
        /** Open a codex entry. */
        OPEN_CODEX,
        /** Informational only — no navigation target. */
        NONE
    }

    /**
     * One computed card with its title and meta messages.
     */
    public record Suggestion(
        @Nonnull String id,
        @Nonnull Message title,
        @Nonnull Message meta,
        @Nonnull ActionKind actionKind,
        @Nullable PageTarget pageTarget,
        @Nullable String codexEntryId
    ) {}

    /** Internal candidate with its ordering metadata. */
    private record Candidate(int bucket, int tierRealm, int declarationOrder,
                             @Nonnull Suggestion suggestion) {}

    // ================================================================ API

    /**
     * Compute the current suggestion list for {@code ref}, bucket-sorted,
     * dismissed entries excluded, capped at {@link #MAX_SHOWN}.
     *
     * @param store the ECS store holding {@code ref}
     * @param ref   the player's entity ref (must carry {@link PlayerRef})
     * @return zero to {@value #MAX_SHOWN} suggestions; empty list when the
     *         compass is disabled or every rule is satisfied
     */
    @Nonnull
    public static List<Suggestion> compute(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref
    ) {
        // The early exits return an immutable empty list, while the normal path returns a new
        // ArrayList, so callers should not depend on being able to modify the result.
        if (!isEnabled()) return List.of();

        // The UUID is required by the sect, oath, master-disciple and legacy lookups, so a missing
        // or invalid PlayerRef yields no cards rather than a partial list.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return List.of();
        UUID uuid = playerRef.getUuid();

        // Any of these three components may be absent; rules that read achievements treat a
        // missing component as a zero count, a missing settings component means nothing is
        // dismissed, and a missing cultivation component skips the legacy rule.
        CultivationSettingsComponent settings = store.getComponent(ref,
            CultivationSettingsComponent.getComponentType());
        CultivationAchievementsComponent achievements = store.getComponent(ref,
            CultivationAchievementsComponent.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref,
            CultivationComponent.getComponentType());

        List<Candidate> candidates = new ArrayList<>();
        // order is incremented only when a rule fires, so the values say only which card was
        // declared earlier; their exact numbers carry no meaning.
        int order = 0;

        // ---- F.1 sect (declared first → wins the same-bucket tie).
        if (SectManager.getSectOf(uuid) == null) {
            // Bucket 0 cards pass tier 0, which the comparator ignores outside the relevant
            // bucket.
            candidates.add(new Candidate(BUCKET_ACTIONABLE_NOW, 0, order++,
                new Suggestion(ID_SECT_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.sectNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.sectNone.meta"),
                    ActionKind.OPEN_PAGE, PageTarget.SECT, null)));
        }

        // ---- F.2 beast.
        if (achievements == null || achievements.getBeastsBound() == 0) {
            // A missing achievements component counts as zero beasts bound, so a fresh player sees
            // this card.
            candidates.add(new Candidate(BUCKET_ACTIONABLE_NOW, 0, order++,
                new Suggestion(ID_BEAST_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.beastNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.beastNone.meta"),
                    ActionKind.OPEN_CODEX, null, "cultivation:beasts")));
        }

        // ---- F.3 body tempering.
        BodyTemperingComponent body = store.getComponent(ref,
            BodyTemperingComponent.getComponentType());
        // The exact comparison with 0f means any positive lifetime XP, however small, removes the
        // card.
        if (body == null || body.getLifetimeXp() == 0f) {
            candidates.add(new Candidate(BUCKET_ACTIONABLE_NOW, 0, order++,
                new Suggestion(ID_BODY_TEMPERING_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.bodyTemperingNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.bodyTemperingNone.meta"),
                    ActionKind.OPEN_CODEX, null, "cultivation:bodyTempering")));
        }

        // ---- F.4 meridian injury — dynamic informational card with the
        //      worst meridian named + recovered %. Only when the meridian
        //      system is enabled and an injury is carried.
        Suggestion injury = buildMeridianInjurySuggestion(store, ref);
        // A null result means the meridian system is off or no injury is carried, so no card is
        // added and order is not advanced.
        if (injury != null) {
            candidates.add(new Candidate(BUCKET_ACTIONABLE_NOW, 0, order++, injury));
        }

        // ---- F.5 talisman — ranked relevant from Qi Condensation.
        TalismanMasteryComponent talisman = store.getComponent(ref,
            TalismanMasteryComponent.getComponentType());
        // Unlike alchemy, only a missing component triggers this card; once the component exists,
        // the card never appears, whatever it holds.
        if (talisman == null) {
            // The tier is the realm enum ordinal, and in the relevant bucket a smaller ordinal
            // sorts ahead of declaration order, so a later-declared card with a smaller tier can
            // jump ahead of talisman.
            int tier = CultivationRealm.QI_CONDENSATION.ordinal();
            candidates.add(new Candidate(BUCKET_NEVER_ENGAGED_RELEVANT, tier,
                order++, new Suggestion(ID_TALISMAN_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.talismanNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.talismanNone.meta"),
                    ActionKind.OPEN_CODEX, null, "cultivation:talismans")));
        }

        // ---- F.6 alchemy — ranked relevant from Qi Condensation.
        AlchemyMasteryComponent alchemy = store.getComponent(ref,
            AlchemyMasteryComponent.getComponentType());
        if (alchemy == null || alchemy.getLifetimeXp() == 0f) {
            int tier = CultivationRealm.QI_CONDENSATION.ordinal();
            candidates.add(new Candidate(BUCKET_NEVER_ENGAGED_RELEVANT, tier,
                order++, new Suggestion(ID_ALCHEMY_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.alchemyNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.alchemyNone.meta"),
                    ActionKind.OPEN_CODEX, null, "cultivation:alchemy")));
        }

        // ---- F.7 dao comprehension — ranked relevant from Body Refinement.
        DaoComprehensionComponent dao = store.getComponent(ref,
            DaoComprehensionComponent.getComponentType());
        // Engagement here means at least one comprehended key; a component with an empty key
        // collection still shows the card.
        if (dao == null || dao.getComprehendedKeys().isEmpty()) {
            int tier = CultivationRealm.BODY_REFINEMENT.ordinal();
            candidates.add(new Candidate(BUCKET_NEVER_ENGAGED_RELEVANT, tier,
                order++, new Suggestion(ID_DAO_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.daoNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.daoNone.meta"),
                    ActionKind.OPEN_PAGE, PageTarget.DAO_COMPREHENSION, null)));
        }

        // ---- F.8 oath — ranked relevant from Qi Condensation.
        if (OathManager.getActiveOaths(uuid).isEmpty()) {
            // Only currently active oaths count, so a player whose oaths have all ended sees the
            // card again.
            int tier = CultivationRealm.QI_CONDENSATION.ordinal();
            candidates.add(new Candidate(BUCKET_NEVER_ENGAGED_RELEVANT, tier,
                order++, new Suggestion(ID_OATH_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.oathNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.oathNone.meta"),
                    ActionKind.OPEN_CODEX, null, "cultivation:oath")));
        }

        // ---- F.9 master-disciple — ranked at Foundation, neither role held.
        if (MasterDiscipleManager.getMasterOf(uuid) == null
            && MasterDiscipleManager.getDisciplesOf(uuid).isEmpty()) {
            // Both roles must be empty, so a player who has a master or at least one disciple gets
            // no card.
            int tier = CultivationRealm.FOUNDATION_ESTABLISHMENT.ordinal();
            candidates.add(new Candidate(BUCKET_NEVER_ENGAGED_RELEVANT, tier,
                order++, new Suggestion(ID_MASTER_DISCIPLE_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.masterDiscipleNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.masterDiscipleNone.meta"),
                    ActionKind.OPEN_CODEX, null, "cultivation:lineage")));
        }

        // ---- F.10 retreat — ranked relevant from Body Refinement.
        if (achievements == null || achievements.getRetreatsCompleted() == 0) {
            int tier = CultivationRealm.BODY_REFINEMENT.ordinal();
            candidates.add(new Candidate(BUCKET_NEVER_ENGAGED_RELEVANT, tier,
                order++, new Suggestion(ID_RETREAT_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.retreatNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.retreatNone.meta"),
                    ActionKind.OPEN_CODEX, null, "cultivation:retreat")));
        }

        // ---- F.11 Dao Sea. Engaged = at least one Dao carved
        //      (carvedStageMask != 0).
        SeaComponent sea = store.getComponent(ref, SeaComponent.getComponentType());
        // Any nonzero bit in the carved-stage mask counts as engaged, matching the
        // at-least-one-Dao rule in the comment above.
        if (sea == null || sea.getCarvedStageMask() == 0) {
            candidates.add(new Candidate(BUCKET_NEVER_ENGAGED_LATER, 0, order++,
                new Suggestion(ID_SEA_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.seaNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.seaNone.meta"),
                    ActionKind.OPEN_PAGE, PageTarget.SEA, null)));
        }

        // ---- F.12 forging.
        if (achievements == null || achievements.getTimesForged() == 0) {
            candidates.add(new Candidate(BUCKET_NEVER_ENGAGED_LATER, 0, order++,
                new Suggestion(ID_FORGING_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.forgingNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.forgingNone.meta"),
                    ActionKind.OPEN_CODEX, null, "cultivation:forging")));
        }

        // ---- F.13 weapon spirit.
        if (achievements == null || achievements.getWeaponSpiritsBonded() == 0) {
            candidates.add(new Candidate(BUCKET_NEVER_ENGAGED_LATER, 0, order++,
                new Suggestion(ID_WEAPONSPIRIT_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.weaponSpiritNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.weaponSpiritNone.meta"),
                    ActionKind.OPEN_CODEX, null, "cultivation:weaponSpirit")));
        }

        // ---- F.14 sect formation — only when sect-bound.
        if (SectManager.getSectOf(uuid) != null
            && (achievements == null || achievements.getFormationsPlaced() == 0)) {
            // This rule requires a sect while F.1 requires none, so the two cards complement each
            // other instead of appearing together for the same lookup result.
            candidates.add(new Candidate(BUCKET_NEVER_ENGAGED_LATER, 0, order++,
                new Suggestion(ID_SECT_FORMATION_NONE,
                    Text.of("server.customUI.cultivation.compass.suggestion.sectFormationNone.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.sectFormationNone.meta"),
                    ActionKind.OPEN_PAGE, PageTarget.FORMATIONS, null)));
        }

        // ---- F.15 legacy heir — at or above the configured minimum retiring
        //      realm, no heir designated.
        if (cultivation != null
            && cultivation.getRealm().ordinal()
                >= Cultivation.getLegacyConfig().get().getLegacyMinRetiringRealmOrdinal()
            && LegacyManager.getHeir(uuid) == null) {
            // The realm ordinal is compared with the configured minimum inclusively; with a
            // minimum of 3, a realm ordinal of 3 qualifies and 2 does not, and the card stays
            // until LegacyManager reports an heir.
            candidates.add(new Candidate(BUCKET_NEVER_ENGAGED_LATER, 0, order++,
                new Suggestion(ID_LEGACY_NO_HEIR,
                    Text.of("server.customUI.cultivation.compass.suggestion.legacyNoHeir.title"),
                    Text.of("server.customUI.cultivation.compass.suggestion.legacyNoHeir.meta"),
                    ActionKind.OPEN_PAGE, PageTarget.DAO_INHERITANCE, null)));
        }

        // ---- Assemble: drop dismissed, stable-sort by the fixed key, cap.
        List<Candidate> visible = new ArrayList<>();
        // Dismissed cards are removed before sorting and capping, so they never take one of the
        // MAX_SHOWN slots; if the top card of four is dismissed, the next three fill the list.
        for (Candidate candidate : candidates) {
            // A null settings component skips the dismissal check entirely, so every candidate
            // stays visible.
            if (settings != null && settings.isCompassDismissed(candidate.suggestion().id())) {
                continue;
            }
            visible.add(candidate);
        }
        // Stable sort: bucket ASC, then tier-realm ASC for the relevant
        // bucket (unused elsewhere), then declaration order ASC.
        visible.sort(Comparator
            .comparingInt(Candidate::bucket)
            .thenComparingInt(c -> c.bucket() == BUCKET_NEVER_ENGAGED_RELEVANT
                ? c.tierRealm() : Integer.MIN_VALUE)
            .thenComparingInt(Candidate::declarationOrder));

        // The sort key places every card outside the relevant bucket at tier Integer.MIN_VALUE,
        // which makes declaration order the only tiebreak there.
        List<Suggestion> result = new ArrayList<>();
        // Example: a player with no sect, no achievements component and no body component produces
        // sect, beast and body-tempering cards in bucket 0 with orders 0, 1 and 2; they fill all
        // three slots and every later bucket is cut off.
        for (int i = 0; i < visible.size() && i < MAX_SHOWN; i++) {
            result.add(visible.get(i).suggestion());
        }
        return result;
    }

    /**
     * Build the MeridianInjury suggestion: worst remaining injury + its
     * recovered %.
     */
    @Nullable
    private static Suggestion buildMeridianInjurySuggestion(
        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref
    ) {
        // The enabled check comes first, so an injury component left over while the system is off
        // does not produce a card.
        if (!MeridianInjuryManager.isEnabled()) return null;
        MeridianInjuryComponent injury = store.getComponent(ref,
            MeridianInjuryComponent.getComponentType());
        // countCarried lets the method skip the per-meridian scan when nothing is carried.
        if (injury == null || MeridianInjuryManager.countCarried(injury) == 0) return null;

        // Find the worst (longest remaining) meridian.
        MeridianInjury worst = null;
        // Starting at 0 means only strictly positive remaining time can be chosen; when two
        // meridians tie, the strict comparison keeps the one that comes first in values().
        float worstRemaining = 0f;
        for (MeridianInjury candidate : MeridianInjury.values()) {
            float remaining = MeridianInjuryManager.remainingSecondsOf(injury, candidate);
            if (remaining > worstRemaining) {
                worstRemaining = remaining;
                worst = candidate;
            }
        }
        // A carried count above zero with no positive remaining time on any meridian still yields
        // no card.
        if (worst == null) return null;

        MeridianConfig cfg = Cultivation.getMeridianConfig().get();
        // The recovery maximum is looked up for the chosen meridian, so the percentage is relative
        // to that meridian's own full recovery time.
        float max = cfg.getRecoveryMaxSeconds(worst);
        // A nonpositive maximum is treated as fully recovered, which also avoids dividing by zero;
        // otherwise the remaining ratio is clamped to 0..1, so remaining time beyond the maximum
        // shows 0 percent instead of a negative value.
        float recoveredFraction = max <= 0f
            ? 1f : 1f - Math.max(0f, Math.min(1f, worstRemaining / max));
        // Example: a maximum of 600 s and 150 s remaining gives 1 - 0.25 = 0.75, which rounds to
        // 75 percent.
        int percent = Math.round(recoveredFraction * 100f);

        // The meridian name is passed as a translated message, so it is localized along with the
        // surrounding text.
        Message meta = Text.of("server.customUI.cultivation.compass.suggestion.meridianInjury.meta")
            .param("injury", Text.of(worst.getNameKey()))
            .param("percent", percent);

        // No navigation target: the card is informational + still dismissable.
        return new Suggestion(ID_MERIDIAN_INJURY,
            Text.of("server.customUI.cultivation.compass.suggestion.meridianInjury.title"),
            meta, ActionKind.NONE, null, null);
    }

    // ============================================================ admin UI

    private static void registerAdminConfigSection() {
        // The getter lambda calls holder.get() on every read, while the setter method reference
        // evaluates holder.get() once, here, and keeps writing to that instance; holder::save is
        // the callback that persists changes.
        Config<CompassConfig> holder = Cultivation.getCompassConfig();
        CultivationAPI.registerAdminConfigSection(CultivationAPI.newAdminConfigSection(
            "Cultivation:Compass",
            "server.customUI.cultivation.admin.section.compass",
            "server.customUI.cultivation.admin.section.compassHint",
            100_000,
            holder::save,
            List.of(
                CultivationAPI.newAdminBooleanField(
                    "Cultivation:CompassEnabled",
                    Message.translation("server.customUI.cultivation.admin.field.compassEnabled"),
                    () -> holder.get().isCompassEnabled(),
                    holder.get()::setCompassEnabled))
        ));
    }
}
