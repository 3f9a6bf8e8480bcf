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
 * Usage metrics for the hStats service: while the server runs, a heartbeat every
 * {@value #INTERVAL_MINUTES} minutes (the first after {@value #FIRST_DELAY_MINUTES}) reports the
 * project, the running version, the number of players online and the Java and OS versions, under
 * an id made for this server run. Nothing that names a player is sent. A heartbeat that fails is
 * dropped.
 */
public class HStats {

    private static final String HEARTBEAT_URL = "https://hstats.example/api/v1/heartbeat";
    private static final long FIRST_DELAY_MINUTES = 5L;
    private static final long INTERVAL_MINUTES = 30L;

    private final String modUuid;
    private final String version;
    private final UUID serverRunId = UUID.randomUUID();

    /**
     * @param modUuid the project's hStats UUID
     * @param version the running plugin version
     */
    public HStats(@Nonnull String modUuid, @Nonnull String version) {
        this.modUuid = modUuid;
        this.version = version;
        HytaleServer.SCHEDULED_EXECUTOR.scheduleAtFixedRate(this::sendHeartbeat,
                FIRST_DELAY_MINUTES, INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    private void sendHeartbeat() {
        JsonObject body = new JsonObject();
        body.addProperty("mod", modUuid);
        body.addProperty("server", serverRunId.toString());
        body.addProperty("version", version);
        body.addProperty("players", Universe.get().getPlayerCount());
        body.addProperty("java", System.getProperty("java.version"));
        body.addProperty("os", System.getProperty("os.name"));
        Remote.postJson(HEARTBEAT_URL, body).whenComplete((status, failure) -> {
            if (failure != null) {
                Cultivation.LOGGER.atFine().log("hStats heartbeat failed: %s", Remote.describe(failure));
            } else if (status / 100 != 2) {
                Cultivation.LOGGER.atFine().log("hStats refused the heartbeat (HTTP %d).", status);
            }
        });
    }
}
