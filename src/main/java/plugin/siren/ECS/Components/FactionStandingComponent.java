/*
 * Keeps a float standing per faction in an enum-keyed map and round-trips the whole map through
 * one string field in the codec. A faction with no entry reads as 0. addStanding merges without
 * clamping, setStanding clamps at 0, and spendStanding refuses a cost larger than the current
 * value. On load the string is split on commas and each NAME:value token is parsed, with bad
 * tokens skipped one at a time so the rest still load.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Faction.FactionId;

/**
 * Standing with each faction, persisted as a comma-separated list of
 * {@code NAME:value} pairs.
 */
public class FactionStandingComponent implements Component<EntityStore> {

    /**
     * The whole map is stored under the single Standing key, using the private string converters
     * below as its getter and setter.
     */
    public static final BuilderCodec<FactionStandingComponent> CODEC = BuilderCodec.builder(FactionStandingComponent.class, FactionStandingComponent::new)
            .append(new KeyedCodec<>("Standing", Codec.STRING),
                    (comp, value) -> comp.setStandingString(value),
                    comp -> comp.getStandingString()).add()
            .build();

    /**
     * EnumMap iterates in enum declaration order, so the saved string lists factions in that order
     * whatever order they were added in.
     */
    private final Map<FactionId, Float> standing = new EnumMap<>(FactionId.class);

    public static ComponentType<EntityStore, FactionStandingComponent> getComponentType() {
        return Cultivation.get().getFactionStandingComponentType();
    }

    public FactionStandingComponent() {}

    /**
     * Float values are immutable, so copying the entries is enough to keep a clone independent of
     * the original.
     */
    public FactionStandingComponent(FactionStandingComponent other) {
        this.standing.putAll(other.standing);
    }

    @Override
    public @Nullable Component<EntityStore> clone() {
        return new FactionStandingComponent(this);
    }

    public float getStanding(FactionId faction) {
        return standing.getOrDefault(faction, 0f);
    }

    public void addStanding(FactionId faction, float amount) {
        // No clamping here: a negative amount can push standing below zero, unlike setStanding.
        standing.merge(faction, amount, Float::sum);
    }

    public void setStanding(FactionId faction, float amount) {
        standing.put(faction, Math.max(0f, amount));
    }

    /**
     * Spend standing toward a cost. Returns false and leaves standing
     * untouched if the faction can't cover it.
     */
    public boolean spendStanding(FactionId faction, float amount) {
        // A zero or negative cost succeeds without touching the map, so spending 0 never creates
        // an entry.
        if (amount <= 0f) {
            return true;
        }
        float current = getStanding(faction);
        // Example: standing 5 and cost 7 returns false with standing still 5; cost 3 returns true
        // and leaves 2.
        if (current < amount) {
            return false;
        }

        standing.put(faction, current - amount);
        return true;
    }

    private String getStandingString() {
        StringBuilder result = new StringBuilder();
        for (Map.Entry<FactionId, Float> entry : standing.entrySet()) {
            if (result.length() > 0) {
                result.append(',');
            }

            // A faction at 12.5 is written as its enum name, a colon and 12.5, with commas between
            // entries.
            result.append(entry.getKey().name()).append(':').append(entry.getValue());
        }

        return result.toString();
    }

    private void setStandingString(@Nullable String value) {
        standing.clear();
        if (value == null || value.isBlank()) {
            return;
        }

        for (String token : value.split(",")) {
            int separator = token.indexOf(':');
            // A token with no colon (index -1) or a colon at index 0 (empty name) is skipped.
            if (separator <= 0) {
                continue;
            }

            FactionId faction = FactionId.fromName(token.substring(0, separator));
            // A null from fromName is treated as an unknown faction, and that token is dropped.
            if (faction == null) {
                continue;
            }

            try {
                standing.put(faction, Float.parseFloat(token.substring(separator + 1)));
            } catch (NumberFormatException ignored) {
                // Drop a malformed value rather than failing the whole record.
            }
        }
    }
}
