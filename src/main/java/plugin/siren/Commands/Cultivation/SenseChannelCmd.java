package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.DiscoverableMapMarkers;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.Text;

/**
 * {@code /sensechannel} — the precise spirit-sense channel. Once the player's spirit sense has reached
 * the {@link SpiritSenseStage precise} stage, it grants a spirit-sense compass and reveals the
 * {@link DiscoverableMapMarkers discoverable map markers} in view ahead of the player, reporting how
 * many were revealed.
 */
public class SenseChannelCmd extends AbstractPlayerCommand {

    /** Field of view of the marker sweep, in degrees. */
    private static final float FIELD_OF_VIEW_DEGREES = 40f;

    /** Reach of the marker sweep, in blocks. */
    private static final double MAX_DISTANCE_BLOCKS = 160.0;

    /** Item granted by the command. */
    private static final String COMPASS_ITEM_ID = "Cultivation_SpiritSenseCompass";

    public SenseChannelCmd() {
        super("sensechannel", "server.commands.cultivation.sensechannel.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        SpiritVeinConfig cfg = Cultivation.getSpiritVeinConfig().get();
        if (!cfg.isSpiritSenseEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sensechannel.playerMsg.serverDisabled"));
            return;
        }
        // The shared range model decides whether the player's sense is precise.
        CultivationComponent component = store.getComponent(ref, CultivationComponent.getComponentType());
        // A player with no cultivation component counts as LOCKED and gets the locked message.
        SpiritSenseStage stage = component == null
                ? SpiritSenseStage.LOCKED
                : SpiritSenseRange.stageOf(store, ref, component, cfg);
        if (!stage.isPrecise()) {
            // The message names the configured minimum realm and stage needed for precise sense.
            playerRef.sendMessage(Text.of("server.commands.cultivation.sensechannel.playerMsg.locked")
                    .param("realm", Text.of(CultivationRealm.get(cfg.getSpiritSensePreciseMinRealm()).getTranslationKey()))
                    .param("stage", Text.of(CultivationStage.get(cfg.getSpiritSensePreciseMinStage()).getTranslationKey())));
            return;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        // Without a Player component the marker sweep cannot run, so the command stops without a
        // message.
        if (player == null) {
            return;
        }

        // The compass is granted before the sweep, so a full inventory means nothing is revealed
        // at all. Each successful run adds another compass.
        if (!grantCompass(store, ref)) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.sensechannel.playerMsg.inventoryFull"));
            return;
        }

        // Reveal every discoverable marker in the forward view and count the new reveals.
        final int[] revealed = new int[]{0};
        DiscoverableMapMarkers.forEachMarkerInView(player, store, FIELD_OF_VIEW_DEGREES, MAX_DISTANCE_BLOCKS,
                false, (x, y, z, markerId) -> {
                    // Only reveals that return true are counted, so the total covers markers newly
                    // revealed by this run.
                    if (DiscoverableMapMarkers.reveal(player, markerId)) {
                        revealed[0]++;
                    }
                });
        playerRef.sendMessage(Text.of("server.commands.cultivation.sensechannel.playerMsg.granted"));

        if (revealed[0] > 0) {
            playerRef.sendMessage(Text.of("server.cultivation.sense.playerMsg.veinRevealed")
                    .param("count", String.valueOf(revealed[0])));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.sense.playerMsg.noneRevealed"));
        }
    }

    /** Adds the compass to the hotbar, falling back to the main storage if the hotbar is full.
     *  @return true if the stack fit somewhere */
    private static boolean grantCompass(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        // With no hotbar component the method fails, even if storage exists.
        if (hotbar == null) {
            return false;
        }
        // A null remainder means the whole stack fit. With a stack of one, the remainder is either
        // the whole compass or nothing.
        ItemStackTransaction tx = hotbar.getInventory().addItemStack(new ItemStack(COMPASS_ITEM_ID, 1));
        if (tx.getRemainder() == null) {
            return true;
        }
        InventoryComponent.Storage storage = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        if (storage == null) {
            return false;
        }
        // Only the leftover from the hotbar attempt is offered to storage.
        ItemStackTransaction overflow = storage.getInventory().addItemStack(tx.getRemainder());
        return overflow.getRemainder() == null;
    }
}
