/*
 * Stores the seconds left and the magnitude for each injury type in two arrays indexed by enum
 * ordinal. It also holds a spill rate, a lifetime injury count, a pending cleanse target with its
 * arm time, and two message timestamps. The codec saves injuries as one pipe-separated string of
 * NAME:remaining:magnitude triples, writing only injuries with time left, and saves the other
 * persisted numbers under their own keys. Loading clears both arrays first, then parses each
 * triple, logging and skipping malformed ones. Setters keep remaining time and spill rate at 0 or
 * above, and keep magnitude between 0 and 1.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Meridian.MeridianInjury;

/**
 * The player's live Meridian Injury state. Tracks how many seconds remain on
 * each injury (0 meaning not injured), each injury's rolled magnitude, and
 * the Qi-spill rate.
 */
public class MeridianInjuryComponent implements Component<EntityStore> {

    /**
     * Array sizes follow the enum length, and each injury's slot is its ordinal.
     */
    private static final int INJURY_COUNT = MeridianInjury.values().length;

    /**
     * The loaders clamp SpillRate and EverInjuredCount at zero but take the two cleanse fields
     * exactly as stored.
     */
    public static final BuilderCodec<MeridianInjuryComponent> CODEC = BuilderCodec.builder(MeridianInjuryComponent.class, MeridianInjuryComponent::new)
            .append(new KeyedCodec<>("Injuries", Codec.STRING),
                    (comp, value) -> comp.setInjuriesString(value),
                    comp -> comp.getInjuriesString()).add()
            .append(new KeyedCodec<>("SpillRate", Codec.FLOAT),
                    (comp, value) -> comp.spillRatePerSecond = Math.max(0f, value),
                    comp -> comp.spillRatePerSecond).add()
            .append(new KeyedCodec<>("EverInjuredCount", Codec.INTEGER),
                    (comp, value) -> comp.everInjuredCount = Math.max(0, value),
                    comp -> comp.everInjuredCount).add()
            .append(new KeyedCodec<>("PendingCleanseTarget", Codec.INTEGER),
                    (comp, value) -> comp.pendingCleanseTargetOrdinal = value,
                    comp -> comp.pendingCleanseTargetOrdinal).add()
            .append(new KeyedCodec<>("PendingCleanseArmedMillis", Codec.LONG),
                    (comp, value) -> comp.pendingCleanseArmedMillis = value,
                    comp -> comp.pendingCleanseArmedMillis).add()
            .build();

    /**
     * 0 means not injured; getInjuriesString uses this to leave the entry out.
     */
    private final float[] remainingSeconds = new float[INJURY_COUNT];

    // Rolled severity in [0, 1] for each injury, persisted alongside
    // remainingSeconds as a "NAME:remaining:magnitude" triple.
    private final float[] magnitude = new float[INJURY_COUNT];

    private float spillRatePerSecond;

    // How many injuries this player has ever had; persisted.
    private int everInjuredCount;

    // The injury selected for cleansing (-1 = none pending) and the time it
    // was armed. Both are persisted.
    private int pendingCleanseTargetOrdinal = -1;
    private long pendingCleanseArmedMillis;

    /**
     * This field is not in the codec, so it starts at 0 after each load; the copy constructor does
     * carry it over.
     */
    private long lastReminderMillis;

    // Last time a dantian-ceiling warning was sent; kept run-local like
    // lastReminderMillis, not persisted.
    private long lastDantianCeilingMsgMillis;

    public static ComponentType<EntityStore, MeridianInjuryComponent> getComponentType() {
        return Cultivation.get().getMeridianInjuryComponentType();
    }

    public MeridianInjuryComponent() {
    }

    /**
     * arraycopy fills this instance's own arrays, so the clone and the original never share array
     * storage.
     */
    public MeridianInjuryComponent(MeridianInjuryComponent other) {
        System.arraycopy(other.remainingSeconds, 0, this.remainingSeconds, 0, INJURY_COUNT);
        System.arraycopy(other.magnitude, 0, this.magnitude, 0, INJURY_COUNT);
        this.spillRatePerSecond = other.spillRatePerSecond;
        this.everInjuredCount = other.everInjuredCount;
        this.lastReminderMillis = other.lastReminderMillis;
        this.lastDantianCeilingMsgMillis = other.lastDantianCeilingMsgMillis;
        this.pendingCleanseTargetOrdinal = other.pendingCleanseTargetOrdinal;
        this.pendingCleanseArmedMillis = other.pendingCleanseArmedMillis;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new MeridianInjuryComponent(this);
    }

