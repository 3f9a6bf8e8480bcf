package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Config.BeastArtRule;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

/**
 * Static rules for beast arts: which arts a beast knows, their cooldowns, and performing one.
 * A beast knows the arts its species lists whose rule is enabled and whose Unlock-Realm its own
 * realm has reached. Owner commands, the autonomous sweep and the defend-owner reaction all go
 * through {@link #perform}, so they share the same gates and the same cooldowns.
 */
public final class BeastArtManager {

    private BeastArtManager() {}

    public static boolean isEnabled() {
        return BeastManager.isEnabled() && Cultivation.getBeastConfig().get().isBeastArtsEnabled();
    }

    /** Whether owners may order arts by name; listing them works either way. */
    public static boolean isCommandAllowed() {
        return Cultivation.getBeastConfig().get().isBeastArtsOwnerCommanded();
    }

    public static boolean isAutonomousAllowed() {
        return Cultivation.getBeastConfig().get().isBeastArtsAutonomous();
    }

    /**
     * The known arts in the species' listed order. Ids without a registered art or without a rule
     * are skipped, as are disabled rules and rules the beast's realm has not reached.
     */
    @Nonnull
    public static List<BeastArt> getKnownArts(@Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies species) {
        List<BeastArt> known = new ArrayList<>();
        for (String id : species.getArts()) {
            BeastArt art = BeastArt.fromId(id);
            if (art == null || known.contains(art)) continue;
            BeastArtRule rule = art.getRule();
            if (rule == null || !rule.isEnabled()) continue;
            if (beast.getRealm().ordinal() < rule.getUnlockRealm().ordinal()) continue;
            known.add(art);
        }
        return known;
    }

    /**
     * A known art named by the player: its id ignoring case, spaces and hyphens ("Rending Claw"),
     * or the id without separators ("rendingclaw"). Null for anything the beast does not know.
     */
    @Nullable
    public static BeastArt resolveKnown(@Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies species,
                                       @Nullable String requested) {
        if (requested == null || requested.isBlank()) return null;
        String compact = compact(requested);
        for (BeastArt art : getKnownArts(beast, species)) {
            if (compact(art.getId()).equals(compact)) return art;
        }
        return null;
    }

    private static String compact(@Nonnull String raw) {
        return raw.trim().toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(" ", "");
    }

    /** Seconds until the art is ready again; 0 when it is ready now. */
    public static float getCooldownRemaining(@Nonnull SpiritBeastComponent beast, @Nonnull BeastArt art) {
        return beast.getArtCooldownRemainingMillis(art.getId(), System.currentTimeMillis()) / 1000.0F;
    }

    /** Performs the first known art off cooldown that can act, trying each in turn; false when none can. */
    public static boolean performFirstReady(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ownerRef,
                                            @Nonnull SpiritBeastComponent beast, @Nonnull BeastSpecies species,
                                            @Nullable PlayerRef owner, @Nullable Ref<EntityStore> target) {
        for (BeastArt art : getKnownArts(beast, species)) {
            if (getCooldownRemaining(beast, art) <= 0.0F && perform(accessor, ownerRef, beast, art, owner, false, target)) return true;
        }
        return false;
    }

    /**
     * Performs the art with no preferred target. See the full form below.
     */
    public static boolean perform(@Nonnull ComponentAccessor<EntityStore> accessor,
                                  @Nonnull Ref<EntityStore> ownerRef,
                                  @Nonnull SpiritBeastComponent beast,
                                  @Nonnull BeastArt art,
                                  @Nullable PlayerRef owner,
                                  boolean commanded) {
        return perform(accessor, ownerRef, beast, art, owner, commanded, null);
    }

    /**
     * Performs {@code art} from the owner's summoned beast. Refused (false, nothing spent) when
     * arts are off, the body is not out, the species is gone, the beast is away on an expedition,
     * the art is not known or is cooling down, or the art found no enemy in reach. On success the
     * cooldown is stamped and, for an owner's order, the owner is told.
     *
     * <p>The cooldown is stamped BEFORE the effect runs: an art's own damage can set off another
     * defend-owner reaction, and the stamp keeps that from performing the same art again.</p>
     */
    public static boolean perform(@Nonnull ComponentAccessor<EntityStore> accessor,
                                  @Nonnull Ref<EntityStore> ownerRef,
                                  @Nonnull SpiritBeastComponent beast,
                                  @Nonnull BeastArt art,
                                  @Nullable PlayerRef owner,
                                  boolean commanded,
                                  @Nullable Ref<EntityStore> target) {
        if (!isEnabled() || !beast.isSummoned()) return false;
        BeastSpecies species = BeastManager.getSpecies(beast);
        if (species == null) return false;
        if (owner != null && owner.isValid() && ExpeditionManager.isAway(owner.getUuid())) return false;
        if (!getKnownArts(beast, species).contains(art)) return false;
        BeastArtRule rule = art.getRule();
        if (rule == null) return false;

        long now = System.currentTimeMillis();
        if (beast.getArtCooldownRemainingMillis(art.getId(), now) > 0L) return false;
        Ref<EntityStore> beastRef = beast.getBeastRef();
        if (beastRef == null || !beastRef.isValid()) return false;

        beast.setArtReadyAt(art.getId(), now + Math.round(Math.max(0.0F, rule.getCooldownSeconds()) * 1000.0F));
        boolean performed = art.getEffect().apply(
                new BeastArt.Context(accessor, ownerRef, beastRef, beast, species, rule, owner, target));
        if (!performed) {
            // Nothing to act on: the art is ready again at once.
            beast.setArtReadyAt(art.getId(), now);
            return false;
        }
        if (commanded && owner != null && owner.isValid()) {
            owner.sendMessage(Text.of("server.cultivation.beast.art.playerMsg.performed")
                    .param("beast", BeastManager.nameOf(beast))
                    .param("art", art.toNameMessage()));
        }
        return true;
    }
}
