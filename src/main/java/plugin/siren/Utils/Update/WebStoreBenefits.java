package plugin.siren.Utils.Update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.API.StoreBenefit;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.Config.WebStoreConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.WebStoreData;

/**
 * The web store link. A player's purchases are looked up on the store by UUID (a JSON object whose
 * {@code "packages"} array names the store packages they bought) when they join, every
 * Check-Interval-Hours while online, and on {@code /cultivation store recheck}. Each
 * {@link StoreBenefit} registered with {@link CultivationAPI#registerStoreBenefit} is owned while
 * the last answer lists its package; a benefit with a title key unlocks that title, whose id is
 * the benefit id.
 *
 * <p>Only the store's answer grants anything: a player the store does not report, or a look-up
 * that fails, gets nothing new. The answers are kept in {@link WebStoreData} so ownership holds
 * across restarts until the next answer.</p>
 */
public final class WebStoreBenefits {

    /** The store's purchase look-up; the player's UUID is appended. */
    private static final String PURCHASES_URL = "https://store.example/api/purchases/";

    private static final Map<UUID, WebStoreData.Owner> OWNERS = new HashMap<>();

    private static Config<WebStoreData> data;
    private static ScheduledFuture<?> task;

    private WebStoreBenefits() {
    }

    /**
     * Binds the saved look-ups; called in setup, before any benefit is registered. A row the store
     * never answered, or one dated ahead of now, is not an answer: it is left out and looked up again.
     */
    public static synchronized void init(@Nonnull Config<WebStoreData> webStoreData) {
        data = webStoreData;
        OWNERS.clear();
        for (WebStoreData.Owner owner : webStoreData.get().getOwners()) {
            try {
                UUID uuid = UUID.fromString(owner.getUuid());
                if (owner.getCheckedAtMillis() > 0L && owner.getCheckedAtMillis() <= System.currentTimeMillis()) {
                    OWNERS.put(uuid, owner);
                }
            } catch (IllegalArgumentException e) {
                Cultivation.LOGGER.atWarning().log("Skipping a web store row with the invalid UUID '%s'.", owner.getUuid());
            }
        }
    }

    /**
     * Registers the title of every store benefit that has one and schedules the look-ups of the
     * online players. Called at the end of setup, once the benefits are registered.
     */
    public static synchronized void start() {
        for (StoreBenefit benefit : CultivationAPI.getStoreBenefits()) {
            if (benefit.getTitleKey() == null) {
                continue;
            }
            CultivationAPI.registerTitle(CultivationTitle.builder(benefit.getId())
                    .name(benefit.getTitleKey())
                    .section("server.customUI.cultivation.title.section.store")
                    .hint(() -> Text.of("server.customUI.cultivation.title.hint.store").param("benefit", benefit.getName()))
                    .visible(playerRef -> isEnabled())
                    .unlocked((store, ref, playerRef) -> isEnabled() && owns(playerRef.getUuid(), benefit))
                    .build());
        }
        if (task != null) {
            task.cancel(false);
        }
        long hours = Cultivation.getWebStoreConfig().get().getCheckIntervalHours();
        task = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(WebStoreBenefits::lookUpOnline, hours, hours, TimeUnit.HOURS);
        if (!isEnabled()) {
            Cultivation.LOGGER.atInfo().log("The web store link is switched off (Web-Store-Enabled).");
        }
    }

    /** Whether the web store link is on (Web-Store-Enabled). */
    public static boolean isEnabled() {
        return Cultivation.getWebStoreConfig().get().isWebStoreEnabled();
    }

    /** Whether the last answer of the store listed the benefit's package for the player. */
    public static synchronized boolean owns(@Nonnull UUID player, @Nonnull StoreBenefit benefit) {
        WebStoreData.Owner owner = OWNERS.get(player);
        if (owner == null) {
            return false;
        }
        for (String packageId : owner.getPackages()) {
            if (packageId.equals(benefit.getPackageId())) {
                return true;
            }
        }
        return false;
    }

    /** When the store last answered for the player, or 0 when it never has. */
    public static synchronized long getLastCheckedMillis(@Nonnull UUID player) {
        WebStoreData.Owner owner = OWNERS.get(player);
        return owner == null ? 0L : owner.getCheckedAtMillis();
    }

