/*
 * Implements the Dao comprehension command. The bare form opens the comprehension page, and three
 * subcommands work in chat. list reads the Dao config and the player's DaoComprehensionComponent
 * to report each Way's amount and state. setaside and manifest first turn the typed name into a
 * registered PersonalDao through resolve, then pass its key to DaoComprehensionManager. The
 * ChangeResult that comes back is turned into a player message by resultMessage. Every translation
 * key is built from the shared KEY prefix.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.DaoComprehensionUIPage;

/**
 * {@code /cultivation way [list|setaside <way>|manifest <way>]} — Dao comprehension.
 *
 * <p>With no subcommand it opens the Dao Comprehension page. {@code list} reports the Heavenly
 * Dao and every Way in chat; {@code setaside} puts a manifested Way down to free its slot, and
 * {@code manifest} raises a Way (a set-aside one included) into a free slot.</p>
 */
public class WayCmd extends AbstractPlayerCommand {

    /**
     * The prefix joined to every key in this command. For example, KEY + "list.desc" gives
     * server.commands.cultivation.way.list.desc.
     */
    private static final String KEY = "server.commands.cultivation.way.";

    /**
     * Registers list, setaside and manifest as subcommands, adds "ways" and "comprehension" as
     * aliases, and requires the cultivation permission.
     */
    public WayCmd() {
        super("way", KEY + "desc");
        addAliases("ways", "comprehension");
        addSubCommand(new ListCmd());
        addSubCommand(new SetAsideCmd());
        addSubCommand(new ManifestCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // With no subcommand, the only action is opening the comprehension page; nothing is
        // printed in chat.
        CultivationAPI.openMenuPage(store, ref, new DaoComprehensionUIPage(playerRef));
    }

    /** The registered Way whose key matches {@code name} ignoring case, or null (and the player is told). */
    @Nullable
    private static PersonalDao resolve(@Nonnull PlayerRef playerRef, @Nonnull String name) {
        // Scans the registered Ways in order and returns the first key that matches. The typed
        // name is trimmed for the comparison, but the unknown-way message echoes it as typed,
        // surrounding spaces included.
        for (PersonalDao dao : DaoComprehensionManager.getPersonalDaos()) {
            if (dao.getKey().equalsIgnoreCase(name.trim())) {
                return dao;
            }
        }
        playerRef.sendMessage(Text.of(KEY + "playerMsg.unknownWay").param("name", name));
        return null;
    }

    /** The player-facing line for a set-aside or manifest outcome (only an existing comprehension is ON_COOLDOWN). */
    @Nonnull
    private static Message resultMessage(@Nonnull DaoComprehensionManager.ChangeResult result, @Nonnull PersonalDao dao,
                                         @Nonnull String successKey, @Nullable DaoComprehensionComponent comprehension) {
        // The config is read on each call, so the slot maximum shown for NO_FREE_SLOT matches the
        // current settings.
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        // The switch yields a Message for each ChangeResult constant. Only SUCCESS uses
        // successKey; every other outcome has a fixed key under KEY + playerMsg.
        return switch (result) {
            case SUCCESS -> Text.of(successKey).param("dao", dao.getName());
            case DISABLED -> Text.of(KEY + "playerMsg.disabled");
            case UNKNOWN -> Text.of(KEY + "playerMsg.unknownWay").param("name", dao.getKey());
            case NOT_MANIFESTED -> Text.of(KEY + "playerMsg.notManifested").param("dao", dao.getName());
            case ALREADY_MANIFESTED -> Text.of(KEY + "playerMsg.alreadyManifested").param("dao", dao.getName());
            // The manifest threshold is rounded to a whole number for display, so 49.5 shows as
            // 50.
            case BELOW_THRESHOLD -> Text.of(KEY + "playerMsg.belowThreshold").param("dao", dao.getName())
                    .param("threshold", Math.round(dao.getManifestThreshold()));
            case NO_FREE_SLOT -> Text.of(KEY + "playerMsg.noFreeSlot").param("max", config.getPersonalDaoMaxManifested());
            // Remaining cooldown in whole minutes. Integer division rounds down, and the result is
            // then raised to at least 1. With 150,000 ms left it shows 2; with 30,000 ms left it
            // shows 1 rather than 0.
            case ON_COOLDOWN -> Text.of(KEY + "playerMsg.onCooldown")
                    .param("minutes", Math.max(1L,
                            (comprehension.getSetAsideCooldownUntilMillis() - System.currentTimeMillis()) / 60_000L));
        };
    }

    /** {@code /cultivation way list} — the Heavenly Dao and every Way in chat. */
    private static final class ListCmd extends AbstractPlayerCommand {
        private ListCmd() {
            super("list", KEY + "list.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        /**
         * Lists, in order: the Heavenly Dao line, one line per registered Way, and the manifested
         * slot count. The lists stop after the Heavenly line when personal Ways are disabled.
         */
        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
            // This may be null for a player who has no comprehension data yet. Every read below
            // then falls back to an amount of 0 and the dormant state.
            DaoComprehensionComponent comprehension = DaoComprehensionManager.getIfPresent(store, ref);
            // The Heavenly Dao line depends only on its own switch, so it still prints when
            // personal Ways are disabled.
            if (config.isHeavenlyDaoEnabled()) {
                playerRef.sendMessage(Text.of(KEY + "playerMsg.heavenly")
                        .param("amount", Math.round(comprehension == null ? 0f : comprehension.getHeavenly()))
                        .param("max", Math.round(config.getHeavenlyDaoMax())));
            }
            // When personal Ways are disabled, the disabled notice replaces both the Way list and
            // the slot line.
            if (!config.isPersonalDaoEnabled()) {
                playerRef.sendMessage(Text.of(KEY + "playerMsg.disabled"));
                return;
            }
            for (PersonalDao dao : DaoComprehensionManager.getPersonalDaos()) {
                String key = dao.getKey();
                // Amounts and maximums are rounded to whole numbers for display. For example, an
                // amount of 37.6 shows as 38.
                float amount = comprehension == null ? 0f : comprehension.getPersonalComprehension(key);
                // Manifested takes precedence over set-aside. A Way that is neither, or any Way
                // for a player without a component, is dormant. The state word becomes the
                // translation key KEY + "state." + state.
                String state = comprehension != null && comprehension.isManifested(key) ? "manifested"
                        : comprehension != null && comprehension.isSetAside(key) ? "setAside" : "dormant";
                playerRef.sendMessage(Text.of(KEY + "playerMsg.entry")
                        .param("dao", dao.getName())
                        .param("key", key)
                        .param("amount", Math.round(amount))
                        .param("max", Math.round(dao.getMaxComprehension()))
                        .param("state", Text.of(KEY + "state." + state)));
            }
            // Used slots are the number of manifested keys, shown against the configured maximum.
            // A player with no component shows 0 used.
            playerRef.sendMessage(Text.of(KEY + "playerMsg.slots")
                    .param("used", comprehension == null ? 0 : comprehension.getManifestedKeys().size())
                    .param("max", config.getPersonalDaoMaxManifested()));
        }
    }

    /** {@code /cultivation way setaside <way>} — put a manifested Way down. */
    private static final class SetAsideCmd extends AbstractPlayerCommand {
        /**
         * The Way name is read as one string argument and matched against registered keys by
         * resolve.
         */
        private final RequiredArg<String> wayArg = withRequiredArg("way", KEY + "arg.way.desc", ArgTypes.STRING);

        private SetAsideCmd() {
            super("setaside", KEY + "setaside.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // When resolve returns null it has already told the player, so nothing more is sent.
            PersonalDao dao = resolve(playerRef, wayArg.get(context));
            if (dao != null) {
                // Java evaluates arguments left to right, so the component is fetched after
                // setAside has run. The cooldown that resultMessage reads therefore reflects the
                // change just made.
                playerRef.sendMessage(resultMessage(DaoComprehensionManager.setAside(store, ref, playerRef, dao.getKey()),
                        dao, KEY + "playerMsg.setAside", store.getComponent(ref, DaoComprehensionComponent.getComponentType())));
            }
        }
    }

    /** {@code /cultivation way manifest <way>} — raise a Way into a free slot. */
    private static final class ManifestCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> wayArg = withRequiredArg("way", KEY + "arg.way.desc", ArgTypes.STRING);

        private ManifestCmd() {
            super("manifest", KEY + "manifest.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Resolve the name first; an unknown Way has already been reported and ends the
            // command here.
            PersonalDao dao = resolve(playerRef, wayArg.get(context));
            if (dao == null) {
                return;
            }
            DaoComprehensionManager.ChangeResult result = DaoComprehensionManager.manifest(store, ref, playerRef, dao.getKey());
            // A success is announced by the manager itself.
            if (result != DaoComprehensionManager.ChangeResult.SUCCESS) {
                // Only refusals reach resultMessage here. The component is read after manifest
                // returned, so any cooldown shown is the current one.
                playerRef.sendMessage(resultMessage(result, dao, KEY + "playerMsg.manifested",
                        store.getComponent(ref, DaoComprehensionComponent.getComponentType())));
            }
        }
    }
}
