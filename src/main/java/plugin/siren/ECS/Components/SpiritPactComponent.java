package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * A cultivator's side of the Twin Spirit Pact: the Qi held in the shared twin reservoir, when it
 * was last topped up (for its decay), and how many seconds of pact meditation they have put in.
 */
public class SpiritPactComponent implements Component<EntityStore> {

    /**
     * All three values persist, so the reservoir and the pact depth survive a rejoin.
     */
    public static final BuilderCodec<SpiritPactComponent> CODEC = BuilderCodec.builder(SpiritPactComponent.class, SpiritPactComponent::new)
            .append(new KeyedCodec<>("Reservoir", Codec.FLOAT), (c, v) -> c.reservoir = v, c -> c.reservoir).add()
            .append(new KeyedCodec<>("LastFillMillis", Codec.LONG), (c, v) -> c.lastFillMillis = v, c -> c.lastFillMillis).add()
            .append(new KeyedCodec<>("PactSeconds", Codec.FLOAT), (c, v) -> c.pactSeconds = v, c -> c.pactSeconds).add()
            .build();

    private float reservoir;
    private long lastFillMillis;
    private float pactSeconds;

    public static ComponentType<EntityStore, SpiritPactComponent> getComponentType() {
        return Cultivation.get().getSpiritPactComponentType();
    }

    public SpiritPactComponent() {
    }

    public SpiritPactComponent(SpiritPactComponent other) {
        this.reservoir = other.reservoir;
        this.lastFillMillis = other.lastFillMillis;
        this.pactSeconds = other.pactSeconds;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new SpiritPactComponent(this);
    }

    public float getReservoir() {
        return reservoir;
    }

    /** Never below zero; the capacity cap is the pact rules' business. */
    public void setReservoir(float reservoir) {
        this.reservoir = Math.max(0f, reservoir);
    }

    public long getLastFillMillis() {
        return lastFillMillis;
    }

    public void setLastFillMillis(long lastFillMillis) {
        this.lastFillMillis = lastFillMillis;
    }

    public float getPactSeconds() {
        return pactSeconds;
    }

    public void setPactSeconds(float pactSeconds) {
        this.pactSeconds = pactSeconds;
    }
}
