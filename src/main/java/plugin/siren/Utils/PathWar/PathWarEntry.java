/*
 * Records one participant in the contest, with UUID, username, side, integer score and a champion
 * flag, serialized through CODEC. Values are set at construction or by decoding and are only
 * readable afterwards.
 */
package plugin.siren.Utils.PathWar;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class PathWarEntry {

    private String Uuid = "";
    private String Username = "";
    private String Side = "";
    private int Score;
    private boolean Champion;

    /**
     * Keys match field names; PathWarData nests this codec for its Entries array.
     */
    public static final BuilderCodec<PathWarEntry> CODEC = BuilderCodec.builder(PathWarEntry.class, PathWarEntry::new)
            .append(new KeyedCodec<>("Uuid", Codec.STRING),
                    (entry, value) -> entry.Uuid = value, entry -> entry.Uuid).add()
            .append(new KeyedCodec<>("Username", Codec.STRING),
                    (entry, value) -> entry.Username = value, entry -> entry.Username).add()
            .append(new KeyedCodec<>("Side", Codec.STRING),
                    (entry, value) -> entry.Side = value, entry -> entry.Side).add()
            .append(new KeyedCodec<>("Score", Codec.INTEGER),
                    (entry, value) -> entry.Score = value, entry -> entry.Score).add()
            .append(new KeyedCodec<>("Champion", Codec.BOOLEAN),
                    (entry, value) -> entry.Champion = value, entry -> entry.Champion).add()
            .build();

    /**
     * Used by CODEC; fields start as empty strings, zero and false.
     */
    public PathWarEntry() {
    }

    /**
     * Only a null side is replaced with an empty string; null uuid and username are stored
     * unchanged.
     */
    public PathWarEntry(String uuid, String username, String side, int score, boolean champion) {
        this.Uuid = uuid;
        this.Username = username;
        this.Side = side == null ? "" : side;
        this.Score = score;
        this.Champion = champion;
    }

    public String getUuid() {
        return this.Uuid;
    }

    public String getUsername() {
        return this.Username;
    }

    public String getSide() {
        return this.Side;
    }

    public int getScore() {
        return this.Score;
    }

    public boolean isChampion() {
        return this.Champion;
    }
}
