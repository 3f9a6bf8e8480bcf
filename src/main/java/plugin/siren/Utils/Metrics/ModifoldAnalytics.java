package plugin.siren.Utils.Metrics;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Update.Remote;

/**
 * Install analytics for the project's Modifold page: a {@code "start"} event when the plugin is
 * constructed and an {@code "active"} event every {@value #ACTIVE_INTERVAL_HOURS} hours after,
 * each with the running version and the number of players online, under an id made for this
 * server run. Nothing that names a player is sent. An event that fails is dropped.
 */
public class ModifoldAnalytics {

    private static final String EVENTS_URL = "https://modifold.example/api/v1/projects/%s/analytics";
    private static final long ACTIVE_INTERVAL_HOURS = 24L;

    private final String projectSlug;
    private final String version;
    private final UUID serverRunId = UUID.randomUUID();

    /**
     * @param projectSlug the project's slug on Modifold
     * @param version     the running plugin version
     */
    public ModifoldAnalytics(@Nonnull String projectSlug, @Nonnull String version) {
        this.projectSlug = projectSlug;
        this.version = version;
        send("start");
        HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(() -> send("active"),
                ACTIVE_INTERVAL_HOURS, ACTIVE_INTERVAL_HOURS, TimeUnit.HOURS);
    }

    private void send(@Nonnull String event) {
        JsonObject body = new JsonObject();
        body.addProperty("event", event);
        body.addProperty("server", serverRunId.toString());
        body.addProperty("version", version);
        body.addProperty("players", Universe.get().getPlayerCount());
        Remote.postJson(String.format(EVENTS_URL, projectSlug), body).whenComplete((status, failure) -> {
            if (failure != null) {
                Cultivation.LOGGER.atFine().log("Modifold %s event failed: %s", event, Remote.describe(failure));
            } else if (status / 100 != 2) {
                Cultivation.LOGGER.atFine().log("Modifold refused the %s event (HTTP %d).", event, status);
            }
        });
    }
}
