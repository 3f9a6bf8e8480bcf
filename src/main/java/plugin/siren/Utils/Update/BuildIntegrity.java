package plugin.siren.Utils.Update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.HytaleServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;

/**
 * Checks every build registered with {@link CultivationAPI#registerBuildCheck}: the SHA-256 of
 * the installed file must equal the one the published build manifest lists for the running
 * version. A manifest is a JSON object whose {@code "builds"} array holds
 * {@code {"version": "...", "sha256": "..."}} entries.
 *
 * <p>Only a match verifies a build. A file that differs is reported as modified or corrupted, a
 * version the manifest does not list as not a published build, and a file that cannot be read as
 * unverified. No setting, key or date skips the check. When the manifest cannot be reached the
 * build stays unverified and the check is tried again every hour until the manifest answers.</p>
 */
public final class BuildIntegrity {

    private static final long RETRY_HOURS = 1L;

    private BuildIntegrity() {
    }

    /** Starts the check of every registered build; the results are logged as they come in. */
    public static void start() {
        for (CultivationAPI.BuildCheck check : CultivationAPI.getBuildChecks()) {
            verify(check);
        }
    }

    private static void verify(@Nonnull CultivationAPI.BuildCheck check) {
        CompletableFuture<String> installed = CompletableFuture.supplyAsync(() -> sha256(check.file()));
        installed.thenCombine(Remote.getJson(check.manifestUrl()), (hash, manifest) -> {
            report(check, hash, publishedHash(manifest, check.version()));
            return hash;
        }).whenComplete((hash, failure) -> {
            if (failure == null) {
                return;
            }
            if (installed.isCompletedExceptionally()) {
                Cultivation.LOGGER.atWarning().log(
                        "%s %s could not be verified: its installed file %s could not be read (%s).",
                        check.displayName(), check.version(), check.file(), Remote.describe(installed.exceptionNow()));
                return;
            }
            Cultivation.LOGGER.atWarning().log(
                    "%s %s could not be verified - the build manifest did not answer (%s). Trying again in %d hour(s).",
                    check.displayName(), check.version(), Remote.describe(failure), RETRY_HOURS);
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> verify(check), RETRY_HOURS, TimeUnit.HOURS);
        });
    }

    private static void report(@Nonnull CultivationAPI.BuildCheck check, @Nonnull String installed,
                               @Nullable String published) {
        if (published == null) {
            Cultivation.LOGGER.atSevere().log(
                    "%s %s is not a published build: the build manifest lists no file for this version.",
                    check.displayName(), check.version());
        } else if (published.equals(installed)) {
            Cultivation.LOGGER.atInfo().log("%s %s verified against the published build.",
                    check.displayName(), check.version());
        } else {
            Cultivation.LOGGER.atSevere().log(
                    "%s %s does NOT match the published build (SHA-256 %s, published %s) - the installed file"
                            + " was modified or is corrupted. Reinstall it from the official download.",
                    check.displayName(), check.version(), installed, published);
        }
    }

    /** The lower-case hex SHA-256 the manifest lists for {@code version}, or null. */
    @Nullable
    private static String publishedHash(@Nonnull JsonObject manifest, @Nonnull String version) {
        JsonElement builds = manifest.get("builds");
        if (builds == null || !builds.isJsonArray()) {
            return null;
        }
        JsonArray entries = builds.getAsJsonArray();
        for (JsonElement element : entries) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            JsonElement entryVersion = entry.get("version");
            JsonElement sha256 = entry.get("sha256");
            if (entryVersion != null && entryVersion.isJsonPrimitive() && sha256 != null && sha256.isJsonPrimitive()
                    && entryVersion.getAsString().strip().equals(version)) {
                return sha256.getAsString().strip().toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }

    /** The lower-case hex SHA-256 of a regular file; anything else cannot be a published build. */
    @Nonnull
    private static String sha256(@Nullable Path file) {
        if (file == null || !Files.isRegularFile(file)) {
            throw new IllegalStateException("not a single build file");
        }
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
