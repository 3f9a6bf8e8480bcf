/*
 * Persists three arrays of sect relations: alliances and other mutual arrangements, one-sided
 * rivalries, and pair-scoped relation cooldowns. CODEC saves each array under its own key. Getters
 * return the stored array itself, and setters replace it whole, so adding or removing an entry
 * means building a new array and setting it.
 */
package plugin.siren.Utils.Sect;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class AllianceData {

    /**
     * Each key wraps the element type's own BuilderCodec in ArrayCodec.ofBuilderCodec, so changing
     * the Alliance, Rivalry or RelationCooldown codec changes how that array is saved.
     */
    public static final BuilderCodec<AllianceData> CODEC = BuilderCodec.builder(AllianceData.class, AllianceData::new)
            .append(new KeyedCodec<>("Alliances", ArrayCodec.ofBuilderCodec(Alliance.CODEC, Alliance[]::new)), (data, value) -> data.Alliances = value, data -> data.Alliances).add()
            .append(new KeyedCodec<>("Rivalries", ArrayCodec.ofBuilderCodec(Rivalry.CODEC, Rivalry[]::new)), (data, value) -> data.Rivalries = value, data -> data.Rivalries).add()
            .append(new KeyedCodec<>("RelationCooldowns", ArrayCodec.ofBuilderCodec(RelationCooldown.CODEC, RelationCooldown[]::new)), (data, value) -> data.RelationCooldowns = value, data -> data.RelationCooldowns).add()
            .build();

    /**
     * Arrays start at length zero rather than null, so a fresh instance can be iterated without a
     * null check.
     */
    private Alliance[] Alliances = new Alliance[0];
    private Rivalry[] Rivalries = new Rivalry[0];
    private RelationCooldown[] RelationCooldowns = new RelationCooldown[0];

    public AllianceData() {}

    public Alliance[] getAlliances() { return Alliances; }
    public void setAlliances(Alliance[] alliances) { Alliances = alliances; }

    public Rivalry[] getRivalries() { return Rivalries; }
    public void setRivalries(Rivalry[] rivalries) { Rivalries = rivalries; }

    /** The pair-scoped relation cooldowns. Reads as the empty array the field
     * defaults to when absent from the saved data. */
    public RelationCooldown[] getRelationCooldowns() { return RelationCooldowns; }
    public void setRelationCooldowns(RelationCooldown[] relationCooldowns) { RelationCooldowns = relationCooldowns; }
}
