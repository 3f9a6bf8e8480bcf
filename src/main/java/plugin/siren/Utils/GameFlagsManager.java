package plugin.siren.Utils;

import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;

import javax.annotation.Nonnull;

public final class GameFlagsManager {

    private GameFlagsManager() {
    }

    /** Current level of a {@code gameflags} resource flag. */
    public static int getFlag(@Nonnull String key) {
        return GameFlagsResource.get().getLevel(key);
    }

    /** Sets a {@code gameflags} resource flag. */
    public static void setFlag(@Nonnull String key, int value) {
        // Unlike raiseFlag, this does not flush the resource.
        GameFlagsResource.get().set(key, value);
    }

    /** Raises a flag, then flushes the resource. */
    public static void raiseFlag(@Nonnull String key, int level) {
        GameFlagsResource.get().raise(key, level);
        GameFlagsResource.flush();
    }
}
