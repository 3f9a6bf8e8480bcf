/*
 * Registers the root command "cultivation" with the aliases "cult" and "qi", and attaches every
 * cultivation feature as a subcommand instance. The constructor also requires the "cultivation"
 * permission for the command. Running the root command from a player opens the cultivation stats
 * page. execute first checks the sender on the calling thread, reads the store and world from the
 * player's entity reference, and then moves the component lookups and the page opening onto the
 * world's executor. Senders that are not players, and players whose reference or components are
 * missing, get an already completed future and see nothing.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Cultivation.AbodeCmd;
import plugin.siren.Commands.Cultivation.AchievementsCmd;
import plugin.siren.Commands.Cultivation.AdminCmd;
import plugin.siren.Commands.Cultivation.Alchemy.AlchemyCmd;
import plugin.siren.Commands.Cultivation.AuraCmd;
import plugin.siren.Commands.Cultivation.BeastCmd;
import plugin.siren.Commands.Cultivation.BindCmd;
import plugin.siren.Commands.Cultivation.BonusesCmd;
import plugin.siren.Commands.Cultivation.CampaignCmd;
import plugin.siren.Commands.Cultivation.CleanseCmd;
import plugin.siren.Commands.Cultivation.CodexCmd;
import plugin.siren.Commands.Cultivation.Cooking.CookingCmd;
import plugin.siren.Commands.Cultivation.DaoCmd;
import plugin.siren.Commands.Cultivation.DebugCmd;
import plugin.siren.Commands.Cultivation.DeviationCmd;
import plugin.siren.Commands.Cultivation.DuelCmd;
import plugin.siren.Commands.Cultivation.Dungeon.DungeonCmd;
import plugin.siren.Commands.Cultivation.FactionCmd;
import plugin.siren.Commands.Cultivation.Forging.ForgeCmd;
import plugin.siren.Commands.Cultivation.FormationsCmd;
import plugin.siren.Commands.Cultivation.Heaven.HeavenCmd;
import plugin.siren.Commands.Cultivation.HudCmd;
import plugin.siren.Commands.Cultivation.InfoCmd;
import plugin.siren.Commands.Cultivation.InheritanceCmd;
import plugin.siren.Commands.Cultivation.InjuriesCmd;
import plugin.siren.Commands.Cultivation.LegacyCmd;
import plugin.siren.Commands.Cultivation.Market.MarketCmd;
import plugin.siren.Commands.Cultivation.MasterDisciple.MasterDiscipleCmd;
import plugin.siren.Commands.Cultivation.MeditateCmd;
import plugin.siren.Commands.Cultivation.MilestonesCmd;
import plugin.siren.Commands.Cultivation.Oath.OathCmd;
import plugin.siren.Commands.Cultivation.PartnerCmd;
import plugin.siren.Commands.Cultivation.Party.PartyCmd;
import plugin.siren.Commands.Cultivation.PresetCmd;
import plugin.siren.Commands.Cultivation.ProfileCmd;
import plugin.siren.Commands.Cultivation.RaceCmd;
import plugin.siren.Commands.Cultivation.Realm.DepthsCmd;
import plugin.siren.Commands.Cultivation.Realm.DreamTrialCmd;
import plugin.siren.Commands.Cultivation.RealmsCmd;
import plugin.siren.Commands.Cultivation.RefineCmd;
import plugin.siren.Commands.Cultivation.RespecCmd;
import plugin.siren.Commands.Cultivation.RetreatCmd;
import plugin.siren.Commands.Cultivation.Rival.InnerDemonCmd;
import plugin.siren.Commands.Cultivation.RivalCmd;
import plugin.siren.Commands.Cultivation.Sea.SeaCmd;
import plugin.siren.Commands.Cultivation.SenseChannelCmd;
import plugin.siren.Commands.Cultivation.SenseCmd;
import plugin.siren.Commands.Cultivation.SettingsCmd;
import plugin.siren.Commands.Cultivation.SkillTreeCmd;
import plugin.siren.Commands.Cultivation.SolarTermCmd;
import plugin.siren.Commands.Cultivation.Store.StoreCmd;
import plugin.siren.Commands.Cultivation.Talisman.TalismanCmd;
import plugin.siren.Commands.Cultivation.TechniqueCmd;
import plugin.siren.Commands.Cultivation.TopCmd;
import plugin.siren.Commands.Cultivation.Treasure.TreasureCmd;
import plugin.siren.Commands.Cultivation.Tribulation.TribulationCmd;
import plugin.siren.Commands.Cultivation.WayCmd;
import plugin.siren.Commands.Cultivation.WeaponSpirit.WeaponSpiritCmd;
import plugin.siren.Utils.UI.CultivationStatsUIPage;

/**
 * Each subcommand is built once, in the constructor, so its state lives as long as this command
 * object.
 */
public class CultivationCmd extends AbstractCommand {