    public float getRemainingSeconds(@Nonnull MeridianInjury injury) {
        return remainingSeconds[injury.ordinal()];
    }

    public void setRemainingSeconds(@Nonnull MeridianInjury injury, float seconds) {
        // Example: setting -5 stores 0, which also drops the injury from the saved string.
        remainingSeconds[injury.ordinal()] = Math.max(0f, seconds);
    }

    public float getMagnitude(@Nonnull MeridianInjury injury) {
        return magnitude[injury.ordinal()];
    }

    public void setMagnitude(@Nonnull MeridianInjury injury, float value) {
        // Example: 1.4 stores 1 and -0.2 stores 0.
        magnitude[injury.ordinal()] = Math.max(0f, Math.min(1f, value));
    }

    public float getSpillRatePerSecond() {
        return spillRatePerSecond;
    }

    public void setSpillRatePerSecond(float spillRatePerSecond) {
        this.spillRatePerSecond = Math.max(0f, spillRatePerSecond);
    }

    public boolean isSpilling() {
        return spillRatePerSecond > 0f;
    }

    public int getEverInjuredCount() {
        return everInjuredCount;
    }

    public void incrementEverInjuredCount() {
        this.everInjuredCount++;
    }

    public long getLastReminderMillis() {
        return lastReminderMillis;
    }

    public void setLastReminderMillis(long lastReminderMillis) {
        this.lastReminderMillis = lastReminderMillis;
    }

    public long getLastDantianCeilingMsgMillis() {
        return lastDantianCeilingMsgMillis;
    }

    public void setLastDantianCeilingMsgMillis(long millis) {
        this.lastDantianCeilingMsgMillis = millis;
    }

    public int getPendingCleanseTargetOrdinal() {
        return pendingCleanseTargetOrdinal;
    }

    public void setPendingCleanseTargetOrdinal(int ordinal) {
        this.pendingCleanseTargetOrdinal = ordinal;
    }

    public long getPendingCleanseArmedMillis() {
        return pendingCleanseArmedMillis;
    }

    public void setPendingCleanseArmedMillis(long millis) {
        this.pendingCleanseArmedMillis = millis;
    }

    private String getInjuriesString() {
        StringBuilder result = new StringBuilder();
        for (MeridianInjury injury : MeridianInjury.values()) {
            float remaining = remainingSeconds[injury.ordinal()];
            // An injury at 0 seconds is not saved, so its magnitude does not survive a reload.
            if (remaining <= 0f) {
                continue;
            }

            if (result.length() > 0) {
                result.append('|');
            }

            // Example: 30 seconds left at half magnitude is written as the name followed by
            // :30.0:0.5.
            result.append(injury.name()).append(':').append(remaining).append(':').append(magnitude[injury.ordinal()]);
        }

        return result.toString();
    }

    private void setInjuriesString(@Nullable String value) {
        // Clearing first means injuries missing from the string load as not injured instead of
        // keeping old values.
        Arrays.fill(remainingSeconds, 0f);
        Arrays.fill(magnitude, 0f);
        if (value == null || value.isBlank()) {
            return;
        }

        // The pipe is a regex metacharacter, so it has to be escaped for split.
        for (String token : value.split("\\|")) {
            if (token.isBlank()) {
                continue;
            }

            String[] parts = token.split(":");
            // A token needs exactly three colon-separated parts; an extra or missing field drops
            // the whole record.
            if (parts.length != 3) {
                Cultivation.LOGGER.atWarning().log("Dropping malformed Meridian Injury record '%s' - expected NAME:remaining:magnitude.", token);
                continue;
            }

            MeridianInjury injury;
            try {
                injury = MeridianInjury.valueOf(parts[0]);
            } catch (IllegalArgumentException e) {
                Cultivation.LOGGER.atWarning().log("Dropping unknown Meridian Injury '%s' from a saved record.", parts[0]);
                continue;
            }

            try {
                float remaining = Float.parseFloat(parts[1]);
                float rolledMagnitude = Float.parseFloat(parts[2]);
                // A remaining value of 0 or below leaves the injury unset, which matches the save
                // side skipping such entries.
                if (remaining > 0f) {
                    remainingSeconds[injury.ordinal()] = remaining;
                    magnitude[injury.ordinal()] = Math.max(0f, Math.min(1f, rolledMagnitude));
                }
            } catch (NumberFormatException e) {
                Cultivation.LOGGER.atWarning().log("Dropping malformed Meridian Injury record '%s' - unparsable number.", token);
            }
        }
    }
}
