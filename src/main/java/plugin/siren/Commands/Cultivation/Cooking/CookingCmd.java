/*
 * Runs a player command, also reachable as cook or hearth, and two subcommands that all share one
 * HearthCookingComponent on the caller's entity. With no subcommand, it reports the player's
 * personal Spirit Hearth location and, when a cook is active, its progress. The cook subcommand
 * passes its dish argument to start, which runs a fixed chain of checks and only then calls
 * cc.start. That chain is: feature toggle, recipe lookup, hearth, position, no cook already
 * active, distance to the hearth, then ingredient consumption. The cancel subcommand clears an
 * active cook, and it checks neither the feature toggle nor the distance to the hearth.
 */
package plugin.siren.Commands.Cultivation.Cooking;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.HearthCookingComponent;
import plugin.siren.Utils.Config.HearthConfig;
import plugin.siren.Utils.Cooking.NourishmentManager;
import plugin.siren.Utils.Cooking.SpiritHearth;
import plugin.siren.Utils.Cooking.SpiritHearthManager;
import plugin.siren.Utils.Text;

/**
 * /cultivation cooking — shows status. Subcommands: cook &lt;dish&gt;, cancel.
 *
 * Cooking requires being within the configured interaction radius of the
 * player's Spirit Hearth.
 */
public class CookingCmd extends AbstractPlayerCommand {
    public CookingCmd() {
        super("cooking", "server.commands.cultivation.cooking.desc");
        this.addAliases("cook");
        this.addAliases("hearth");
        this.addSubCommand(new CookCmd());
        this.addSubCommand(new CancelCmd());
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext c, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The base command takes no arguments and only reports status, so it changes no state.
        sendStatus(store, ref, playerRef);
    }

    private static void sendStatus(@Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef) {
        // When the feature is off, the status report stops here, so neither the hearth line nor
        // the progress line is sent.
        if (!NourishmentManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.disabled"));
            return;
        }
        java.util.UUID uuid = playerRef.getUuid();
        SpiritHearth hearth = SpiritHearthManager.getPersonal(uuid);
        if (hearth == null) {
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.noHearth"));
        } else {
            // Coordinates are rounded to whole numbers for display, so an x of 10.6 is shown as
            // 11.
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.hearthStatus")
                .param("world", hearth.getWorld())
                .param("x", String.valueOf(Math.round(hearth.getX())))
                .param("y", String.valueOf(Math.round(hearth.getY())))
                .param("z", String.valueOf(Math.round(hearth.getZ()))));
        }
        HearthCookingComponent cc = store.getComponent(ref,
            HearthCookingComponent.getComponentType());
        // A component that exists but is inactive prints nothing, so a player who once started a
        // cook but is not cooking now sees only the hearth line.
        if (cc != null && cc.isActive()) {
            // Progress is capped at 100 percent, and a target of zero or less shows 0 so the code
            // never divides by it; for example, 45 of 60 seconds gives 0.75 and then 75, while 70
            // of 60 is capped to 1 and gives 100.
            int pct = cc.getTargetDurationSeconds() <= 0f ? 0 :
                Math.round(Math.min(1f, cc.getProgressSeconds() / cc.getTargetDurationSeconds()) * 100f);
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.cookStatus")
                .param("percent", String.valueOf(pct)));
        }
    }

    private static final class CookCmd extends AbstractPlayerCommand {
        /**
         * The dish is one required string argument that is passed as is to start, which normalises
         * it.
         */
        private final RequiredArg<String> dishArg = this.withRequiredArg("dish",
            "server.commands.cultivation.cooking.cook.arg.dish.desc", ArgTypes.STRING);

        private CookCmd() {
            super("cook", "server.commands.cultivation.cooking.cook.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext c, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            start(store, ref, playerRef, world, this.dishArg.get(c));
        }
    }

    private static final class CancelCmd extends AbstractPlayerCommand {
        private CancelCmd() {
            super("cancel", "server.commands.cultivation.cooking.cancel.desc");
            this.requirePermission("cultivation");
            this.setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext c, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Cancel does not create a missing component, so a player who has never cooked gets
            // the not-cooking message.
            HearthCookingComponent cc = store.getComponent(ref,
                HearthCookingComponent.getComponentType());
            if (cc == null || !cc.isActive()) {
                playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.notCooking"));
                return;
            }
            cc.clear();
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.cancelled"));
        }
    }

    private static void start(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world, String dishKey) {
        if (!NourishmentManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.disabled"));
            return;
        }
        // A null key becomes empty and any other key is lower-cased with the root locale and
        // trimmed, so " Rice " is looked up as "rice".
        String safeKey = dishKey == null ? "" : dishKey.toLowerCase(Locale.ROOT).trim();
        NourishmentManager.Recipe recipe = NourishmentManager.recipeForKey(safeKey);
        if (recipe == null) {
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.unknownDish"));
            return;
        }
        java.util.UUID uuid = playerRef.getUuid();
        SpiritHearth hearth = SpiritHearthManager.getPersonal(uuid);
        if (hearth == null) {
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.noHearth"));
            return;
        }
        TransformComponent transform = store.getComponent(ref,
            TransformComponent.getComponentType());
        // With no transform the request ends without any message to the player.
        if (transform == null) return;
        HearthCookingComponent cc = store.getComponent(ref,
            HearthCookingComponent.getComponentType());
        // The component is attached here before the active and distance checks, so it stays on the
        // entity even when a later check refuses the request.
        if (cc == null) {
            cc = new HearthCookingComponent();
            store.putComponent(ref, HearthCookingComponent.getComponentType(), cc);
        }
        // A second cook cannot begin while one is in progress; the player must cancel first or
        // wait for the active one to finish.
        if (cc.isActive()) {
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.alreadyCooking"));
            return;
        }
        HearthConfig cfg = Cultivation.getHearthConfig().get();
        Vector3d pos = transform.getPosition();
        // The distance test uses the world name, so a player standing at the same coordinates in
        // another world fails it.
        boolean near = hearth.isWithin(world.getName(), pos.x, pos.y, pos.z,
            cfg.getCookInteractionRadiusBlocks());
        if (!near) {
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.notNearHearth"));
            return;
        }
        // Ingredient consumption comes after every other check, so a request refused earlier never
        // reaches this call.
        if (!NourishmentManager.consumeIngredients(store, ref, recipe)) {
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.notEnoughIngredients"));
            return;
        }
        // The total counts quantities, not kinds of ingredient, so a recipe with 2 of one item and
        // 3 of another passes 5 to the quality roll.
        int totalIng = recipe.ingredients().values().stream().mapToInt(Integer::intValue).sum();
        float quality = NourishmentManager.rollQuality(totalIng);
        float duration = cfg.getCookDurationSeconds();
        cc.start(recipe.key(), quality, duration);
        // The duration is cut to whole seconds for the message, so 12.7 is shown as 12.
        playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.cookBegins")
            .param("seconds", String.valueOf((int) duration)));
    }
}
