/*
 * Shows the player's Ascension dashboard and starts attempts from it. build loads the layout and
 * binds Begin, Prestige and Refresh, then refresh resolves one State from the provider, the config
 * and the AscensionComponent. From that State and the components, refresh fills the state,
 * progress, standing and rewards cards and enables the two begin buttons. handleDataEvent passes
 * begin and prestige clicks to AscensionManager.begin, turns the result into pendingStatus and
 * rebuilds the page. pendingStatus is the only state the page holds; everything else is reread
 * from the store and the configs on each refresh.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Ascension.AscensionRewards;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.SecretRealmConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.Text;

/**
 * Ascension dashboard: the player's Ascension state, the running attempt's progress, their
 * standing (ascensions completed, true ascension, transcendence, banked legacy motes) and the
 * rewards an Ascension brings, with buttons to begin a peak or a prestige Ascension.
 *
 * <p>Like the Reincarnation page, the page renders read-only with a provider notice while a
 * progression provider is active.
 */
public class AscensionUIPage extends InteractiveCustomUIPage<AscensionUIPage.AscensionEventData> {

    /**
     * Layout file; the selectors set below must exist in it.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/AscensionPage.ui";
    /**
     * Fallback colours passed to CultivationPalette.hex when the palette supplies none.
     */
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String POSITIVE_COLOR = "#5CD68A";

    /** Status line for the most recent action, shown in {@code #StatusLabel}. */
    @Nullable
    private Message pendingStatus;

    /** The dashboard states, checked in this order. */
    private enum State {
        PROVIDER_ACTIVE,
        DISABLED,
        /**
         * Covers both a player with no AscensionComponent and one who is not yet at max level.
         */
        NOT_READY,
        ATTEMPTING,
        /**
         * The hint for this state carries the remaining cooldown time.
         */
        COOLDOWN,
        READY
    }

