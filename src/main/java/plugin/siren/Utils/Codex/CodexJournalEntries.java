package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Components.CultivationJournalComponent;
import plugin.siren.Utils.Quest.QuestRewards;
import plugin.siren.Utils.Text;

/**
 * The reader's own journal in the "self" category (sort 800 and 810): the milestones of their
 * path, newest first, and the lore pages quests have unlocked for them.
 */
final class CodexJournalEntries {

    /** Prefix shared by every translation key in this class. */
    private static final String K = "server.customUI.cultivation.codex.";

    /** Entries shown; older ones stay in the journal but off the page. */
    private static final int MAX_SHOWN = 30;

    /** Dates in the server's own time zone. */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    private CodexJournalEntries() { }

    static void register() {
        journal();
        lore();
    }

    private static void journal() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:journal")
                .category("self")
                .sortOrder(800)
                .title(K + "journal.title")
                .summary(K + "journal.summary")
                .body(page -> {
                    page.paragraph(K + "journal.body1");
                    CultivationJournalComponent journal = journalOf(page);
                    List<CultivationJournalComponent.JournalEntry> entries =
                            journal == null ? List.of() : journal.getEntries();
                    if (entries.isEmpty()) {
                        page.note(K + "journal.empty");
                        return;
                    }
                    page.divider();
                    // Newest first.
                    int shown = 0;
                    for (int i = entries.size() - 1; i >= 0 && shown < MAX_SHOWN; i--, shown++) {
                        CultivationJournalComponent.JournalEntry entry = entries.get(i);
                        page.stat(Message.raw(DATE.format(Instant.ofEpochMilli(entry.getMillis()))), entryLine(entry));
                    }
                    page.noteIf(entries.size() > MAX_SHOWN, K + "journal.olderNote");
                })
                .build());
    }

    private static void lore() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:lore")
                .category("self")
                .sortOrder(810)
                .title(K + "lore.title")
                .summary(K + "lore.summary")
                .body(page -> {
                    page.paragraph(K + "lore.body1");
                    CultivationJournalComponent journal = journalOf(page);
                    if (journal == null || journal.getLore().isEmpty()) {
                        page.note(K + "lore.empty");
                        return;
                    }
                    // Each page in the order it was unlocked.
                    for (String loreId : journal.getLore()) {
                        page.divider()
                                .heading(QuestRewards.loreKey(loreId, "title"))
                                .paragraph(QuestRewards.loreKey(loreId, "body"));
                    }
                })
                .build());
    }

    private static CultivationJournalComponent journalOf(@Nonnull CodexPage page) {
        return page.getAccessor().getComponent(page.getRef(), CultivationJournalComponent.getComponentType());
    }

    /**
     * The line of one entry: its kind's message with the detail filled in, a translated name when
     * the entry carries a key and the plain text otherwise.
     */
    @Nonnull
    private static Message entryLine(@Nonnull CultivationJournalComponent.JournalEntry entry) {
        Message detail = entry.getDetailKey().isEmpty()
                ? Message.raw(entry.getDetailText()) : Text.of(entry.getDetailKey());
        return Text.of("server.cultivation.journal.entry." + entry.getKind()).param("detail", detail);
    }
}
