package plugin.siren.Utils.Update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * The HTTP calls to the outside servers: the update and build manifests, the web store and the
 * two metrics services. Every call is asynchronous, so a slow or unreachable server never holds up
 * a tick or a command.
 *
 * <p>Each address is the one its caller names. The single setting {@value #BASE_PROPERTY} (a JVM
 * system property, e.g. {@code -Dcultivation.remoteBase=http://127.0.0.1:8765}) sends every call
 * to that scheme and host instead, keeping the path and query, which is how a run on one machine
 * reaches the stand-ins in {@code stubs/}. Unset or blank, the named addresses are used.</p>
 */
public final class Remote {

    /** The system property that points every outside call at one base address. */
    public static final String BASE_PROPERTY = "cultivation.remoteBase";

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

    private static volatile HttpClient client;

    private Remote() {
    }

    /**
     * {@code url} as named, or with its scheme and host replaced by the {@value #BASE_PROPERTY}
     * base when that is set. A base with a path of its own puts it in front of the named path.
     */
    @Nonnull
    public static URI resolve(@Nonnull String url) {
        URI named = URI.create(url);
        String base = System.getProperty(BASE_PROPERTY);
        if (base == null || base.isBlank()) {
            return named;
        }
        String trimmed = base.strip();
        if (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        String path = named.getRawPath() == null ? "" : named.getRawPath();
        String query = named.getRawQuery() == null ? "" : "?" + named.getRawQuery();
        return URI.create(trimmed + path + query);
    }

    /**
     * GETs {@code url} and parses the body as a JSON object. The future fails on a status other
     * than 200, on a body that is not a JSON object, and on any network error.
     */
    @Nonnull
    public static CompletableFuture<JsonObject> getJson(@Nonnull String url) {
        HttpRequest request;
        try {
            request = request(url).header("Accept", "application/json").GET().build();
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        return client().sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    if (response.statusCode() != 200) {
                        throw new IllegalStateException("HTTP " + response.statusCode() + " from " + request.uri());
                    }
                    JsonElement body = JsonParser.parseString(response.body());
                    if (!body.isJsonObject()) {
                        throw new IllegalStateException("the answer of " + request.uri() + " is not a JSON object");
                    }
                    return body.getAsJsonObject();
                });
    }

    /**
     * POSTs {@code body} to {@code url} as JSON. The future holds the status code, or fails on a
     * network error.
     */
    @Nonnull
    public static CompletableFuture<Integer> postJson(@Nonnull String url, @Nonnull JsonObject body) {
        HttpRequest request;
        try {
            request = request(url).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
        } catch (RuntimeException e) {
            return CompletableFuture.failedFuture(e);
        }
        return client().sendAsync(request, HttpResponse.BodyHandlers.discarding()).thenApply(HttpResponse::statusCode);
    }

    /** The innermost cause of a failed call, for a one-line log message. */
    @Nonnull
    public static String describe(@Nonnull Throwable failure) {
        Throwable cause = failure;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(resolve(url))
                .timeout(REQUEST_TIMEOUT)
                .header("User-Agent", "Cultivation/" + Cultivation.getVersion());
    }

    private static HttpClient client() {
        HttpClient current = client;
        if (current == null) {
            synchronized (Remote.class) {
                current = client;
                if (current == null) {
                    current = HttpClient.newBuilder()
                            .connectTimeout(CONNECT_TIMEOUT)
                            .followRedirects(HttpClient.Redirect.NORMAL)
                            .build();
                    client = current;
                }
            }
        }
        return current;
    }
}
