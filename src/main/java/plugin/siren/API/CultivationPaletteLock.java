package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension point that can pin an entity to a specific palette.
 */
public interface CultivationPaletteLock {

    /**
     * @return the palette key this entity is locked to, or {@code null}
     *         if no lock applies.
     */
    @Nullable
    String lockedPaletteKey(@Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull Ref<EntityStore> entityRef);

    /**
     * @return the reason for the lock, or {@code null} if none is given.
     */
    @Nullable
    String reasonKey();
}
