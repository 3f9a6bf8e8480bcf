package plugin.siren.Utils.LifeBound;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persisted life-bound state stored on the treasure itself under the {@value #KEY} metadata key:
 * who it is bound to, its level and XP, whether it has awakened, and the traits it manifested.
 */
public class LifeBoundMetadata {

    /** Metadata key every reader and writer uses. */
    public static final String KEY = "LifeBound";

    /**
     * Traits are saved as "traitId=amount" entries; a malformed entry is dropped. A saved level
     * below 1 loads as 1.
     */
    public static final BuilderCodec<LifeBoundMetadata> CODEC = BuilderCodec.builder(LifeBoundMetadata.class, LifeBoundMetadata::new)
        .append(new KeyedCodec<>("Owner", Codec.UUID_BINARY),
            (state, value) -> state.owner = value, state -> state.owner).add()
        .append(new KeyedCodec<>("OwnerName", Codec.STRING),
            (state, value) -> state.ownerName = value == null ? "" : value, state -> state.ownerName).add()
        .append(new KeyedCodec<>("Level", Codec.INTEGER),
            (state, value) -> state.level = Math.max(1, value), state -> state.level).add()
        .append(new KeyedCodec<>("Xp", Codec.FLOAT),
            (state, value) -> state.xp = Math.max(0f, value), state -> state.xp).add()
        .append(new KeyedCodec<>("Awakened", Codec.BOOLEAN),
            (state, value) -> state.awakened = value, state -> state.awakened).add()
        .append(new KeyedCodec<>("Traits", new ArrayCodec<>(Codec.STRING, String[]::new)),
            (state, value) -> state.setTraitEntries(value), LifeBoundMetadata::getTraitEntries).add()
        .build();

    /** Binds CODEC to KEY so reads and writes always use the same entry. */
    public static final KeyedCodec<LifeBoundMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    /** The cultivator the treasure is bound to. */
    @Nullable
    private UUID owner;
    /** The owner's name when it was bound, for tooltips read by others. */
    @Nonnull
    private String ownerName = "";
    private int level = 1;
    private float xp;
    private boolean awakened;
    /** Manifested traits and their summed amounts, in the order first manifested. */
    private final Map<String, Float> traits = new LinkedHashMap<>();

    public LifeBoundMetadata() {
    }

    /** Bound to {@code owner} from level 1. */
    public LifeBoundMetadata(@Nonnull UUID owner, @Nonnull String ownerName) {
        this.owner = owner;
        this.ownerName = ownerName;
    }

    /** A deep copy, so a change is only written to the stack it is meant for. */
    public LifeBoundMetadata(@Nonnull LifeBoundMetadata other) {
        this.owner = other.owner;
        this.ownerName = other.ownerName;
        this.level = other.level;
        this.xp = other.xp;
        this.awakened = other.awakened;
        this.traits.putAll(other.traits);
    }

    @Nullable
    public UUID getOwner() {
        return this.owner;
    }

    @Nonnull
    public String getOwnerName() {
        return this.ownerName;
    }

    public int getLevel() {
        return this.level;
    }

    public void setLevel(int level) {
        this.level = Math.max(1, level);
    }

    public float getXp() {
        return this.xp;
    }

    public void setXp(float xp) {
        this.xp = Math.max(0f, xp);
    }

    public boolean isAwakened() {
        return this.awakened;
    }

    public void setAwakened(boolean awakened) {
        this.awakened = awakened;
    }

    /** The summed amount of trait {@code traitId}; 0 when never manifested. */
    public float getTrait(@Nonnull String traitId) {
        return this.traits.getOrDefault(traitId, 0f);
    }

    /** Adds {@code amount} to trait {@code traitId}. */
    public void addTrait(@Nonnull String traitId, float amount) {
        this.traits.merge(traitId, amount, Float::sum);
    }

    /** The manifested traits and amounts, as a copy. */
    @Nonnull
    public Map<String, Float> getTraits() {
        return new LinkedHashMap<>(this.traits);
    }

    private String[] getTraitEntries() {
        return this.traits.entrySet().stream()
            .map(entry -> entry.getKey() + "=" + entry.getValue())
            .toArray(String[]::new);
    }

    private void setTraitEntries(@Nullable String[] entries) {
        this.traits.clear();
        if (entries == null) {
            return;
        }
        Arrays.stream(entries).forEach(entry -> {
            if (entry == null) {
                return;
            }
            int split = entry.indexOf('=');
            if (split <= 0) {
                return;
            }
            try {
                this.traits.merge(entry.substring(0, split).trim(), Float.parseFloat(entry.substring(split + 1).trim()), Float::sum);
            } catch (NumberFormatException ignored) {
                // An unreadable amount drops just that entry.
            }
        });
    }
}
