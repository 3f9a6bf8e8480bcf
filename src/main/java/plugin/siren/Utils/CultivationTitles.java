/*
 * Builds the catalogue of built-in cultivation titles and registers each one with CultivationAPI.
 * Each title is made with CultivationTitle.builder from a namespaced id, a translatable name, an
 * optional section, an unlocked predicate and a hint. The predicates read the player's ECS
 * components (cultivation, ascension, dao) or, for sect titles, sect membership by player UUID,
 * and report whether the title is earned. registerBuiltins is the single entry point that runs
 * every group in turn.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.GrandDao.GrandDaoManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;

public final class CultivationTitles {

    private CultivationTitles() {
    }

    /**
     * Calls each group registrar in a fixed order, so titles reach CultivationAPI in that order;
     * each call registers new titles, so running this twice asks the API to register every id
     * again.
     */
    public static void registerBuiltins() {
        registerWandererTitle();
        registerRealmTitles();
        registerCapstoneTitle();
        registerAscensionTitles();
        registerTranscendentTitle();
        registerGrandDaoTitle();
        registerPathTitles();
        registerElementTitles();
        registerPersonalDaoTitles();
        registerSectTitles();
    }

    private static void registerWandererTitle() {
        CultivationAPI.registerTitle(
            CultivationTitle.builder("cultivation:wanderer")
                .name("server.customUI.cultivation.title.wanderer")
                .build()
        );
    }

    /**
     * Registers one title per CultivationRealm, with ids like "cultivation:realm:void_refinement"
     * built from the lower-cased constant name.
     */
    private static void registerRealmTitles() {
        String[] realmNameKeys = {
            "server.customUI.cultivation.title.realm.bodyRefinement",
            "server.customUI.cultivation.title.realm.qiCondensation",
            "server.customUI.cultivation.title.realm.foundationEstablishment",
            "server.customUI.cultivation.title.realm.goldenCoreFormation",
            "server.customUI.cultivation.title.realm.nascentSoul",
            "server.customUI.cultivation.title.realm.soulFormation",
            "server.customUI.cultivation.title.realm.voidRefinement"
        };

        // The realm at enum position i takes realmNameKeys[i], so the keys must follow the enum's
        // declaration order, one per constant; a realm past the seventh would index beyond the
        // array.
        CultivationRealm[] values = CultivationRealm.values();
        for (int i = 0; i < values.length; i++) {
            CultivationRealm realm = values[i];
            String nameKey = realmNameKeys[i];
            CultivationAPI.registerTitle(
                CultivationTitle.builder("cultivation:realm:" + realm.name().toLowerCase(Locale.ROOT))
                    .name(nameKey)
                    .section("server.customUI.cultivation.title.section.realm")
                    .unlocked((accessor, ref, playerRef) -> {
                        CultivationComponent component = accessor.getComponent(ref, CultivationComponent.getComponentType());
                        // Compares ordinals with >=, so reaching a realm also keeps every earlier
                        // realm title unlocked; a player in the third realm (ordinal 2) holds the
                        // first three. A missing CultivationComponent unlocks none.
                        return component != null && component.getRealm().ordinal() >= realm.ordinal();
                    })
                    .hint(() -> Text.of("server.customUI.cultivation.title.hint.realm")
                        .param("realm", Text.of(realm.getTranslationKey())))
                    .build()
            );
        }
    }

    /**
     * Unlocks only on the exact pair VOID_REFINEMENT and PEAK, not on any later position.
     */
    private static void registerCapstoneTitle() {
        CultivationAPI.registerTitle(
            CultivationTitle.builder("cultivation:capstone:void_peak")
                .name("server.customUI.cultivation.title.capstoneVoidPeak")
                .section("server.customUI.cultivation.title.section.legendary")
                .unlocked((accessor, ref, playerRef) -> {
                    CultivationComponent component = accessor.getComponent(ref, CultivationComponent.getComponentType());
                    return component != null
                        && component.getRealm() == CultivationRealm.VOID_REFINEMENT
                        && component.getStage() == CultivationStage.PEAK;
                })
                .hint("server.customUI.cultivation.title.hint.capstoneVoidPeak")
                .build()
        );
    }

    /**
     * Registers the true-ascension title, then one prestige title per entry of
     * AscensionManager.PRESTIGE_TITLE_THRESHOLDS.
     */
    private static void registerAscensionTitles() {
        CultivationAPI.registerTitle(
            CultivationTitle.builder("cultivation:capstone:ascended")
                .name("server.customUI.cultivation.title.capstoneAscended")
                .section("server.customUI.cultivation.title.section.legendary")
                .unlocked((accessor, ref, playerRef) -> {
                    AscensionComponent component = accessor.getComponent(ref, AscensionComponent.getComponentType());
                    // Needs the component's true-ascension flag; an ascension count alone does not
                    // unlock this title.
                    return component != null && component.isTrueAscension();
                })
                .hint("server.customUI.cultivation.title.hint.capstoneAscended")
                .build()
        );

        // These two arrays are read by the same index as the threshold array, so all three must
        // have matching length and order.
        String[] prestigeNameKeys = {
            "server.customUI.cultivation.title.capstoneAscendedTier1",
            "server.customUI.cultivation.title.capstoneAscendedTier3",
            "server.customUI.cultivation.title.capstoneAscendedTier5",
            "server.customUI.cultivation.title.capstoneAscendedTier7",
            "server.customUI.cultivation.title.capstoneAscendedTier10"
        };
        String[] prestigeHintKeys = {
            "server.customUI.cultivation.title.hint.capstoneAscendedTier1",
            "server.customUI.cultivation.title.hint.capstoneAscendedTier3",
            "server.customUI.cultivation.title.hint.capstoneAscendedTier5",
            "server.customUI.cultivation.title.hint.capstoneAscendedTier7",
            "server.customUI.cultivation.title.hint.capstoneAscendedTier10"
        };

        // threshold, nameKey and hintKey are fresh locals on each pass, so every lambda captures
        // its own tier's values.
        for (int i = 0; i < AscensionManager.PRESTIGE_TITLE_THRESHOLDS.length; i++) {
            int threshold = AscensionManager.PRESTIGE_TITLE_THRESHOLDS[i];
            String nameKey = prestigeNameKeys[i];
            String hintKey = prestigeHintKeys[i];
            // The threshold value becomes part of the id; a threshold of 3 gives
            // "cultivation:capstone:ascended_tier3", unlocked once getAscensionCount() is at least
            // 3.
            CultivationAPI.registerTitle(
                CultivationTitle.builder("cultivation:capstone:ascended_tier" + threshold)
                    .name(nameKey)
                    .section("server.customUI.cultivation.title.section.legendary")
                    .unlocked((accessor, ref, playerRef) -> {
                        AscensionComponent component = accessor.getComponent(ref, AscensionComponent.getComponentType());
                        return component != null && component.getAscensionCount() >= threshold;
                    })
                    .hint(() -> Text.of(hintKey).param("count", String.valueOf(threshold)))
                    .build()
            );
        }
    }

    /**
     * The hint supplier reads the breakthrough config when it runs, not at registration, so it
     * shows the threshold then in effect.
     */
    private static void registerTranscendentTitle() {
        CultivationAPI.registerTitle(
            CultivationTitle.builder("cultivation:capstone:transcendent")
                .name("server.customUI.cultivation.title.capstoneTranscendent")
                .section("server.customUI.cultivation.title.section.legendary")
                .unlocked((accessor, ref, playerRef) -> {
                    AscensionComponent component = accessor.getComponent(ref, AscensionComponent.getComponentType());
                    return component != null && AscensionManager.isTranscendent(component);
                })
                .hint(() -> Text.of("server.customUI.cultivation.title.hint.capstoneTranscendent")
                    .param("count", String.valueOf(
                        Cultivation.getBreakthroughConfig().get().getTranscendentAscensionThreshold()
                    )))
                .build()
        );
    }

    /**
     * Unlock logic is left wholly to GrandDaoManager.isGrandDao; the hint fills forgeCount and
     * sectTotal from the grand-dao and sect configs each time it is built.
     */
    private static void registerGrandDaoTitle() {
        CultivationAPI.registerTitle(
            CultivationTitle.builder("cultivation:capstone:grand_dao")
                .name("server.customUI.cultivation.title.capstoneGrandDao")
                .section("server.customUI.cultivation.title.section.legendary")
                .unlocked((accessor, ref, playerRef) -> GrandDaoManager.isGrandDao(accessor, ref, playerRef))
                .hint(() -> Text.of("server.customUI.cultivation.title.hint.capstoneGrandDao")
                    .param("forgeCount", String.valueOf(
                        Cultivation.getGrandDaoConfig().get().getGrandDaoForgingMaxTierThreshold()
                    ))
                    .param("sectTotal", String.valueOf(
                        Cultivation.getSectConfig().get().getSectLibraryPatronTitleThreshold()
                    )))
                .build()
        );
    }

    /**
     * Registers two mutually exclusive titles; only one can be unlocked at a time because both
     * compare the same pathOf result.
     */
    private static void registerPathTitles() {
        CultivationAPI.registerTitle(
            CultivationTitle.builder("cultivation:path:righteous")
                .name(CultivationPath.RIGHTEOUS.getTranslationKey())
                .section("server.customUI.cultivation.title.section.dao")
                .unlocked((accessor, ref, playerRef) -> pathOf(accessor, ref) == CultivationPath.RIGHTEOUS)
                .hint("server.customUI.cultivation.title.hint.righteousPath")
                .build()
        );
        CultivationAPI.registerTitle(
            CultivationTitle.builder("cultivation:path:devil")
                .name(CultivationPath.DEVIL.getTranslationKey())
                .section("server.customUI.cultivation.title.section.dao")
                .unlocked((accessor, ref, playerRef) -> pathOf(accessor, ref) == CultivationPath.DEVIL)
                .hint("server.customUI.cultivation.title.hint.devilPath")
                .build()
        );
    }

    /**
     * Falls back to UNALIGNED when either the dao or the cultivation component is absent, so
     * neither path title unlocks for such a player.
     */
    private static @Nonnull CultivationPath pathOf(@Nonnull Store<EntityStore> accessor,
                                                   @Nonnull Ref<EntityStore> ref) {
        DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        return (dao == null || cultivation == null) ? CultivationPath.UNALIGNED : DaoManager.getPath(dao, cultivation);
    }

    private static void registerElementTitles() {
        for (DaoElement element : DaoElement.values()) {
            // Off-ring elements get no title; every other element gets an id from its lower-cased
            // constant name.
            if (element.isOffRing()) continue;
            // The name is a supplier that fills the shared elementDao template with the element's
            // own translation key.
            CultivationAPI.registerTitle(
                CultivationTitle.builder("cultivation:element:" + element.name().toLowerCase(Locale.ROOT))
                    .name(() -> Text.of("server.customUI.cultivation.title.elementDao")
                        .param("element", Text.of(element.getTranslationKey())))
                    .section("server.customUI.cultivation.title.section.dao")
                    .unlocked((accessor, ref, playerRef) -> {
                        DaoComponent dao = accessor.getComponent(ref,
                            DaoComponent.getComponentType());
                        return dao != null && dao.getChosenElement() == element;
                    })
                    .hint(() -> Text.of("server.customUI.cultivation.title.hint.element")
                        .param("element", Text.of(element.getTranslationKey())))
                    .build()
            );
        }
    }

    private static void registerPersonalDaoTitles() {
        // The personal-dao list is read once, when this runs; the name and hint come through
        // method references on each PersonalDao.
        for (PersonalDao personalDao : DaoComprehensionManager.getPersonalDaos()) {
            String key = personalDao.getKey();
            CultivationAPI.registerTitle(
                CultivationTitle.builder("cultivation:personalDao:" + key)
                    .name(personalDao::getName)
                    .section("server.customUI.cultivation.title.section.dao")
                    .unlocked((accessor, ref, playerRef) ->
                        DaoComprehensionManager.isPersonalDaoManifested(accessor, ref, key))
                    .hint(personalDao::getHowToComprehend)
                    .build()
            );
        }
    }

    private static void registerSectTitles() {
        CultivationAPI.registerTitle(
            CultivationTitle.builder("cultivation:sect:leader")
                .name("server.customUI.cultivation.title.sectLeader")
                .section("server.customUI.cultivation.title.section.sect")
                .unlocked((accessor, ref, playerRef) -> {
                    // Sect titles check membership by the player's UUID through SectManager, not
                    // by entity components, so they use playerRef rather than ref.
                    Sect sect = SectManager.getSectOf(playerRef.getUuid());
                    return sect != null && sect.isLeader(playerRef.getUuid());
                })
                .hint("server.customUI.cultivation.title.hint.sectLeader")
                .build()
        );
        CultivationAPI.registerTitle(
            CultivationTitle.builder("cultivation:sect:elder")
                .name("server.customUI.cultivation.title.sectElder")
                .section("server.customUI.cultivation.title.section.sect")
                .unlocked((accessor, ref, playerRef) -> {
                    Sect sect = SectManager.getSectOf(playerRef.getUuid());
                    return sect != null && sect.isElder(playerRef.getUuid());
                })
                .hint("server.customUI.cultivation.title.hint.sectElder")
                .build()
        );
    }
}
