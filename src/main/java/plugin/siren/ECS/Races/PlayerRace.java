package plugin.siren.ECS.Races;

import com.hypixel.hytale.server.core.Message;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Text;

/**
 * A race a cultivator can belong to. The three built-ins are registered when the class loads;
 * addons can add more with {@link #register} (and give them stats through
 * {@code Cultivation.registerRaceConfig} under the same id). Races are compared by reference, and
 * saved data refers to them by id.
 */
public final class PlayerRace {

    /** Every registered race by lower-cased id, in registration order. */
    private static final Map<String, PlayerRace> REGISTRY = new LinkedHashMap<>();

    public static final PlayerRace HUMAN = register("human", "server.cultivation.race.human");
    public static final PlayerRace DEMON = register("demon", "server.cultivation.race.demon");
    public static final PlayerRace DEITY = register("deity", "server.cultivation.race.deity");

    private final String id;
    private final String translationKey;

    private PlayerRace(@Nonnull String id, @Nonnull String translationKey) {
        this.id = id;
        this.translationKey = translationKey;
    }

    /**
     * Registers a race, or returns the one already registered under {@code id} (ids match
     * regardless of letter case), so a second registration never creates a twin that would fail
     * reference comparisons.
     */
    @Nonnull
    public static synchronized PlayerRace register(@Nonnull String id, @Nonnull String translationKey) {
        String key = id.trim().toLowerCase(Locale.ROOT);
        PlayerRace existing = REGISTRY.get(key);
        if (existing != null) {
            return existing;
        }
        PlayerRace race = new PlayerRace(key, translationKey);
        REGISTRY.put(key, race);
        return race;
    }

    /** The race registered under {@code id}, ignoring letter case and surrounding spaces; null if none. */
    @Nullable
    public static synchronized PlayerRace get(@Nullable String id) {
        if (id == null || id.isBlank()) {
            return null;
        }
        return REGISTRY.get(id.trim().toLowerCase(Locale.ROOT));
    }

    /** A snapshot of every registered race, built-ins first, then addons in registration order. */
    @Nonnull
    public static synchronized List<PlayerRace> all() {
        return List.copyOf(REGISTRY.values());
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    /** The race's display name. */
    @Nonnull
    public Message toMessage() {
        return Text.of(translationKey);
    }

    @Override
    public String toString() {
        return id;
    }
}
