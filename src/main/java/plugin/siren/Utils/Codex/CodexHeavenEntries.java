/*
 * Registers the heavenly oath and Heavenly Realm codex entries in the "path" category. Each body
 * callback reads its config at the time it runs and writes only a disabled note when the whole
 * feature is off. The oath page lists four oath kinds, each followed by a shared disabled note
 * when that kind's own switch is off, then the costs of breaking an oath. The Heavenly Realm page
 * turns the configured unlock realm name into a translated realm name when the name resolves.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.HeavenlyRealmConfig;
import plugin.siren.Utils.Config.OathConfig;
import plugin.siren.Utils.Text;

/**
 * Codex entries for the "path" category on what is sworn before and found beyond the heavens
 * (sort 600 to 700): heavenly oaths and the Heavenly Realm.
 */
final class CodexHeavenEntries {

    /** Prefix shared by every translation key in this class. */
    private static final String K = "server.customUI.cultivation.codex.";

    private CodexHeavenEntries() { }

    /**
     * Registers both entries, the oath entry first.
     */
    static void register() {
        oath();
        heavenlyRealm();
    }

    private static void oath() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:oath")
                .category("path")
                .sortOrder(600)
                .title(K + "oath.title")
                .summary(K + "oath.summary")
                .body(page -> {
                    OathConfig cfg = Cultivation.getOathConfig().get();
                    // The master switch is checked before any per-kind switch, so with oaths off
                    // none of the four kinds or breach costs appear.
                    if (!cfg.isOathsEnabled()) {
                        page.note(K + "oath.disabled");
                        return;
                    }
                    // A disabled kind still shows its paragraph, followed by the shared
                    // kindDisabledNote. The wagered duel's max wager stat is shown whether or not
                    // that kind is enabled. Both percentages go through formatNumber with "%"
                    // appended, and the flaw cure note always closes the page.
                    page.paragraph(K + "oath.body1")
                            .paragraph(K + "oath.body2")
                            .stat(K + "oath.offerExpiry", cfg.getOathOfferExpirySeconds())

                            // The four oaths, each with its own switch.
                            .heading(K + "oath.kinds")
                            .paragraph(K + "oath.nonAggression")
                            .noteIf(!cfg.isOathNonAggressionEnabled(), K + "oath.kindDisabledNote")
                            .paragraph(K + "oath.sectLoyalty")
                            .noteIf(!cfg.isOathSectLoyaltyEnabled(), K + "oath.kindDisabledNote")
                            .paragraph(K + "oath.wageredDuel")
                            .stat(K + "oath.maxWager", cfg.getOathMaxWager())
                            .noteIf(!cfg.isOathWageredDuelEnabled(), K + "oath.kindDisabledNote")
                            .paragraph(K + "oath.masterTeach")
                            .noteIf(!cfg.isOathMasterTeachEnabled(), K + "oath.kindDisabledNote")

                            // What breaking one costs.
                            .heading(K + "oath.breach")
                            .paragraph(K + "oath.breachBody")
                            .stat(K + "oath.breachQiLoss", CodexPage.formatNumber(cfg.getBreachQiLossPercent()) + "%")
                            .stat(K + "oath.breachKarma", cfg.getBreachKarmaSwing())
                            .stat(K + "oath.flawDuration", cfg.getFlawBaseDurationMinutes())
                            .stat(K + "oath.flawHeartDevil",
                                    CodexPage.formatNumber(cfg.getFlawHeartDevilRiskIncreasePercent()) + "%")
                            .note(K + "oath.flawCureNote");
                })
                .build());
    }

    private static void heavenlyRealm() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:heavenlyRealm")
                .category("path")
                .sortOrder(700)
                .title(K + "heavenlyRealm.title")
                .summary(K + "heavenlyRealm.summary")
                .body(page -> {
                    HeavenlyRealmConfig cfg = Cultivation.getHeavenlyRealmConfig().get();
                    // When the Heavenly Realm is off, the unlock realm name is never resolved.
                    if (!cfg.isHeavenEnabled()) {
                        page.note(K + "heavenlyRealm.disabled");
                        return;
                    }
                    // The unlock realm is configured by name; an unreadable name is shown as written.
                    CultivationRealm unlock = CultivationRealm.fromName(cfg.getHeavenUnlockRealm());
                    // If fromName finds no realm for the configured string, such as a misspelled
                    // name, the raw string goes into the stat instead of a translation key.
                    Message unlockName = unlock != null ? Text.of(unlock.getTranslationKey())
                            : Message.raw(cfg.getHeavenUnlockRealm());
                    // The ascension note appears only when ascension is required, while the return
                    // note is added to every enabled page.
                    page.paragraph(K + "heavenlyRealm.body1")
                            .paragraph(K + "heavenlyRealm.body2")
                            .stat(K + "heavenlyRealm.unlockRealm", unlockName)
                            .noteIf(cfg.isHeavenRequiresAscension(), K + "heavenlyRealm.ascensionNote")
                            .note(K + "heavenlyRealm.returnNote");
                })
                .build());
    }
}
