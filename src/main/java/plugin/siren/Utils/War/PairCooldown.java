/*
 * Holds the cooldown state for one attacker and defender pair as plain fields, encoded and decoded
 * under five keys by a builder codec. Apart from the codec's setters, no method here changes a
 * field after construction. Recording a change therefore means building a new instance through the
 * package-private constructor. The getters expose each stored value unchanged.
 */
package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Cooldown record for one attacker→defender sect pair: an expiry time plus a count of attempts
 * within a window that starts at windowStartMillis.
 */
public class PairCooldown {
    /**
     * Key order follows the field order. Each setter lambda writes the decoded value straight into
     * its field with no checks, so any stored counts and times load as saved.
     */
    public static final BuilderCodec<PairCooldown> CODEC = BuilderCodec.builder(PairCooldown.class,
                    PairCooldown::new).append(new KeyedCodec<>("AttackerSect", Codec.STRING),
                    (cooldown, value) -> cooldown.attackerSect = value, cooldown -> cooldown.attackerSect).add()
            .append(new KeyedCodec<>("DefenderSect", Codec.STRING),
                    (cooldown, value) -> cooldown.defenderSect = value, cooldown -> cooldown.defenderSect).add()
            .append(new KeyedCodec<>("ExpiryMillis", Codec.LONG),
                    (cooldown, value) -> cooldown.expiryMillis = value, cooldown -> cooldown.expiryMillis).add()
            .append(new KeyedCodec<>("AttemptsInWindow", Codec.INTEGER),
                    (cooldown, value) -> cooldown.attemptsInWindow = value,
                    cooldown -> cooldown.attemptsInWindow).add()
            .append(new KeyedCodec<>("WindowStartMillis", Codec.LONG),
                    (cooldown, value) -> cooldown.windowStartMillis = value,
                    cooldown -> cooldown.windowStartMillis).add()
            .build();

    /**
     * Both sect names default to empty strings, so a no-argument instance returns non-null names
     * until the codec overwrites them.
     */
    private String attackerSect = "";
    private String defenderSect = "";
    private long expiryMillis;
    /**
     * Counts attempts only since windowStartMillis. Nothing in this class resets it when the
     * window moves.
     */
    private int attemptsInWindow;
    private long windowStartMillis;

    public PairCooldown() {
    }

    /**
     * Stores its arguments as given, without validating names or checking that windowStartMillis
     * and expiryMillis are ordered.
     */
    PairCooldown(String attackerSect, String defenderSect, long expiryMillis, int attemptsInWindow,
            long windowStartMillis) {
        this.attackerSect = attackerSect;
        this.defenderSect = defenderSect;
        this.expiryMillis = expiryMillis;
        this.attemptsInWindow = attemptsInWindow;
        this.windowStartMillis = windowStartMillis;
    }

    public String getAttackerSect() {
        return attackerSect;
    }

    public String getDefenderSect() {
        return defenderSect;
    }

    public long getExpiryMillis() {
        return expiryMillis;
    }

    public int getAttemptsInWindow() {
        return attemptsInWindow;
    }

    public long getWindowStartMillis() {
        return windowStartMillis;
    }
}
