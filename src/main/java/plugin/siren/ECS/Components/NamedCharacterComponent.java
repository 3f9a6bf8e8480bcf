/*
 * Keeps an ordered list of character records for an entity and finds them by id with a linear
 * scan. getOrCreate returns the existing record, or appends a new one only while fewer than
 * MAX_CHARACTERS are held, and returns null when the list is full. The codec saves the list as an
 * array, or null when empty. On load it keeps at most the last CHARACTER_CEILING entries and drops
 * null records and records whose id is null or empty.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class NamedCharacterComponent implements Component<EntityStore> {

    /**
     * Only getOrCreate checks this limit; loading uses the larger CHARACTER_CEILING, so a loaded
     * list can hold more than this.
     */
    public static final int MAX_CHARACTERS = 24;
    public static final int CHARACTER_CEILING = 100;

    public static final BuilderCodec<NamedCharacterComponent> CODEC = BuilderCodec.builder(NamedCharacterComponent.class, NamedCharacterComponent::new)
            .append(new KeyedCodec<>("Characters", ArrayCodec.ofBuilderCodec(NamedCharacterRecord.CODEC, NamedCharacterRecord[]::new), false),
                    (comp, value) -> comp.setCharactersArray(value),
                    comp -> comp.getCharactersArray()).add()
            .build();

    private final List<NamedCharacterRecord> characters = new ArrayList<>();

    public NamedCharacterComponent() {
    }

    public NamedCharacterComponent(@Nonnull NamedCharacterComponent other) {
        // Only the list is copied: the clone and the original share the same mutable record
        // objects.
        this.characters.addAll(other.characters);
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new NamedCharacterComponent(this);
    }

    @Nonnull
    public List<NamedCharacterRecord> getCharacters() {
        // The view is read-only, but the records in it can still be changed through their setters.
        return Collections.unmodifiableList(characters);
    }

    @Nullable
    public NamedCharacterRecord getCharacter(@Nonnull String characterId) {
        // The first match in list order wins.
        for (NamedCharacterRecord record : characters) {
            if (characterId.equals(record.getCharacterId())) {
                return record;
            }
        }

        return null;
    }

    @Nullable
    public NamedCharacterRecord getOrCreate(@Nonnull String characterId) {
        NamedCharacterRecord existing = getCharacter(characterId);
        if (existing != null) {
            return existing;
        }

        if (characters.size() >= MAX_CHARACTERS) {
            return null;
        }

        NamedCharacterRecord created = new NamedCharacterRecord();
        created.setCharacterId(characterId);
        characters.add(created);
        return created;
    }

    @Nullable
    private NamedCharacterRecord[] getCharactersArray() {
        // An empty list is written as null rather than as an empty array; setCharactersArray reads
        // null back as an empty list.
        return characters.isEmpty() ? null : characters.toArray(new NamedCharacterRecord[0]);
    }

    private void setCharactersArray(@Nullable NamedCharacterRecord[] value) {
        characters.clear();
        if (value == null) {
            return;
        }

        // Example: 130 stored records give start 30, so indexes 30 to 129 are kept; since
        // getOrCreate appends at the end, these are the most recently added.
        int start = Math.max(0, value.length - CHARACTER_CEILING);
        for (int i = start; i < value.length; i++) {
            NamedCharacterRecord record = value[i];
            if (record != null && record.getCharacterId() != null && !record.getCharacterId().isEmpty()) {
                characters.add(record);
            }
        }
    }
}
