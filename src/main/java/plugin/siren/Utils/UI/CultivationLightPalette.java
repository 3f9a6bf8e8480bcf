/*
 * Defines the built-in light palette under a fixed key. register assembles a CultivationPalette
 * from a display-name and a section translation key, a swatch colour, a document root with the set
 * of document names it covers, per-branch skill-tree halo colours and semantic colours, and hands
 * it to CultivationAPI. unregister removes the palette by the same key. All state is static, and
 * the class cannot be instantiated.
 */
package plugin.siren.Utils.UI;

import java.util.Set;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.SkillTree.SkillTreeBranch;

/**
 * Built-in light cultivation palette. Serves the listed UI documents from {@code Pages/CultivationLight/}
 * and sets its own skill-tree halo and semantic colours.
 */
public final class CultivationLightPalette {

    /** The palette key / id. */
    public static final String KEY = "cultivation:light";

    /**
     * Names are relative to the document root given in register and include the compass page and
     * row that CompassUIPage requests. Set.of throws on a duplicate element, so listing a name
     * twice makes class initialisation fail. The set is immutable.
     */
    private static final Set<String> DOCUMENTS = Set.of(
            "AbodePage.ui",
            "AscensionPage.ui",
            "BonusRow.ui",
            "BountyContractRow.ui",
            "BountyPage.ui",
            "BountyPostedRow.ui",
            "CampaignChapterRow.ui",
            "CampaignLogPage.ui",
            "CampaignRow.ui",
            "CelestialEventRow.ui",
            "CelestialPage.ui",
            "CodexDivider.ui",
            "CodexHeading.ui",
            "CodexIndexEntry.ui",
            "CodexIndexHeading.ui",
            "CodexNote.ui",
            "CodexParagraph.ui",
            "CodexRecipeOutputRow.ui",
            "CodexRecipeRow.ui",
            "CodexStat.ui",
            "CompassPage.ui",
            "CompassRow.ui",
            "CultivationAdminConfigTab.ui",
            "CultivationAdminPage.ui",
            "CultivationAdminPlayersTab.ui",
            "CultivationAdminSectionButton.ui",
            "CultivationCodexPage.ui",
            "CultivationHud.ui",
            "CultivationInfoPage.ui",
            "CultivationInventoryHud.ui",
            "CultivationNavBar.ui",
            "CultivationNavButton.ui",
            "CultivationRankingsPage.ui",
            "CultivationSettingsPage.ui",
            "CultivationStatsPage.ui",
            "CultivationTheme.ui",
            "DaoComprehensionPage.ui",
            "DaoElementButton.ui",
            "DaoInheritanceNameRow.ui",
            "DaoInheritancePage.ui",
            "DaoMasteryRankingRow.ui",
            "DaoMasteryRankingRowSelf.ui",
            "DaoMasteryRankingsPage.ui",
            "DaoPage.ui",
            "DepthsPage.ui",
            "DungeonHud.ui",
            "FactionRow.ui",
            "FactionStandingPage.ui",
            "FormationRow.ui",
            "FormationsPage.ui",
            "GalleryCard.ui",
            "IdentityPage.ui",
            "IdentitySectionBody.ui",
            "IdentityTabButton.ui",
            "InfoModCard.ui",
            "LandGuestRow.ui",
            "LandProtectionPage.ui",
            "LandProtectionRow.ui",
            "MarketListingRow.ui",
            "MarketPage.ui",
            "MarketParcelRow.ui",
            "MiscPage.ui",
            "PersonalDaoRow.ui",
            "PlayerActionRow.ui",
            "ProfileCard.ui",
            "ProfilesPage.ui",
            "QuestChainRow.ui",
            "QuestDialogPage.ui",
            "QuestLogPage.ui",
            "QuestStepRow.ui",
            "RaceCard.ui",
            "RankingRow.ui",
            "RankingRowSelf.ui",
            "ReincarnationPage.ui",
            "SeaPage.ui",
            "SectBuildingRow.ui",
            "SectLegacyHallRow.ui",
            "SectListRow.ui",
            "SectMemberRow.ui",
            "SectPage.ui",
            "SectRequestRow.ui",
            "SectTerritoryCellBlocked.ui",
            "SectTerritoryCellFree.ui",
            "SectTerritoryCellHeld.ui",
            "SectTerritoryRow.ui",
            "SectTheme.ui",
            "SkillTreeCenterMedallion.ui",
            "SkillTreeHalo.ui",
            "SkillTreeNodeAvailable.ui",
            "SkillTreeNodeLocked.ui",
            "SkillTreeNodeUnlocked.ui",
            "SkillTreePage.ui",
            "SkillTreePipActive.ui",
            "SkillTreePipLocked.ui",
            "SpiritSenseCell.ui",
            "SpiritSensePage.ui",
            "SpiritSenseRow.ui",
            "TechniqueBindRow.ui",
            "TechniqueKeybindsPage.ui",
            "TechniqueStatusRow.ui",
            "TideAssaultRow.ui",
            "TidePage.ui",
            "TitleCard.ui",
            "WanderingOfferPage.ui");

    /**
     * Not instantiable; only the static register and unregister are meant to be used.
     */
    private CultivationLightPalette() {}

    /** Registers the light palette. */
    public static void register() {
        // Colours are written as 0xRRGGBB ints. 0x8A5A12, for example, is red 0x8A, green 0x5A and
        // blue 0x12, and the swatch reuses the ACCENT value. SECONDARY and POSITIVE share
        // 0x14563F. The calls set nine branch halos and eight semantics. A semantic left out here
        // is resolved by callers such as CompassUIPage through their own fallback colours.
        CultivationAPI.registerPalette(CultivationPalette.builder(KEY)
                .name("server.customUI.cultivation.palette.light")
                .section("server.customUI.cultivation.palette.section.builtIn")
                .swatch(0x8A5A12)
                .documentRoot("Pages/CultivationLight/")
                .documents(DOCUMENTS)
                .halo(SkillTreeBranch.VITALITY, 0xB03A2E)
                .halo(SkillTreeBranch.RESILIENCE, 0x1F6F5C)
                .halo(SkillTreeBranch.MIGHT, 0xA85410)
                .halo(SkillTreeBranch.WARDING, 0x2E5C8A)
                .halo(SkillTreeBranch.INSIGHT, 0x8A6D1F)
                .halo(SkillTreeBranch.HARMONY, 0x2F7D4F)
                .halo(SkillTreeBranch.SWIFTNESS, 0x1F7A8C)
                .halo(SkillTreeBranch.ENDURANCE, 0x6B5A2E)
                .halo(SkillTreeBranch.SPIRIT, 0x6B3FA0)
                .semantic(CultivationPalette.Semantic.POSITIVE, 0x14563F)
                .semantic(CultivationPalette.Semantic.NEUTRAL, 0x6B5540)
                .semantic(CultivationPalette.Semantic.NEGATIVE, 0xA32216)
                .semantic(CultivationPalette.Semantic.HEADING, 0x6B1F12)
                .semantic(CultivationPalette.Semantic.ACCENT, 0x8A5A12)
                .semantic(CultivationPalette.Semantic.BODY, 0x35211A)
                .semantic(CultivationPalette.Semantic.MUTED, 0x5E4436)
                .semantic(CultivationPalette.Semantic.SECONDARY, 0x14563F)
                .build());
    }

    /** Removes the light palette. */
    public static void unregister() {
        // Uses the same KEY constant as register, so a change to the key affects both ends.
        CultivationAPI.unregisterPalette(KEY);
    }
}
