package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

/**
 * One den offering rule: what it matches (by block id or by tag), its element, how much it
 * scores, and how many of it are counted.
 */
public class DenOffering {

    /**
     * Instances start from the field defaults below, and each key present overwrites its field as
     * given. Nothing is validated here.
     */
    public static final BuilderCodec<DenOffering> CODEC = BuilderCodec.builder(DenOffering.class, DenOffering::new)
            .append(new KeyedCodec<>("MatchBy", Codec.STRING),
                    (offering, value) -> offering.MatchBy = value,
                    offering -> offering.MatchBy).add()
            .append(new KeyedCodec<>("Value", Codec.STRING),
                    (offering, value) -> offering.Value = value,
                    offering -> offering.Value).add()
            .append(new KeyedCodec<>("Element", Codec.STRING),
                    (offering, value) -> offering.Element = value,
                    offering -> offering.Element).add()
            .append(new KeyedCodec<>("Score", Codec.INTEGER),
                    (offering, value) -> offering.Score = value,
                    offering -> offering.Score).add()
            .append(new KeyedCodec<>("MaxCounted", Codec.INTEGER),
                    (offering, value) -> offering.MaxCounted = value,
                    offering -> offering.MaxCounted).add()
            .build();

    /**
     * Anything other than "Tag" in any case counts as a block id match, including a misspelling or
     * null.
     */
    private String MatchBy = "BlockId";
    private String Value = "";
    private String Element = "";
    private int Score = 1;
    private int MaxCounted = 8;

    public DenOffering() {}

    /**
     * Arguments are stored as given with no checks. An unresolvable element name only shows up as
     * null from getElement.
     */
    public DenOffering(String matchBy, String value, String element, int score, int maxCounted) {
        this.MatchBy = matchBy;
        this.Value = value;
        this.Element = element;
        this.Score = score;
        this.MaxCounted = maxCounted;
    }

    public String getMatchBy() { return this.MatchBy; }

    /** {@code true} if {@link #getValue()} is a tag ({@code MatchBy} is "Tag", case-insensitive). */
    public boolean isTagMatch() {
        return "Tag".equalsIgnoreCase(this.MatchBy);
    }

    /** {@code true} if {@link #getValue()} is a block id, i.e. whenever it is not a tag match. */
    public boolean isBlockIdMatch() {
        return !isTagMatch();
    }

    public String getValue() { return this.Value; }

    /** Element of this offering resolved by name; may be {@code null}. */
    @Nullable
    public DaoElement getElement() {
        return DaoElement.fromName(this.Element);
    }

    public int getScore() { return this.Score; }
    public int getMaxCounted() { return this.MaxCounted; }
}
