/*
 * Thin chat front-end to DaoManager, which holds every rule. These commands only gather components
 * and turn results into messages. The bare command and info check DaoManager.isEnabled themselves.
 * choose leaves that check to DaoManager.choose and maps its DISABLED result. info reads the root,
 * affinities, Yin/Yang, karma and switch cost from one Dao component, and calls decayKarma on it
 * before reading karma.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.DaoUIPage;

/**
 * {@code /cultivation dao [choose <element>|info]} — the spiritual root.
 *
 * <p>With no subcommand it opens the Dao page. {@code choose <element>} sets or switches the root
 * by the same rules as the page, and {@code info} reports the root, the affinities gathered, the
 * Yin/Yang balance, the path and the karma carried.</p>
 */
public class DaoCmd extends AbstractPlayerCommand {

    /**
     * The prefix for this command's own keys. Messages shared with the Dao page use the separate
     * "server.cultivation.dao." prefix instead.
     */
    private static final String KEY = "server.commands.cultivation.dao.";

    public DaoCmd() {
        super("dao", KEY + "desc");
        addAliases("root", "spiritualroot");
        addSubCommand(new ChooseCmd());
        addSubCommand(new InfoCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        if (!DaoManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.disabled"));
            return;
        }
        CultivationAPI.openMenuPage(store, ref, new DaoUIPage(playerRef));
    }

    /** {@code /cultivation dao choose <element>} — set or switch the root. */
    private static final class ChooseCmd extends AbstractPlayerCommand {
        /**
         * Read as a plain string and resolved by DaoElement.fromName. If no element matches, the
         * raw text is echoed back in the error.
         */
        private final RequiredArg<String> elementArg = withRequiredArg("element",
                KEY + "arg.element.desc", ArgTypes.STRING);

        /**
         * Reachable as "choose" or "switch", with the same permission as the parent command.
         */
        private ChooseCmd() {
            super("choose", KEY + "choose.desc");
            addAliases("switch");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            DaoElement element = DaoElement.fromName(elementArg.get(context));
            if (element == null) {
                playerRef.sendMessage(Text.of(KEY + "playerMsg.unknownElement").param("name", elementArg.get(context)));
                return;
            }
            // Choosing needs the cultivation component for the realm and Qi checks. Without it,
            // the technique-namespace noCultivation message is sent.
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            if (cultivation == null) {
                playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.noCultivation"));
                return;
            }
            // Fetched only after the element name and the cultivation component are both
            // confirmed, so a bad request never touches the Dao component.
            DaoComponent dao = DaoManager.getOrCreate(store, ref);
            // The same messages as the Dao page, so both ways of choosing read alike.
            playerRef.sendMessage(switch (DaoManager.choose(store, ref, dao, cultivation, element)) {
                // SUCCESS and ALREADY_CHOSEN name the requested element. Every other result is a
                // fixed message.
                case SUCCESS -> Text.of("server.cultivation.dao.playerMsg.chosen")
                        .param("element", Text.of(element.getTranslationKey()));
                case DISABLED -> Text.of("server.cultivation.dao.playerMsg.disabled");
                case ROOT_DISABLED -> Text.of("server.cultivation.dao.playerMsg.rootDisabled");
                case REALM_TOO_LOW -> Text.of("server.cultivation.dao.playerMsg.realmTooLow");
                case ALREADY_CHOSEN -> Text.of("server.cultivation.dao.playerMsg.alreadyChosen")
                        .param("element", Text.of(element.getTranslationKey()));
                case SWITCH_DISABLED -> Text.of("server.cultivation.dao.playerMsg.switchDisabled");
                case ON_COOLDOWN -> Text.of("server.cultivation.dao.playerMsg.onCooldown");
                // The cost is cast to int, which drops the fraction. A cost of 149.7 reads as 149.
                case NOT_ENOUGH_QI -> Text.of("server.cultivation.dao.playerMsg.notEnoughQi")
                        .param("cost", String.valueOf((int) DaoManager.getSwitchQiCost(cultivation)));
            });
        }
    }

    /** {@code /cultivation dao info} — the Dao in chat. */
    private static final class InfoCmd extends AbstractPlayerCommand {
        private InfoCmd() {
            super("info", KEY + "info.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            if (!DaoManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.dao.playerMsg.disabled"));
                return;
            }
            // Unlike choose, info goes on without the cultivation component. The sections that
            // need it check for null themselves.
            DaoComponent dao = DaoManager.getOrCreate(store, ref);
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            DaoElement root = dao.getChosenElement();
            playerRef.sendMessage(Text.of(KEY + "playerMsg.infoRoot")
                    .param("element", root == null
                            ? Text.of("server.customUI.cultivation.spiritualroot.none")
                            : Text.of(root.getTranslationKey())));
            // Lists element constant names, not translated names, in enum order, comma-separated.
            // Only positive affinities are shown, each rounded. Two elements at 12.4 and 3.6 read
            // as "<NAME> 12, <NAME> 4".
            StringBuilder affinities = new StringBuilder();
            for (DaoElement element : DaoElement.values()) {
                float affinity = dao.getAffinity(element);
                if (affinity > 0f) {
                    if (affinities.length() > 0) {
                        affinities.append(", ");
                    }
                    affinities.append(element.name()).append(' ').append(Math.round(affinity));
                }
            }
            // A dash stands in when no element has a positive affinity.
            playerRef.sendMessage(Text.of(KEY + "playerMsg.infoAffinities")
                    .param("affinities", affinities.length() == 0 ? "-" : affinities.toString()));
            // Shown only when a cultivation component exists and Yin/Yang is active for it. Yang
            // is 100 minus the unrounded yin, each rounded on its own: yin 37.6 gives 38 and 62.
            // Because Math.round rounds halves up, yin 50.5 gives 51 and 50, which sums to 101.
            if (cultivation != null && DaoManager.isYinYangActive(cultivation)) {
                playerRef.sendMessage(Text.of(KEY + "playerMsg.infoYinYang")
                        .param("yin", Math.round(dao.getYinPercent()))
                        .param("yang", Math.round(100f - dao.getYinPercent()))
                        .param("path", Text.of(DaoManager.getPath(dao, cultivation).getTranslationKey())));
            }
            if (DaoManager.isKarmaEnabled()) {
                // Decay runs on the component before karma is read, so the karma and percent shown
                // reflect that call, and asking for info runs the decay.
                DaoManager.decayKarma(dao);
                playerRef.sendMessage(Text.of(KEY + "playerMsg.infoKarma")
                        .param("karma", Math.round(dao.getKarma()))
                        .param("percent", Math.round(DaoManager.getKarmaFraction(dao) * 100f)));
            }
            // The switch cost appears only with both a cultivation component and a chosen root. As
            // in choose, the int cast drops the fraction.
            if (cultivation != null && root != null) {
                playerRef.sendMessage(Text.of(KEY + "playerMsg.infoSwitch")
                        .param("cost", (int) DaoManager.getSwitchQiCost(cultivation)));
            }
        }
    }
}
