package plugin.siren.Utils.Update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.UpdateConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationNav;

/**
 * Polls the version manifest of every update check registered with
 * {@link CultivationAPI#registerUpdateCheck} (Cultivation's own and any addon's): once at
 * {@link #start()}, then every Update-Check-Interval-Hours. A manifest is a JSON object whose
 * {@code "version"} names the latest published version. A newer one is logged with its download
 * link and, with Announce-Updates-To-Admins, told to admins as they join.
 */
public final class UpdateChecker {

    /** A published version newer than the running one, by mod id. */
    private record Available(@Nonnull CultivationAPI.UpdateCheck check, @Nonnull String latest) {
    }

    private static final Map<String, Available> AVAILABLE = new ConcurrentHashMap<>();

    private static ScheduledFuture<?> task;

    private UpdateChecker() {
    }

    /**
     * Checks now and schedules the repeat, replacing any earlier schedule. Does nothing but log
     * when Update-Check-Enabled is off.
     */
    public static synchronized void start() {
        cancelTask();
        UpdateConfig config = Cultivation.getUpdateConfig().get();
        if (!config.isUpdateCheckEnabled()) {
            Cultivation.LOGGER.atInfo().log("Update checks are switched off (Update-Check-Enabled).");
            return;
        }
        checkAll();
        long hours = config.getUpdateCheckIntervalHours();
        task = HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(UpdateChecker::checkAll, hours, hours, TimeUnit.HOURS);
    }

    /** Cancels the repeating check; a check already waiting for its answer still completes. */
    public static synchronized void stop() {
        cancelTask();
    }

    /**
     * Tells a joining admin (a holder of {@link CultivationNav#ADMIN_PERMISSION}) about every
     * newer version found so far, while both update switches are on.
     */
    public static void announceTo(@Nonnull PlayerRef playerRef) {
        if (AVAILABLE.isEmpty() || !playerRef.isValid()) {
            return;
        }
        UpdateConfig config = Cultivation.getUpdateConfig().get();
        if (!config.isUpdateCheckEnabled() || !config.isAnnounceUpdatesToAdmins()
                || !playerRef.hasPermission(CultivationNav.ADMIN_PERMISSION)) {
            return;
        }
        for (Available available : List.copyOf(AVAILABLE.values())) {
            playerRef.sendMessage(Text.of("server.cultivation.update.playerMsg.available")
                    .param("mod", available.check().displayName())
                    .param("current", available.check().version())
                    .param("latest", available.latest())
                    .param("link", available.check().downloadUrl()));
        }
    }

    private static void cancelTask() {
        if (task != null) {
            task.cancel(false);
            task = null;
        }
    }

    private static void checkAll() {
        if (!Cultivation.getUpdateConfig().get().isUpdateCheckEnabled()) {
            return;
        }
        for (CultivationAPI.UpdateCheck check : CultivationAPI.getUpdateChecks()) {
            check(check);
        }
    }

    private static void check(@Nonnull CultivationAPI.UpdateCheck check) {
        Remote.getJson(check.manifestUrl()).whenComplete((manifest, failure) -> {
            if (failure != null) {
                Cultivation.LOGGER.atWarning().log("Could not check for %s updates: %s",
                        check.displayName(), Remote.describe(failure));
                return;
            }
            String latest = latestVersion(manifest);
            if (latest == null) {
                Cultivation.LOGGER.atWarning().log("The %s version manifest names no version.", check.displayName());
                return;
            }
            if (Versions.compare(latest, check.version()) > 0) {
                Available previous = AVAILABLE.put(check.modId(), new Available(check, latest));
                // Each newer version is logged once, not at every interval.
                if (previous == null || !previous.latest().equals(latest)) {
                    Cultivation.LOGGER.atWarning().log("%s %s is available (this server runs %s). Download: %s",
                            check.displayName(), latest, check.version(), check.downloadUrl());
                }
            } else {
                AVAILABLE.remove(check.modId());
                Cultivation.LOGGER.atInfo().log("%s %s is up to date.", check.displayName(), check.version());
            }
        });
    }

    private static String latestVersion(@Nonnull JsonObject manifest) {
        JsonElement version = manifest.get("version");
        if (version == null || !version.isJsonPrimitive() || version.getAsString().isBlank()) {
            return null;
        }
        return version.getAsString().strip();
    }
}
