package plugin.siren.Utils.Update;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Compares the mods Cultivation integrates with against the version ranges its manifest declares
 * ({@code Dependencies} and {@code OptionalDependencies}, e.g. {@code "Siren:Marriage": ">=2.0.0"}).
 * An installed mod outside its range is logged, since the bridge to it may fail or misbehave; an
 * absent optional mod is fine. Runs once, on the scheduler, after every plugin has been set up.
 */
public final class CompatChecker {

    private CompatChecker() {
    }

    public static void start() {
        HytaleServer.SCHEDULED_EXECUTOR.schedule(CompatChecker::checkAll, 0L, TimeUnit.SECONDS);
    }

    private static void checkAll() {
        Cultivation plugin = Cultivation.get();
        if (plugin == null) {
            return;
        }
        PluginManifest manifest = plugin.getManifest();
        int mismatches = check(manifest.getDependencies(), true) + check(manifest.getOptionalDependencies(), false);
        if (mismatches == 0) {
            Cultivation.LOGGER.atInfo().log("Compatibility check passed: every installed integration is a supported version.");
        }
    }

    /** Checks one dependency map and returns how many entries are missing (required) or out of range. */
    private static int check(@Nonnull Map<String, String> dependencies, boolean required) {
        int mismatches = 0;
        for (Map.Entry<String, String> dependency : dependencies.entrySet()) {
            JavaPlugin installed;
            try {
                installed = HytaleServer.get().getPluginManager()
                        .getPlugin(PluginIdentifier.fromString(dependency.getKey()));
            } catch (IllegalArgumentException e) {
                Cultivation.LOGGER.atWarning().log("The manifest names an invalid dependency '%s'.", dependency.getKey());
                mismatches++;
                continue;
            }
            if (installed == null) {
                if (required) {
                    Cultivation.LOGGER.atSevere().log("%s is required (%s) but not installed.",
                            dependency.getKey(), dependency.getValue());
                    mismatches++;
                }
                continue;
            }
            String version = installed.getManifest().getVersion().toString();
            if (!Versions.satisfies(version, dependency.getValue())) {
                Cultivation.LOGGER.atWarning().log(
                        "%s %s is installed, but Cultivation %s supports %s - the integration may fail or misbehave.",
                        dependency.getKey(), version, Cultivation.getVersion(), dependency.getValue());
                mismatches++;
            }
        }
        return mismatches;
    }
}
