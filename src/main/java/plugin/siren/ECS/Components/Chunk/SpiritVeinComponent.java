package plugin.siren.ECS.Components.Chunk;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * The Spirit Vein of one chunk: its tier (0 ordinary, 1 rich, 2 dragon), the Qi it holds now and
 * at most, whether its Qi is turbid (evil-aligned), and when its Qi was last brought up to date.
 * Created and regenerated through {@code SpiritVeinManager}.
 */
public class SpiritVeinComponent implements Component<ChunkStore> {

    public static final int TIER_ORDINARY = 0;
    public static final int TIER_RICH = 1;
    public static final int TIER_DRAGON = 2;

    /**
     * Every field is persisted with the chunk. The tier is clamped into 0..2 and the Qi values to
     * at least 0 on decode.
     */
    public static final BuilderCodec<SpiritVeinComponent> CODEC = BuilderCodec.builder(
            SpiritVeinComponent.class,
            SpiritVeinComponent::new)
            .append(new KeyedCodec<>("Tier", Codec.INTEGER),
                    (vein, value) -> vein.setTier(value),
                    vein -> vein.tier)
            .add()
            .append(new KeyedCodec<>("Qi", Codec.FLOAT),
                    (vein, value) -> vein.qi = Math.max(0f, value),
                    vein -> vein.qi)
            .add()
            .append(new KeyedCodec<>("MaxQi", Codec.FLOAT),
                    (vein, value) -> vein.maxQi = Math.max(0f, value),
                    vein -> vein.maxQi)
            .add()
            .append(new KeyedCodec<>("EvilAligned", Codec.BOOLEAN),
                    (vein, value) -> vein.evilAligned = value,
                    vein -> vein.evilAligned)
            .add()
            .append(new KeyedCodec<>("LastUpdateMillis", Codec.LONG),
                    (vein, value) -> vein.lastUpdateMillis = value,
                    vein -> vein.lastUpdateMillis)
            .add()
            .build();

    public static ComponentType<ChunkStore, SpiritVeinComponent> getComponentType() {
        return Cultivation.get().getSpiritVeinComponentType();
    }

    private int tier;
    private float qi;
    private float maxQi;
    private boolean evilAligned;
    private long lastUpdateMillis;

    public SpiritVeinComponent() {
        this.tier = TIER_ORDINARY;
        this.qi = 0f;
        this.maxQi = 0f;
        this.evilAligned = false;
        this.lastUpdateMillis = 0L;
    }

    public SpiritVeinComponent(int tier, float maxQi, boolean evilAligned, long nowMillis) {
        setTier(tier);
        this.maxQi = Math.max(0f, maxQi);
        // A vein is found full.
        this.qi = this.maxQi;
        this.evilAligned = evilAligned;
        this.lastUpdateMillis = nowMillis;
    }

    public SpiritVeinComponent(SpiritVeinComponent other) {
        this.tier = other.tier;
        this.qi = other.qi;
        this.maxQi = other.maxQi;
        this.evilAligned = other.evilAligned;
        this.lastUpdateMillis = other.lastUpdateMillis;
    }

    @Nullable
    @Override
    public Component<ChunkStore> clone() {
        return new SpiritVeinComponent(this);
    }

    public int getTier() {
        return tier;
    }

    /** Clamped into ordinary..dragon. */
    public void setTier(int tier) {
        this.tier = Math.max(TIER_ORDINARY, Math.min(TIER_DRAGON, tier));
    }

    public float getQi() {
        return qi;
    }

    /** Clamped into 0..maxQi. */
    public void setQi(float qi) {
        this.qi = Math.max(0f, Math.min(maxQi, qi));
    }

    public float getMaxQi() {
        return maxQi;
    }

    /** A capacity below the current Qi also lowers the Qi to it. */
    public void setMaxQi(float maxQi) {
        this.maxQi = Math.max(0f, maxQi);
        if (qi > this.maxQi) {
            qi = this.maxQi;
        }
    }

    /** True when the vein's Qi is turbid and draws a meditator toward Yin. */
    public boolean isEvilAligned() {
        return evilAligned;
    }

    public long getLastUpdateMillis() {
        return lastUpdateMillis;
    }

    public void setLastUpdateMillis(long lastUpdateMillis) {
        this.lastUpdateMillis = lastUpdateMillis;
    }
}
