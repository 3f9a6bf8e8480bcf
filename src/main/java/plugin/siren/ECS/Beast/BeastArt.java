package plugin.siren.ECS.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Config.BeastArtRule;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * The catalogue of beast arts. Every constant pairs an id, which a species lists in its Arts and
 * which names its {@link BeastArtRule} in BeastConfig's Beast-Arts, with the {@link Effect} run
 * when the beast performs it. Arts are kept in registration order and looked up by id.
 */
public final class BeastArt {

    /**
     * Must be declared above the constants: each constant's initializer registers into it.
     */
    private static final Map<String, BeastArt> REGISTRY = new LinkedHashMap<>();

    public static final BeastArt RENDING_CLAW = register("rending_claw", BuiltInBeastArts::rendingClaw);
    public static final BeastArt EMBER_MAW = register("ember_maw", BuiltInBeastArts::emberMaw);
    public static final BeastArt STONE_HIDE = register("stone_hide", BuiltInBeastArts::stoneHide);
    public static final BeastArt SPIRIT_SIPHON = register("spirit_siphon", BuiltInBeastArts::spiritSiphon);
    public static final BeastArt BEAST_SOUL_HOWL = register("beast_soul_howl", BuiltInBeastArts::beastSoulHowl);

    /**
     * What an art does. Returns false when it found nothing to act on (no enemy in reach), in
     * which case the art counts as not performed and its cooldown is not spent.
     */
    @FunctionalInterface
    public interface Effect {
        boolean apply(@Nonnull Context ctx);
    }

    /**
     * Everything an effect works with. {@code beastRef} is the summoned body, {@code ownerRef} the
     * owning player; {@code target} is a preferred enemy (the attacker, when the beast defends its
     * owner) or null to let the art pick the nearest one.
     */
    public record Context(@Nonnull ComponentAccessor<EntityStore> accessor,
                          @Nonnull Ref<EntityStore> ownerRef,
                          @Nonnull Ref<EntityStore> beastRef,
                          @Nonnull SpiritBeastComponent beast,
                          @Nonnull BeastSpecies species,
                          @Nonnull BeastArtRule rule,
                          @Nullable PlayerRef owner,
                          @Nullable Ref<EntityStore> target) {
    }

    private final String id;
    private final Effect effect;

    private BeastArt(String id, Effect effect) {
        this.id = id;
        this.effect = effect;
    }

    private static BeastArt register(String id, Effect effect) {
        BeastArt art = new BeastArt(id, effect);
        REGISTRY.put(id, art);
        return art;
    }

    /** Matches the id ignoring case, spaces and hyphens: "Rending Claw" finds rending_claw. */
    @Nullable
    public static BeastArt fromId(@Nullable String id) {
        if (id == null || id.isBlank()) return null;
        return REGISTRY.get(normalize(id));
    }

    @Nonnull
    static String normalize(@Nonnull String raw) {
        return raw.trim().toLowerCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public Effect getEffect() {
        return effect;
    }

    /**
     * The live rule of the same id from BeastConfig, or null when the config lists none (an art
     * without a rule is never known by any beast).
     */
    @Nullable
    public BeastArtRule getRule() {
        BeastArtRule[] rules = Cultivation.getBeastConfig().get().getBeastArts();
        if (rules == null) return null;
        for (BeastArtRule rule : rules) {
            if (rule != null && rule.getId() != null && normalize(rule.getId()).equals(id)) return rule;
        }
        return null;
    }

    @Nonnull
    public Message toNameMessage() {
        return Text.of("server.cultivation.beast.art." + id + ".name");
    }
}