    public AscensionUIPage(@Nonnull PlayerRef playerRef) {
        // Click payloads are decoded through AscensionEventData.CODEC.
        super(playerRef, CustomPageLifetime.CanDismiss, AscensionEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // refresh runs inside build as well, so the first frame is already complete.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BeginButton",
                EventData.of(AscensionEventData.KEY_ACTION, AscensionEventData.ACTION_BEGIN));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PrestigeButton",
                EventData.of(AscensionEventData.KEY_ACTION, AscensionEventData.ACTION_PRESTIGE));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                EventData.of(AscensionEventData.KEY_ACTION, AscensionEventData.ACTION_REFRESH));
        refresh(commandBuilder, store, ref, palette);
    }

    /**
     * The first check that matches wins. For example, a player mid-attempt while Ascension is
     * disabled in config sees DISABLED, not ATTEMPTING, and a player with no component is
     * NOT_READY even at max level.
     */
    @Nonnull
    private static State resolveState(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull CultivationComponent cultivation,
                                      @Nullable AscensionComponent ascension,
                                      @Nonnull BreakthroughConfig config, long now) {
        if (CultivationAPI.getProgressionProvider() != null) return State.PROVIDER_ACTIVE;
        if (!config.isAscensionEnabled()) return State.DISABLED;
        if (ascension == null) return State.NOT_READY;
        if (ascension.isAttempting()) return State.ATTEMPTING;
        // The cooldown outranks the level check, so a player cooling down sees the countdown.
        if (ascension.getCooldownUntilMillis() > now) return State.COOLDOWN;
        // The level check comes last, so it is reached only with a component, no running attempt
        // and no cooldown.
        if (!CultivationManager.isMaxLevel(store, ref, cultivation)) return State.NOT_READY;
        return State.READY;
    }

    /**
     * Returns with nothing set when the player is invalid or has no cultivation component.
     */
    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref, @Nullable CultivationPalette palette) {
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (player == null || !player.isValid() || cultivation == null) {
            return;
        }
        // A null pendingStatus writes an empty line, so a started attempt clears an earlier error.
        commandBuilder.set("#StatusLabel.TextSpans", pendingStatus != null ? pendingStatus : Message.raw(""));

        AscensionComponent ascension = store.getComponent(ref, AscensionComponent.getComponentType());
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        long now = System.currentTimeMillis();
        State state = resolveState(store, ref, cultivation, ascension, config, now);

        // All four cards share one resolved state and one timestamp.
        buildStateBlock(commandBuilder, state, ascension, now);
        buildProgressCard(commandBuilder, state, ascension, config);
        buildStandingCard(commandBuilder, ascension, palette);
        buildRewardsCard(commandBuilder, store, ref, palette);

        // A peak Ascension is done once; prestige stays open when it (or reclusion) is enabled.
        boolean trueAscended = ascension != null && ascension.isTrueAscension();
        // Example: a READY player who has already reached true Ascension gets Begin disabled, but
        // Prestige is enabled when prestige or reclusion is on.
        boolean prestigeOpen = config.isAscensionPrestigeEnabled() || ReclusiveManager.isEnabled();
        commandBuilder.set("#BeginButton.Disabled", state != State.READY || trueAscended);
        commandBuilder.set("#PrestigeButton.Visible", prestigeOpen);
        commandBuilder.set("#PrestigeButton.Disabled", state != State.READY || !prestigeOpen);
    }

    /**
     * The state name is the suffix of both the label key and the hint key, so COOLDOWN needs
     * ...state.cooldown and ...hint.cooldown to exist.
     */
    private static void buildStateBlock(@Nonnull UICommandBuilder commandBuilder, @Nonnull State state,
                                        @Nullable AscensionComponent ascension, long now) {
        String name = switch (state) {
            case PROVIDER_ACTIVE -> "providerActive";
            case DISABLED -> "disabled";
            case NOT_READY -> "notReady";
            case ATTEMPTING -> "attempting";
            case COOLDOWN -> "cooldown";
            case READY -> "ready";
        };
        commandBuilder.set("#StateLabel.TextSpans", Text.of("server.customUI.cultivation.ascension.state." + name));
        Message hint = Text.of("server.customUI.cultivation.ascension.hint." + name);
        if (state == State.COOLDOWN && ascension != null) {
            // Remaining milliseconds are truncated to whole seconds: 130,500 ms left becomes 130
            // s, shown as "2m 10s".
            hint = hint.param("time", formatDuration((ascension.getCooldownUntilMillis() - now) / 1000L));
        }
        commandBuilder.set("#StateHint.TextSpans", hint);
    }

    /** The attempt's progress, shown only while one runs. */
    private static void buildProgressCard(@Nonnull UICommandBuilder commandBuilder, @Nonnull State state,
                                          @Nullable AscensionComponent ascension, @Nonnull BreakthroughConfig config) {
        boolean attempting = state == State.ATTEMPTING && ascension != null;
        commandBuilder.set("#ProgressCard.Visible", attempting);
        if (!attempting) {
            return;
        }
        // Floored at half a second, so a zero duration cannot divide by zero.
        float required = Math.max(0.5f, AscensionManager.requiredSeconds(ascension, config));
        float progress = ascension.getProgressSeconds();
        // The percent is not clamped, so 45 s against 30 s required reads 150%, while the bar
        // below is clamped to 1.
        commandBuilder.set("#ProgressLabel.TextSpans", Text.of("server.customUI.cultivation.ascension.progress")
                .param("percent", Math.round(100f * progress / required))
                .param("elapsed", Math.round(progress))
                .param("required", Math.round(required)));
        commandBuilder.set("#ProgressBar.Value", Math.max(0f, Math.min(1f, progress / required)));
    }

    private static void buildStandingCard(@Nonnull UICommandBuilder commandBuilder,
                                          @Nullable AscensionComponent ascension,
                                          @Nullable CultivationPalette palette) {
        // A missing component shows a count of 0, no motes and the not-true-ascended line.
        int count = ascension == null ? 0 : ascension.getAscensionCount();
        boolean trueAscended = ascension != null && ascension.isTrueAscension();
        boolean transcendent = ascension != null && AscensionManager.isTranscendent(ascension);
        commandBuilder.set("#CountLabel.TextSpans", Text.of("server.customUI.cultivation.ascension.count")
                .param("count", count));
        commandBuilder.set("#TrueAscensionLabel.TextSpans", trueAscended
                ? Text.of("server.customUI.cultivation.ascension.trueAscended")
                        .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, POSITIVE_COLOR))
                : Text.of("server.customUI.cultivation.ascension.notTrueAscended"));
        // The transcendent text is always set; only its visibility follows the state.
        commandBuilder.set("#TranscendentLabel.Visible", transcendent);
        commandBuilder.set("#TranscendentLabel.TextSpans", Text.of("server.customUI.cultivation.ascension.transcendent"));
        commandBuilder.set("#MotesLabel.TextSpans", Text.of("server.customUI.cultivation.ascension.motes")
                .param("motes", ascension == null ? 0 : ascension.getUnspentLegacyMotes()));
    }

    /** What each Ascension brings, and whether the viewer already enjoys the lasting part. */
    private static void buildRewardsCard(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref, @Nullable CultivationPalette palette) {
        // SecretRealmConfig is read live, and the card is hidden when the reward is disabled.
        SecretRealmConfig config = Cultivation.getSecretRealmConfig().get();
        boolean enabled = config.isAscensionRewardEnabled();
        commandBuilder.set("#RewardsCard.Visible", enabled);
        if (!enabled) {
            return;
        }
        // Negative config values display as zero, and the manual bonus is rounded, so 12.5 shows
        // as 13.
        commandBuilder.set("#RewardFragmentsLabel.TextSpans", Text.of("server.customUI.cultivation.ascension.rewardFragments")
                .param("count", Math.max(0, config.getAscensionRewardFragmentCount())));
        commandBuilder.set("#RewardManualLabel.TextSpans", Text.of("server.customUI.cultivation.ascension.rewardManual")
                .param("percent", Math.round(Math.max(0f, config.getAscensionRewardManualBonusPercent()))));
        // Whether the viewer has already ascended only picks the active or inactive line and its
        // colour.
        boolean active = AscensionRewards.hasAscended(store, ref);
        commandBuilder.set("#RewardActiveLabel.TextSpans", active
                ? Text.of("server.customUI.cultivation.ascension.rewardActive")
                        .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, POSITIVE_COLOR))
                : Text.of("server.customUI.cultivation.ascension.rewardInactive"));
    }

    /** Short "2m 10s" rendering; a negative count shows as "0s". */
    @Nonnull
    private static String formatDuration(long totalSeconds) {
        // Minutes are never folded into hours: 3725 gives "62m 5s", 45 gives "45s".
        long seconds = Math.max(0L, totalSeconds);
        long minutes = seconds / 60L;
        long rem = seconds % 60L;
        return minutes > 0 ? (minutes + "m " + rem + "s") : (rem + "s");
    }

    /**
     * A null action is ignored with no refresh. Refresh or any other action only rebuilds and
     * keeps the previous pendingStatus.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull AscensionEventData data) {
        if (data.action == null) {
            return;
        }
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (player == null || !player.isValid() || cultivation == null) {
            return;
        }
        // Both buttons go through the same begin call, and the prestige flag tells them apart.
        boolean prestige = AscensionEventData.ACTION_PRESTIGE.equals(data.action);
        if (prestige || AscensionEventData.ACTION_BEGIN.equals(data.action)) {
            AscensionManager.BeginResult result = AscensionManager.begin(store, ref, cultivation, player, prestige);
            // The component is read again after begin, so the cooldown message uses the state that
            // begin left behind.
            this.pendingStatus = statusMessage(result, store.getComponent(ref, AscensionComponent.getComponentType()),
                    CultivationAPI.getPalette(store, ref));
        }
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refresh(commandBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, null, false);
    }

    /**
     * The status line for a begin result, coloured as an error; null for a started or vetoed
     * attempt, which clears the line.
     */
    @Nullable
    private static Message statusMessage(@Nonnull AscensionManager.BeginResult result,
                                         @Nullable AscensionComponent ascension,
                                         @Nullable CultivationPalette palette) {
        // SUCCESS and CANCELLED produce no key, and the method returns null for them.
        String key = switch (result) {
            case SUCCESS, CANCELLED -> null;
            case PROVIDER_ACTIVE -> "server.cultivation.ascension.playerMsg.providerActive";
            case DISABLED -> "server.cultivation.ascension.playerMsg.featureDisabled";
            case PRESTIGE_DISABLED -> "server.cultivation.ascension.playerMsg.prestigeDisabled";
            case NOT_MAX_LEVEL -> "server.cultivation.ascension.playerMsg.notReady";
            case ALREADY_ATTEMPTING -> "server.cultivation.ascension.playerMsg.alreadyAttempting";
            case ALREADY_TRUE_ASCENDED -> "server.cultivation.ascension.playerMsg.alreadyTrueAscended";
            case ON_COOLDOWN -> "server.cultivation.ascension.playerMsg.onCooldown";
            case NO_COMPONENT -> "server.cultivation.ascension.playerMsg.noComponent";
        };
        if (key == null) {
            return null;
        }
        Message msg = Text.of(key);
        if (result == AscensionManager.BeginResult.ON_COOLDOWN) {
            // A missing component gives an end time of 0, so the difference is negative and is
            // clamped to 0 seconds; otherwise the remaining time is truncated to whole seconds.
            long until = ascension == null ? 0L : ascension.getCooldownUntilMillis();
            msg = msg.param("seconds", String.valueOf(Math.max(0L, (until - System.currentTimeMillis()) / 1000L)));
        }
        return msg.color(CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR));
    }

    /**
     * Click payload; the action strings must match the ones bound in build, because
     * handleDataEvent compares against them.
     */
    public static class AscensionEventData {
        static final String KEY_ACTION = "Action";
        static final String ACTION_BEGIN = "begin";
        static final String ACTION_PRESTIGE = "prestige";
        static final String ACTION_REFRESH = "refresh";

        public static final BuilderCodec<AscensionEventData> CODEC = BuilderCodec.builder(AscensionEventData.class, AscensionEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .build();

        /**
         * Stays null when the Action key is absent, and handleDataEvent then ignores the event.
         */
        private String action;
    }
}
