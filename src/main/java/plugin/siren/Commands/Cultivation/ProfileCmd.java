/*
 * Player command tree over the cultivator profiles kept in CultivationProfilesComponent. Each
 * subcommand that changes profiles hands the change to a ProfileManager call and maps any Result
 * other than SUCCESS to a chat message through sendResult. On success it reads the component again
 * to name the affected profile. Numbers typed by the player are one-based and become zero-based
 * indexes by subtracting one, matching the numbering that list prints. Usage variants (Named,
 * Timed) let the same word also take an argument, with the bare form and the variant running
 * different execute methods.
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

import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.ProfilesUIPage;

/**
 * /cultivation profile manages the player's cultivator profiles. Bare it opens the Profiles page;
 * the subcommands do the same work from chat:
 * <ul>
 *   <li>{@code list} - every profile with its realm, the active one marked;</li>
 *   <li>{@code new [name]} - saves the current cultivator and starts a fresh one;</li>
 *   <li>{@code switch <number>}, {@code delete <number>}, {@code rename <number> <name>} -
 *       profiles are numbered from 1 as {@code list} shows them;</li>
 *   <li>{@code test <minutes>} - steps into a throw-away test cultivator for that long (again
 *       while inside only extends it); {@code test reset} starts the test over.</li>
 * </ul>
 */
public class ProfileCmd extends AbstractPlayerCommand {

    public ProfileCmd() {
        super("profile", "server.commands.cultivation.profile.desc");
        addAliases("profiles");
        addSubCommand(new ListCmd());
        addSubCommand(new NewCmd());
        addSubCommand(new SwitchCmd());
        addSubCommand(new DeleteCmd());
        addSubCommand(new RenameCmd());
        addSubCommand(new TestCmd());
        requirePermission("cultivation");
        // Same permission node and group as Sub sets, so the bare command that opens the page has
        // the same access as its subcommands.
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // The bare command prints nothing itself; it hands off to the Profiles page through
        // CultivationAPI.openMenuPage.
        CultivationAPI.openMenuPage(store, ref, new ProfilesUIPage(playerRef));
    }

    /** Base of the subcommands: every one is open to all players. */
    private abstract static class Sub extends AbstractPlayerCommand {
        /**
         * Named subcommand constructor: the word the player types plus its description key.
         */
        Sub(@Nonnull String name, @Nonnull String descriptionKey) {
            super(name, descriptionKey);
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        /** A usage variant of a subcommand, with its own arguments. */
        Sub(@Nonnull String descriptionKey) {
            // Only a description key is passed; Named and Timed use this form and declare their
            // own required arguments.
            super(descriptionKey);
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }
    }

    /**
     * Prints a header and one line per non-empty slot; it changes no profile state.
     */
    private static final class ListCmd extends Sub {
        private ListCmd() {
            super("list", "server.commands.cultivation.profile.list.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Read once; the header and every line below come from this same component.
            CultivationProfilesComponent profiles = ProfileManager.getOrCreate(store, ref);
            // The header count comes from getRealProfileCount, a different figure from
            // getProfileCount, which bounds the loop below, so the header number need not equal
            // the number of lines printed.
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.listHeader")
                    .param("count", profiles.getRealProfileCount())
                    .param("max", CultivationAPI.getMaxProfiles())
                    .bold(true).color("#7DFFC2"));
            long now = System.currentTimeMillis();
            // Slots are printed in index order, and the printed number is i + 1, the number that
            // switch, delete and rename expect.
            for (int i = 0; i < profiles.getProfileCount(); i++) {
                CultivationProfilesComponent.Profile profile = profiles.getProfile(i);
                // Empty slots are skipped but still use up a number, so numbering stays tied to
                // slot index rather than to the lines shown.
                if (profile == null) continue;
                boolean active = i == profiles.getActiveIndex();
                // Test profiles show whole minutes left: remaining milliseconds divided by 60,000,
                // truncated, then floored at zero. With 150,000 ms left it shows 2; an expired
                // profile shows 0.
                Message line = profile.isTest()
                        ? Text.of("server.commands.cultivation.profile.playerMsg.listTestEntry")
                                .param("minutes", Math.max(0L, (profile.getExpiresAtMillis() - now) / 60_000L))
                        : Text.of("server.commands.cultivation.profile.playerMsg.listEntry");
                playerRef.sendMessage(line
                        .param("number", i + 1)
                        .param("name", profile.getName())
                        .param("realm", realmOf(store, ref, profile, active))
                        .param("active", Text.of(active
                                ? "server.commands.cultivation.profile.playerMsg.activeMark"
                                : "server.commands.cultivation.profile.playerMsg.inactiveMark"))
                        .color(active ? "#C8FFEA" : "#A8B8C8"));
            }
        }
    }

