/*
 * Registers the four built-in codex categories with sort values 100 to 400, then registers each
 * built-in entry group. The categories are registered before the entry classes that name them by
 * id, such as the "world" category used by the season page.
 */
package plugin.siren.Utils.Codex;

import plugin.siren.API.CodexCategory;
import plugin.siren.API.CultivationAPI;

public final class CultivationCodex {

    private CultivationCodex() {}

    public static void registerBuiltins() {
        // These ids are the strings that entries pass to category(...), e.g. "world".
        CultivationAPI.registerCodexCategory(CodexCategory.of(
            "path",
            "server.customUI.cultivation.codex.category.path",
            100
        ));
        CultivationAPI.registerCodexCategory(CodexCategory.of(
            "self",
            "server.customUI.cultivation.codex.category.self",
            200
        ));
        CultivationAPI.registerCodexCategory(CodexCategory.of(
            "world",
            "server.customUI.cultivation.codex.category.world",
            300
        ));
        CultivationAPI.registerCodexCategory(CodexCategory.of(
            "craft",
            "server.customUI.cultivation.codex.category.craft",
            400
        ));

        CodexPathEntries.register();
        CodexSelfEntries.register();
        CodexJournalEntries.register();
        CodexWorldEntries.register();
        CodexSeasonHallOfFameEntries.register();
        CodexHeavenEntries.register();
        CodexBountyEntries.register();
        CodexCraftEntries.register();
        CodexDaoEntries.register();
        CodexQuestEntries.register();
    }
}
