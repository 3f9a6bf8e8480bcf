package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * A player's cultivation journal: the milestones of their path as dated entries (newest kept,
 * oldest dropped past {@link #MAX_ENTRIES}), and the lore pages quests have unlocked. Both are read
 * in the codex.
 */
public class CultivationJournalComponent implements Component<EntityStore> {

    /** Entries kept; adding one more drops the oldest. */
    public static final int MAX_ENTRIES = 100;

    public static final BuilderCodec<CultivationJournalComponent> CODEC = BuilderCodec.builder(CultivationJournalComponent.class, CultivationJournalComponent::new)
            .append(new KeyedCodec<>("Entries", ArrayCodec.ofBuilderCodec(JournalEntry.CODEC, JournalEntry[]::new), false),
                    (comp, value) -> comp.setEntriesArray(value),
                    comp -> comp.entries.isEmpty() ? null : comp.entries.toArray(new JournalEntry[0])).add()
            .append(new KeyedCodec<>("Lore", new ArrayCodec<>(Codec.STRING, String[]::new), false),
                    (comp, value) -> comp.setLoreArray(value),
                    comp -> comp.lore.isEmpty() ? null : comp.lore.toArray(new String[0])).add()
            .build();

    private final List<JournalEntry> entries = new ArrayList<>();
    private final Set<String> lore = new LinkedHashSet<>();

    public CultivationJournalComponent() {
    }

    @Nonnull
    public static ComponentType<EntityStore, CultivationJournalComponent> getComponentType() {
        return Cultivation.get().getCultivationJournalComponentType();
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // The entries are immutable, so sharing them is safe.
        CultivationJournalComponent copy = new CultivationJournalComponent();
        copy.entries.addAll(entries);
        copy.lore.addAll(lore);
        return copy;
    }

    /** Every entry, oldest first, as a read-only view. */
    @Nonnull
    public List<JournalEntry> getEntries() {
        return Collections.unmodifiableList(entries);
    }

    /** Records an entry dated now, dropping the oldest past the cap. */
    public void addEntry(@Nonnull String kind, @Nonnull String detailKey, @Nonnull String detailText) {
        entries.add(new JournalEntry(kind, System.currentTimeMillis(), detailKey, detailText));
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
    }

    /** Unlocked lore ids, in unlock order, as a read-only view. */
    @Nonnull
    public Set<String> getLore() {
        return Collections.unmodifiableSet(lore);
    }

    /** Unlocks a lore page; false when it was already known. */
    public boolean unlockLore(@Nonnull String loreId) {
        return lore.add(loreId);
    }

    private void setEntriesArray(@Nullable JournalEntry[] value) {
        entries.clear();
        if (value == null) {
            return;
        }
        // Keeps the newest MAX_ENTRIES, like addEntry does.
        int start = Math.max(0, value.length - MAX_ENTRIES);
        for (int i = start; i < value.length; i++) {
            if (value[i] != null && !value[i].getKind().isEmpty()) {
                entries.add(value[i]);
            }
        }
    }

    private void setLoreArray(@Nullable String[] value) {
        lore.clear();
        if (value == null) {
            return;
        }
        for (String id : value) {
            if (id != null && !id.isBlank()) {
                lore.add(id);
            }
        }
    }

    /**
     * One dated milestone. {@code kind} names the message ({@code server.cultivation.journal.entry.<kind>});
     * {@code detailKey} is a translation key filling its {@code detail} parameter (empty when the
     * detail is plain text), and {@code detailText} is the plain-text detail (a name or a number).
     */
    public static final class JournalEntry {

        public static final BuilderCodec<JournalEntry> CODEC = BuilderCodec.builder(JournalEntry.class, JournalEntry::new)
                .append(new KeyedCodec<>("Kind", Codec.STRING), (e, v) -> e.kind = v, e -> e.kind).add()
                .append(new KeyedCodec<>("Millis", Codec.LONG), (e, v) -> e.millis = v, e -> e.millis).add()
                .append(new KeyedCodec<>("DetailKey", Codec.STRING), (e, v) -> e.detailKey = v, e -> e.detailKey).add()
                .append(new KeyedCodec<>("DetailText", Codec.STRING), (e, v) -> e.detailText = v, e -> e.detailText).add()
                .build();

        private String kind = "";
        private long millis;
        private String detailKey = "";
        private String detailText = "";

        /** For the codec, which fills the fields after construction. */
        private JournalEntry() {
        }

        JournalEntry(@Nonnull String kind, long millis, @Nonnull String detailKey, @Nonnull String detailText) {
            this.kind = kind;
            this.millis = millis;
            this.detailKey = detailKey;
            this.detailText = detailText;
        }

        @Nonnull
        public String getKind() {
            return kind == null ? "" : kind;
        }

        public long getMillis() {
            return millis;
        }

        @Nonnull
        public String getDetailKey() {
            return detailKey == null ? "" : detailKey;
        }

        @Nonnull
        public String getDetailText() {
            return detailText == null ? "" : detailText;
        }
    }
}
