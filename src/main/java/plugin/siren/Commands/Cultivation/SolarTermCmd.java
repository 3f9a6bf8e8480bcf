/*
 * Reports the current solar term for the player running the command, then adds either a
 * field-resonance line or an element hint depending on where the player stands and what they
 * carry. execute reads the term and its progress from SolarTermManager, looks up the player's
 * personal field plot and dwelling by UUID, and tests whether the player's chunk lies inside that
 * dwelling. Only when plot and dwelling both exist and enclose the player is resonance reported,
 * which ends the command. Otherwise hasWildHerb scans the hotbar and then storage through
 * containsHerb to decide whether the hint is sent.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Fields.FieldPlot;
import plugin.siren.Utils.Fields.FieldsManager;
import plugin.siren.Utils.Fields.HerbVariety;
import plugin.siren.Utils.SolarTerm.SolarTerm;
import plugin.siren.Utils.SolarTerm.SolarTermManager;
import plugin.siren.Utils.Text;

/**
 * {@code /solarterm} — shows the current solar term, its element, and how far through the term the
 * year has travelled. When the player stands on their own plot, it also reports whether its herbs are
 * resonant, ambient or still; a player with no plot and no herb in their inventory gets a hint instead.
 *
 * <p>Pure read — no component writes.
 */
public class SolarTermCmd extends AbstractPlayerCommand {

    public SolarTermCmd() {
        super("solarterm", "server.commands.cultivation.solarterm.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // When solar terms are disabled the command stops here, before current() or any plot
        // lookup runs.
        if (!SolarTermManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.solarterm.playerMsg.disabled"));
            return;
        }
        SolarTerm term = SolarTermManager.current();
        DaoElement harvestElement = term.getElement();
        // The fraction is turned into a whole percent by half-up rounding, so 0.374 gives 37 and
        // 0.375 gives 38; the int cast only narrows the long that Math.round returns.
        int percent = (int) Math.round(SolarTermManager.fractionThroughTerm() * 100.0);
        playerRef.sendMessage(Text.of("server.cultivation.solarterm.playerMsg.status")
                .param("term", Text.of(term.getNameKey()))
                .param("element", Text.of(harvestElement.getTranslationKey()))
                .param("percent", percent));

        // If the player is standing on their own plot, report whether its herbs are resonant.
        FieldPlot plot = FieldsManager.getPersonal(playerRef.getUuid());
        // Both lookups are keyed by UUID; the dwelling supplies the enclosed area and the plot
        // supplies the resonance state, so both must be non-null.
        Dwelling dwelling = DwellingManager.getPersonal(playerRef.getUuid());
        boolean onOwnPlot = false;
        if (dwelling != null && plot != null) {
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            // Without a transform the position is unknown, and onOwnPlot stays false.
            if (transform != null) {
                Vector3d pos = transform.getPosition();
                // Flooring before the cast sends negative coordinates to the correct block, so x =
                // -0.5 becomes -1 where a plain cast would give 0; chunkCoordinate then maps the
                // block to its chunk.
                int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
                int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
                // The world name is passed along with the chunk coordinates, so a dwelling is only
                // matched in the world the player is in.
                onOwnPlot = dwelling.encloses(world.getName(), chunkX, chunkZ);
            }
        }
        if (onOwnPlot) {
            // Resonance is worked out for the plot at the current wall-clock time in milliseconds.
            FieldsManager.ResonanceState state = FieldsManager.resonanceStateOf(plot, System.currentTimeMillis());
            Message resonance = Text.of("server.cultivation.solarterm.playerMsg.statusField");
            // Each state fills the same "resonance" parameter with its own translation key.
            switch (state) {
                case RESONANT -> resonance = resonance.param("resonance",
                        Text.of("server.cultivation.fields.resonance.resonant"));
                case AMBIENT -> resonance = resonance.param("resonance",
                        Text.of("server.cultivation.fields.resonance.ambient"));
                case STILL -> resonance = resonance.param("resonance",
                        Text.of("server.cultivation.fields.resonance.still"));
            }
            playerRef.sendMessage(resonance);
            // Returning here means a player standing on their plot never gets the empty hint.
            return;
        }

        // Without a plot or any herb in hand — hint at the current element.
        if (plot == null && !hasWildHerb(store, ref)) {
            // The hint needs no plot and no herb; a player who owns a plot but stands off it gets
            // only the status line.
            playerRef.sendMessage(Text.of("server.cultivation.solarterm.playerMsg.emptyHint")
                    .param("element", Text.of(harvestElement.getTranslationKey())));
        }
    }

    /** True if the player's hotbar or storage holds a known herb. */
    private static boolean hasWildHerb(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // Hotbar first, then storage only if the hotbar holds no herb; a missing component counts
        // as holding none.
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar != null && containsHerb(hotbar.getInventory())) {
            return true;
        }
        InventoryComponent.Storage storage = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        return storage != null && containsHerb(storage.getInventory());
    }

    private static boolean containsHerb(@Nonnull ItemContainer container) {
        // Every slot from 0 to capacity is checked; null or empty stacks are skipped, and the
        // first item id that maps to a HerbVariety ends the scan with true.
        short cap = container.getCapacity();
        for (short i = 0; i < cap; i++) {
            ItemStack stack = container.getItemStack(i);
            if (stack != null && !stack.isEmpty() && HerbVariety.forItemId(stack.getItemId()) != null) {
                return true;
            }
        }
        return false;
    }
}