    /**
     * All setup happens here: the name, the description key, the aliases, the subcommands and the
     * permission settings.
     */
    public CultivationCmd() {
        super("cultivation", "server.commands.cultivation.desc");
        // Each call adds one alias, so the command answers to "cultivation", "cult" and "qi".
        addAliases("cult");
        addAliases("qi");
        // Subcommands are added one instance each. Adding a new feature means constructing it here
        // alongside the others.
        addSubCommand(new InfoCmd());
        addSubCommand(new BindCmd());
        addSubCommand(new MeditateCmd());
        addSubCommand(new RetreatCmd());
        addSubCommand(new CodexCmd());
        addSubCommand(new CampaignCmd());
        addSubCommand(new HudCmd());
        addSubCommand(new AuraCmd());
        addSubCommand(new SolarTermCmd());
        addSubCommand(new SenseCmd());
        addSubCommand(new SenseChannelCmd());
        addSubCommand(new SettingsCmd());
        addSubCommand(new ProfileCmd());
        addSubCommand(new RaceCmd());
        addSubCommand(new SkillTreeCmd());
        addSubCommand(new DaoCmd());
        addSubCommand(new WayCmd());
        addSubCommand(new TechniqueCmd());
        addSubCommand(new RefineCmd());
        addSubCommand(new WeaponSpiritCmd());
        addSubCommand(new RespecCmd());
        addSubCommand(new BonusesCmd());
        addSubCommand(new FormationsCmd());
        addSubCommand(new RealmsCmd());
        addSubCommand(new DepthsCmd());
        addSubCommand(new DreamTrialCmd());
        addSubCommand(new InnerDemonCmd());
        addSubCommand(new AbodeCmd());
        addSubCommand(new MarketCmd());
        addSubCommand(new AlchemyCmd());
        addSubCommand(new CookingCmd());
        addSubCommand(new TalismanCmd());
        addSubCommand(new ForgeCmd());
        addSubCommand(new BeastCmd());
        addSubCommand(new DuelCmd());
        addSubCommand(new LegacyCmd());
        addSubCommand(new RivalCmd());
        addSubCommand(new PartnerCmd());
        addSubCommand(new MasterDiscipleCmd());
        addSubCommand(new InheritanceCmd());
        addSubCommand(new PartyCmd());
        addSubCommand(new DungeonCmd());
        addSubCommand(new HeavenCmd());
        addSubCommand(new SeaCmd());
        addSubCommand(new TreasureCmd());
        addSubCommand(new FactionCmd());
        addSubCommand(new OathCmd());
        addSubCommand(new DeviationCmd());
        addSubCommand(new CleanseCmd());
        addSubCommand(new TribulationCmd());
        addSubCommand(new InjuriesCmd());
        addSubCommand(new TopCmd());
        addSubCommand(new MilestonesCmd());
        addSubCommand(new AchievementsCmd());
        addSubCommand(new SectCmd());
        addSubCommand(new AscendCmd());
        addSubCommand(new CelestialCmd());
        addSubCommand(new TideCmd());
        addSubCommand(new LandCmd());
        addSubCommand(new AdminCmd());
        addSubCommand(new StoreCmd());
        addSubCommand(new PresetCmd());
        addSubCommand(new DebugCmd());
        // The permission requirement is set after all subcommands are added.
        this.requirePermission("cultivation");
        // The single group string shown is passed as the command's permission groups.
        this.setPermissionGroups("hytale:None");
    }

    /**
     * Runs when the root command itself is invoked. The returned future completes once the page
     * has been opened, or at once when nothing is done.
     */
    @Override
    @Nonnull
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // Console or other non-player senders have no page to open, so they get a completed future
        // and no message.
        if (!context.isPlayer()) {
            return CompletableFuture.completedFuture(null);
        }

        // The sender reference can be null or no longer valid, for example if the entity was
        // removed. Either case ends quietly before the store is touched.
        Ref<EntityStore> ref = context.senderAsPlayerRef();
        if (ref == null || !ref.isValid()) {
            return CompletableFuture.completedFuture(null);
        }

        // The store, its external EntityStore and the World are fetched here on the calling
        // thread. They are needed to choose the executor the work runs on.
        Store<EntityStore> store = ref.getStore();
        EntityStore entityStore = store.getExternalData();
        World world = entityStore.getWorld();

        // World is passed as the Executor, so the lambda runs on that world's executor rather than
        // on the common pool. The component reads and the page change therefore happen there.
        return CompletableFuture.runAsync(() -> {
            Player player = store.getComponent(ref, Player.getComponentType());
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            // Both the Player component, which owns the page manager, and the PlayerRef component,
            // which the page is built from, are required. If either is missing, the task ends and
            // the future completes normally with no page shown.
            if (player == null || playerRef == null) {
                return;
            }

            // A new page object is created on every invocation and bound to this player's
            // PlayerRef.
            CultivationStatsUIPage page = new CultivationStatsUIPage(playerRef);
            // The page manager receives the same entity reference and store that were resolved
            // above when it opens the custom page.
            player.getPageManager().openCustomPage(ref, store, page);
        }, world);
    }
}
