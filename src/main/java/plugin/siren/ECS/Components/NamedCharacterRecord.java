/*
 * Pairs a character id with an introduced flag, and the codec reads and writes both fields
 * directly under the CharacterId and Introduced keys.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class NamedCharacterRecord {

    public static final BuilderCodec<NamedCharacterRecord> CODEC = BuilderCodec.builder(NamedCharacterRecord.class, NamedCharacterRecord::new)
            .append(new KeyedCodec<>("CharacterId", Codec.STRING),
                    (record, value) -> record.characterId = value,
                    record -> record.characterId).add()
            .append(new KeyedCodec<>("Introduced", Codec.BOOLEAN),
                    (record, value) -> record.introduced = value,
                    record -> record.introduced).add()
            .build();

    /**
     * Defaults to empty; NamedCharacterComponent discards records whose id is null or empty when
     * it loads them.
     */
    private String characterId = "";
    private boolean introduced;

    public String getCharacterId() {
        return characterId;
    }

    public void setCharacterId(String characterId) {
        this.characterId = characterId;
    }

    public boolean isIntroduced() {
        return introduced;
    }

    public void setIntroduced(boolean introduced) {
        this.introduced = introduced;
    }
}