    /**
     * On join: takes off an equipped store title the player no longer owns (or any store title
     * while the link is off), then looks the player's purchases up again unless the store answered
     * for them within Recheck-Cooldown-Seconds.
     */
    public static void validateEquippedTitle(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                             @Nonnull PlayerRef playerRef) {
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        StoreBenefit worn = settings == null ? null : CultivationAPI.getStoreBenefit(settings.getTitleId());
        if (worn != null && worn.getTitleKey() != null && !(isEnabled() && owns(playerRef.getUuid(), worn))) {
            settings.setTitleId(null);
            playerRef.sendMessage(Text.of("server.cultivation.store.playerMsg.titleRemoved")
                    .param("title", Text.of(worn.getTitleKey())));
        }
        if (!isEnabled()) {
            return;
        }
        WebStoreConfig config = Cultivation.getWebStoreConfig().get();
        long sinceLast = System.currentTimeMillis() - getLastCheckedMillis(playerRef.getUuid());
        if (sinceLast >= config.getRecheckCooldownSeconds() * 1000L) {
            lookUp(playerRef, false);
        }
    }

    /**
     * Asks the store for the player's purchases and records the answer. Each benefit the answer
     * adds is announced to the player. With {@code reportOutcome}, the player is also told when
     * nothing was added or the store could not be reached. The future completes either way.
     */
    @Nonnull
    public static CompletableFuture<Void> lookUp(@Nonnull PlayerRef playerRef, boolean reportOutcome) {
        UUID uuid = playerRef.getUuid();
        return Remote.getJson(PURCHASES_URL + uuid).handle((answer, failure) -> {
            if (failure != null) {
                Cultivation.LOGGER.atWarning().log("Could not look up the web store purchases of %s: %s",
                        playerRef.getUsername(), Remote.describe(failure));
                if (reportOutcome) {
                    playerRef.sendMessage(Text.of("server.cultivation.store.playerMsg.checkFailed"));
                }
                return null;
            }
            List<StoreBenefit> gained = record(uuid, packagesOf(answer));
            for (StoreBenefit benefit : gained) {
                playerRef.sendMessage(Text.of("server.cultivation.store.playerMsg.granted")
                        .param("benefit", benefit.getName()));
                if (benefit.getTitleKey() != null) {
                    playerRef.sendMessage(Text.of("server.cultivation.store.playerMsg.titleUnlocked")
                            .param("title", Text.of(benefit.getTitleKey())));
                }
            }
            if (gained.isEmpty() && reportOutcome) {
                playerRef.sendMessage(Text.of("server.cultivation.store.playerMsg.nothingNew"));
            }
            return null;
        });
    }

    private static void lookUpOnline() {
        if (!isEnabled()) {
            return;
        }
        for (PlayerRef playerRef : Universe.get().getPlayers()) {
            if (playerRef.isValid()) {
                lookUp(playerRef, false);
            }
        }
    }

    /** The package ids of a store answer; an answer without a packages array lists none. */
    @Nonnull
    private static String[] packagesOf(@Nullable JsonObject answer) {
        JsonElement packages = answer == null ? null : answer.get("packages");
        if (packages == null || !packages.isJsonArray()) {
            return new String[0];
        }
        Set<String> ids = new LinkedHashSet<>();
        for (JsonElement element : packages.getAsJsonArray()) {
            if (element.isJsonPrimitive() && !element.getAsString().isBlank()) {
                ids.add(element.getAsString().strip());
            }
        }
        return ids.toArray(String[]::new);
    }

    /** Stores an answer, saves the data and returns the registered benefits it newly grants. */
    @Nonnull
    private static synchronized List<StoreBenefit> record(@Nonnull UUID player, @Nonnull String[] packages) {
        List<StoreBenefit> before = new ArrayList<>();
        for (StoreBenefit benefit : CultivationAPI.getStoreBenefits()) {
            if (owns(player, benefit)) {
                before.add(benefit);
            }
        }
        OWNERS.put(player, new WebStoreData.Owner(player.toString(), packages, System.currentTimeMillis()));
        List<StoreBenefit> gained = new ArrayList<>();
        for (StoreBenefit benefit : CultivationAPI.getStoreBenefits()) {
            if (owns(player, benefit) && !before.contains(benefit)) {
                gained.add(benefit);
            }
        }
        if (data != null) {
            data.get().setOwners(OWNERS.values().toArray(WebStoreData.Owner[]::new));
            data.save();
        }
        return gained;
    }
}