    /** "new" makes a fresh profile with the default name; "new <name>" names it. */
    private static final class NewCmd extends Sub {
        private NewCmd() {
            super("new", "server.commands.cultivation.profile.new.desc");
            addAliases("create");
            addUsageVariant(new Named());
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Bare "new" passes a null name straight through to createAndSwitch.
            create(store, ref, playerRef, null);
        }

        private static final class Named extends Sub {
            /**
             * Required here, so "new <name>" matches this variant while bare "new" runs
             * NewCmd.execute.
             */
            private final RequiredArg<String> nameArg = withRequiredArg(
                    "name", "server.commands.cultivation.profile.arg.name.desc", ArgTypes.STRING);

            private Named() {
                super("server.commands.cultivation.profile.new.desc");
            }

            @Override
            protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
                create(store, ref, playerRef, nameArg.get(context));
            }
        }

        private static void create(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef, String name) {
            // Any Result other than SUCCESS ends the command with only that result's message.
            ProfileManager.Result result = ProfileManager.createAndSwitch(store, ref, playerRef, name);
            if (result != ProfileManager.Result.SUCCESS) {
                sendResult(playerRef, result);
                return;
            }
            // The name is read back from the now-active profile rather than echoed from the
            // argument, so the message also covers the null-name case. A missing active profile
            // yields an empty name.
            CultivationProfilesComponent.Profile active = ProfileManager.getOrCreate(store, ref).getActiveProfile();
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.created")
                    .param("name", active == null ? "" : active.getName()));
        }
    }

    private static final class SwitchCmd extends Sub {
        private final RequiredArg<Integer> numberArg = withRequiredArg(
                "number", "server.commands.cultivation.profile.arg.number.desc", ArgTypes.INTEGER);

        private SwitchCmd() {
            super("switch", "server.commands.cultivation.profile.switch.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // One-based to zero-based: "switch 1" targets index 0. There is no range check here;
            // 0, negative or too-large numbers go to switchTo and come back as its Result.
            int index = numberArg.get(context) - 1;
            ProfileManager.Result result = ProfileManager.switchTo(store, ref, playerRef, index);
            if (result != ProfileManager.Result.SUCCESS) {
                sendResult(playerRef, result);
                return;
            }
            // Looked up only after the switch succeeded; the null check keeps the message from
            // failing if the slot reads empty.
            CultivationProfilesComponent.Profile profile = ProfileManager.getOrCreate(store, ref).getProfile(index);
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.switched")
                    .param("name", profile == null ? "" : profile.getName()));
        }
    }

    private static final class DeleteCmd extends Sub {
        /**
         * ArgTypes.INTEGER parses the typed number; switch, delete and rename each declare this
         * same argument.
         */
        private final RequiredArg<Integer> numberArg = withRequiredArg(
                "number", "server.commands.cultivation.profile.arg.number.desc", ArgTypes.INTEGER);

        private DeleteCmd() {
            super("delete", "server.commands.cultivation.profile.delete.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            int index = numberArg.get(context) - 1;
            // Fetched before delete runs, because the message must name the removed profile and
            // the slot cannot be relied on to still hold it afterwards.
            CultivationProfilesComponent.Profile target = ProfileManager.getOrCreate(store, ref).getProfile(index);
            ProfileManager.Result result = ProfileManager.delete(store, ref, index);
            if (result != ProfileManager.Result.SUCCESS) {
                sendResult(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.deleted")
                    .param("name", target == null ? "" : target.getName()));
        }
    }

    private static final class RenameCmd extends Sub {
        private final RequiredArg<Integer> numberArg = withRequiredArg(
                "number", "server.commands.cultivation.profile.arg.number.desc", ArgTypes.INTEGER);
        private final RequiredArg<String> nameArg = withRequiredArg(
                "name", "server.commands.cultivation.profile.arg.name.desc", ArgTypes.STRING);

        private RenameCmd() {
            super("rename", "server.commands.cultivation.profile.rename.desc");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            int index = numberArg.get(context) - 1;
            // rename receives the raw name string; the confirmation below shows whatever was
            // stored, since it reads the name back from the profile.
            ProfileManager.Result result = ProfileManager.rename(store, ref, index, nameArg.get(context));
            if (result != ProfileManager.Result.SUCCESS) {
                sendResult(playerRef, result);
                return;
            }
            CultivationProfilesComponent.Profile profile = ProfileManager.getOrCreate(store, ref).getProfile(index);
            playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.renamed")
                    .param("number", index + 1)
                    .param("name", profile == null ? "" : profile.getName()));
        }
    }

    /**
     * "test" alone only says a duration is needed; "test <minutes>" enters or extends the test
     * profile; "test reset" wipes the test cultivator while staying inside it.
     */
    private static final class TestCmd extends Sub {
        private TestCmd() {
            super("test", "server.commands.cultivation.profile.test.desc");
            addSubCommand(new ResetCmd());
            addUsageVariant(new Timed());
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // enterTest with a zero duration stands for "no duration given". Whatever Result comes
            // back, SUCCESS included, goes straight to sendResult, which is why sendResult has a
            // SUCCESS key.
            sendResult(playerRef, ProfileManager.enterTest(store, ref, playerRef, 0L));
        }

        private static final class Timed extends Sub {
            private final RequiredArg<Integer> minutesArg = withRequiredArg(
                    "minutes", "server.commands.cultivation.profile.arg.minutes.desc", ArgTypes.INTEGER);

            private Timed() {
                super("server.commands.cultivation.profile.test.desc");
            }

            @Override
            protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
                int minutes = minutesArg.get(context);
                // Minutes become milliseconds in long arithmetic, so large inputs do not overflow
                // int; 5 gives 300,000. Negative input is clamped to 0, the same duration the bare
                // test command passes.
                ProfileManager.Result result = ProfileManager.enterTest(store, ref, playerRef,
                        Math.max(0L, minutes) * 60_000L);
                if (result != ProfileManager.Result.SUCCESS) {
                    sendResult(playerRef, result);
                    return;
                }
                // Reports the minutes as typed, not the clamped value.
                playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testEntered")
                        .param("minutes", minutes));
            }
        }

        private static final class ResetCmd extends Sub {
            private ResetCmd() {
                super("reset", "server.commands.cultivation.profile.test.reset.desc");
            }

            @Override
            protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
                // Any refusal from resetTest arrives as a Result and is reported through
                // sendResult; only SUCCESS reaches the confirmation.
                ProfileManager.Result result = ProfileManager.resetTest(store, ref, playerRef);
                if (result != ProfileManager.Result.SUCCESS) {
                    sendResult(playerRef, result);
                    return;
                }
                playerRef.sendMessage(Text.of("server.commands.cultivation.profile.playerMsg.testReset"));
            }
        }
    }

    /**
     * A profile's realm and stage: the live ones for the active profile, the stored ones for the
     * others, or "fresh" for a profile never played.
     */
    @Nonnull
    private static Message realmOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull CultivationProfilesComponent.Profile profile, boolean active) {
        // For the active profile, labels come from CultivationManager, which also gets store and
        // ref. Stored profiles below use their realm and stage translation keys directly.
        if (active) {
            CultivationComponent live = store.getComponent(ref, CultivationComponent.getComponentType());
            if (live != null) {
                return Text.of("server.commands.cultivation.profile.playerMsg.realm")
                        .param("realm", CultivationManager.getRankLabel(store, ref, live))
                        .param("stage", CultivationManager.getSubRankLabel(store, ref, live));
            }
        }
        CultivationComponent stored = profile.getCultivation();
        // If the active entity has no live component, execution falls through to the stored data,
        // and a profile with no stored cultivation reads as fresh.
        if (stored == null) {
            return Text.of("server.commands.cultivation.profile.playerMsg.fresh");
        }
        return Text.of("server.commands.cultivation.profile.playerMsg.realm")
                .param("realm", Text.of(stored.getStoredRealm().getTranslationKey()))
                .param("stage", Text.of(stored.getStage().getTranslationKey()));
    }

    /** The message for a profile operation that did not simply succeed. */
    private static void sendResult(@Nonnull PlayerRef playerRef, @Nonnull ProfileManager.Result result) {
        // A switch expression over the enum with no default, so adding a Result constant stops
        // this from compiling until the new constant gets a key here.
        String key = switch (result) {
            case SUCCESS -> "server.commands.cultivation.profile.playerMsg.success";
            case FULL -> "server.commands.cultivation.profile.playerMsg.full";
            case NO_SUCH_PROFILE -> "server.commands.cultivation.profile.playerMsg.noSuchProfile";
            case ALREADY_ACTIVE -> "server.commands.cultivation.profile.playerMsg.alreadyActive";
            case CANNOT_DELETE -> "server.commands.cultivation.profile.playerMsg.cannotDelete";
            case PROVIDER_ACTIVE -> "server.commands.cultivation.profile.playerMsg.providerActive";
            case NOT_READY -> "server.commands.cultivation.profile.playerMsg.notReady";
            case NOT_TEST_PROFILE -> "server.commands.cultivation.profile.playerMsg.notTestProfile";
            case DURATION_REQUIRED -> "server.commands.cultivation.profile.playerMsg.durationRequired";
            case BLOCKED -> "server.commands.cultivation.profile.playerMsg.blocked";
        };
        // Every key receives the maximum profile count as a parameter, whether or not its text
        // uses it.
        playerRef.sendMessage(Text.of(key).param("max", CultivationAPI.getMaxProfiles()));
    }
}
