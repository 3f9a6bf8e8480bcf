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
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.ReincarnationConfig;
import plugin.siren.Utils.Reincarnation.ReincarnationLedger;
import plugin.siren.Utils.Reincarnation.ReincarnationManager;
import plugin.siren.Utils.Text;

/**
 * Reincarnation dashboard: shows the player's current reincarnation state,
 * their standing (reincarnation count, bloodline points and bloodline bonus),
 * the attempt progress while one is running, and lets them begin an attempt.
 *
 * <p>When a progression provider is active
 * ({@link CultivationAPI#getProgressionProvider()}), the page still renders
 * but shows a provider notice and the begin button stays disabled.
 *
 * <ul>
 *   <li>{@link #build} paints the document and calls {@link #refresh}.</li>
 *   <li>{@link #refresh} reads the player's components at read time off
 *       the passed {@link Store}/{@link Ref}.</li>
 *   <li>{@link #handleDataEvent} applies a begin action, stores the
 *       resulting status line, and re-sends the dynamic fields.</li>
 * </ul>
 */
public class ReincarnationUIPage extends InteractiveCustomUIPage<ReincarnationUIPage.ReincarnationEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/ReincarnationPage.ui";
    private static final String NEGATIVE_COLOR = "#D65C5C";

    /** Status line for the most recent action, shown in {@code #StatusLabel}. */
    @Nullable
    private Message pendingStatus;

    /** The six player-facing dashboard states. */
    private enum State {
        /** A progression API provider is active; this page stays read-only. */
        PROVIDER_ACTIVE,
        /** Reincarnation is disabled in the config. */
        DISABLED,
        /** Eligibility floor not met yet (or the feature component is missing). */
        NOT_READY,
        /** An attempt is in progress. */
        ATTEMPTING,
        /** The cooldown is still running. */
        COOLDOWN,
        /** Eligible and idle: an attempt can be started. */
        READY
    }

    public ReincarnationUIPage(@Nonnull PlayerRef playerRef) {
        // CanDismiss lets the player close the page.
        super(playerRef, CustomPageLifetime.CanDismiss, ReincarnationEventData.CODEC);
    }

    // ==================== BUILD ====================

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // The document is loaded through the player's palette before any field is set, so later
        // set calls target elements that already exist.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // Action buttons.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BeginButton",
                EventData.of("Action", "begin"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                EventData.of("Action", "refresh"));

        refresh(commandBuilder, store, ref, palette);
    }

    // ==================== STATE ====================

    /**
     * Classify the page into one of the six states — a pure function of the
     * component snapshot and the live config. Order matters: a provider
     * override outranks everything, and cooldown is checked before the
     * realm floor.
     */
    @Nonnull
    private static State resolveState(@Nonnull CultivationComponent cultivation,
                                      @Nullable ReincarnationComponent reincarnation,
                                      @Nonnull ReincarnationConfig config,
                                      long now) {
        // An active progression provider outranks every other state.
        if (CultivationAPI.getProgressionProvider() != null) return State.PROVIDER_ACTIVE;
        if (!config.isReincarnationEnabled()) return State.DISABLED;
        // A missing reincarnation component counts as NOT_READY, so the hint names the required
        // realm even if the player's realm already meets it.
        if (reincarnation == null) return State.NOT_READY;
        if (reincarnation.isAttempting()) return State.ATTEMPTING;
        // Cooldown is checked before the realm floor, so a player who is cooling down sees the
        // countdown instead of the realm requirement. A cooldownUntil of 0 or any past time falls
        // through.
        if (reincarnation.getCooldownUntilMillis() > now) return State.COOLDOWN;
        // A negative configured ordinal is treated as 0, the lowest realm.
        int minOrdinal = Math.max(0, config.getReincarnationMinRealmOrdinal());
        if (cultivation.getRealm().ordinal() < minOrdinal) return State.NOT_READY;
        return State.READY;
    }

    /**
     * Recompute every dynamic field — run once on open and again after every
     * interaction so the page reflects current standing.
     */
    private void refresh(@Nonnull UICommandBuilder commandBuilder,
                         @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Returning here sends no fields, so the page keeps whatever it last showed, including the
        // begin button's enabled state.
        if (player == null || !player.isValid() || cultivation == null) {
            // Player or component gone — never push fields for a component we
            // no longer have.
            return;
        }

        // Status line from the most recent action.
        commandBuilder.set("#StatusLabel.TextSpans", pendingStatus != null ? pendingStatus : Message.raw(""));

        ReincarnationComponent reincarnation = store.getComponent(ref, ReincarnationComponent.getComponentType());
        ReincarnationConfig config = Cultivation.getReincarnationConfig().get();
        // One timestamp serves the state check and both cooldown readouts, so they can't disagree
        // about whether the cooldown has ended.
        long now = System.currentTimeMillis();

        State state = resolveState(cultivation, reincarnation, config, now);

        buildStateBlock(commandBuilder, state, reincarnation, config, now);
        buildProgressCard(commandBuilder, state, reincarnation, config);
        buildStandingCard(commandBuilder, player, state, reincarnation, now);

        // A negative configured drop is shown as 0 realms.
        int dropRealms = Math.max(0, config.getReincarnationRealmsDropped());
        commandBuilder.set("#DropLabel.TextSpans",
                Text.of("server.customUI.cultivation.reincarnation.drop")
                        .param("realms", dropRealms));

        // An attempt can only be started from the READY state.
        commandBuilder.set("#BeginButton.Disabled", state != State.READY);
    }

    /**
     * Paint the state block: the state name plus a hint line tuned to that
     * state, including the cooldown countdown and the required realm where
     * they apply.
     */
    private static void buildStateBlock(@Nonnull UICommandBuilder commandBuilder,
                                        @Nonnull State state,
                                        @Nullable ReincarnationComponent reincarnation,
                                        @Nonnull ReincarnationConfig config,
                                        long now) {
        Message label;
        Message hint;
        switch (state) {
            case PROVIDER_ACTIVE -> {
                label = Text.of("server.customUI.cultivation.reincarnation.state.providerActive");
                hint = Text.of("server.customUI.cultivation.reincarnation.hint.providerActive");
            }
            case DISABLED -> {
                label = Text.of("server.customUI.cultivation.reincarnation.state.disabled");
                hint = Text.of("server.customUI.cultivation.reincarnation.hint.disabled");
            }
            case NOT_READY -> {
                label = Text.of("server.customUI.cultivation.reincarnation.state.notReady");
                int minOrdinal = Math.max(0, config.getReincarnationMinRealmOrdinal());
                Message realm = Text.of(CultivationRealm.get(minOrdinal).getTranslationKey());
                hint = Text.of("server.customUI.cultivation.reincarnation.hint.notReady")
                        .param("realm", realm);
            }
            case ATTEMPTING -> {
                label = Text.of("server.customUI.cultivation.reincarnation.state.attempting");
                hint = Text.of("server.customUI.cultivation.reincarnation.hint.attempting");
            }
            case COOLDOWN -> {
                label = Text.of("server.customUI.cultivation.reincarnation.state.cooldown");
                // In the COOLDOWN state, resolveState guarantees the component is present. The 0
                // fallback would only render "0s".
                long cooldownUntil = reincarnation == null ? 0L : reincarnation.getCooldownUntilMillis();
                hint = Text.of("server.customUI.cultivation.reincarnation.hint.cooldown")
                        .param("time", formatDuration((cooldownUntil - now) / 1000L));
            }
            default -> {
                // READY
                label = Text.of("server.customUI.cultivation.reincarnation.state.ready");
                hint = Text.of("server.customUI.cultivation.reincarnation.hint.ready");
            }
        }
        commandBuilder.set("#StateLabel.TextSpans", label);
        commandBuilder.set("#StateHint.TextSpans", hint);
    }

    /**
     * Paint the attempt-progress card: it is only shown while an attempt is
     * running, with a percent/elapsed/required line and a filled bar.
     */
    private static void buildProgressCard(@Nonnull UICommandBuilder commandBuilder,
                                          @Nonnull State state,
                                          @Nullable ReincarnationComponent reincarnation,
                                          @Nonnull ReincarnationConfig config) {
        boolean attempting = state == State.ATTEMPTING && reincarnation != null;
        // Visibility is set before the early return, so the card hides as soon as an attempt
        // stops.
        commandBuilder.set("#ProgressCard.Visible", attempting);
        if (!attempting) {
            return;
        }
        // The required time is floored at 0.5 seconds, so a zero or negative base duration can't
        // divide by zero. With a base of 0 and 0.25 s of progress, the card reads 50 percent with
        // the bar half full.
        float required = Math.max(0.5f, config.getReincarnationBaseSeconds());
        float progress = reincarnation.getProgressSeconds();
        // Percent is not capped, so 12 s of progress against 10 s required shows 120. The bar fill
        // on the next line is clamped to the range 0 to 1 and stays full.
        int percent = required <= 0f ? 0 : Math.round(100f * progress / required);
        float fill = required <= 0f ? 0f : Math.max(0f, Math.min(1f, progress / required));
        commandBuilder.set("#ProgressLabel.TextSpans",
                Text.of("server.customUI.cultivation.reincarnation.progress")
                        .param("percent", percent)
                        .param("elapsed", Math.round(progress))
                        .param("required", Math.round(required)));
        commandBuilder.set("#ProgressBar.Value", fill);
    }

    /** Paint the standing card: counts, bonus, and the cooldown readout. */
    private static void buildStandingCard(@Nonnull UICommandBuilder commandBuilder,
                                          @Nonnull PlayerRef player,
                                          @Nonnull State state,
                                          @Nullable ReincarnationComponent reincarnation,
                                          long now) {
        ReincarnationLedger.LedgerEntry entry = ReincarnationLedger.get(player.getUuid());
        int count = entry == null ? 0 : entry.reincarnationCount();
        int points = entry == null ? 0 : entry.bloodlinePoints();
        // The multiplier becomes a percent bonus. For example, 1.15 gives 15.00, and a multiplier
        // below 1 shows a negative bonus.
        float bonus = (ReincarnationManager.getBloodlineMultiplier(player.getUuid()) - 1f) * 100f;

        commandBuilder.set("#CountLabel.TextSpans",
                Text.of("server.customUI.cultivation.reincarnation.count").param("count", count));
        commandBuilder.set("#PointsLabel.TextSpans",
                Text.of("server.customUI.cultivation.reincarnation.points").param("points", points));
        // String.format uses the default locale, so the decimal separator may be a comma.
        commandBuilder.set("#BonusLabel.TextSpans",
                Text.of("server.customUI.cultivation.reincarnation.bonus")
                        .param("percent", String.format("%.2f", bonus)));

        boolean cooldown = state == State.COOLDOWN;
        // Visibility is set on every refresh, so the label hides once the cooldown ends.
        commandBuilder.set("#CooldownLabel.Visible", cooldown);
        if (cooldown) {
            long cooldownUntil = reincarnation == null ? 0L : reincarnation.getCooldownUntilMillis();
            // Integer division truncates, so 90,500 ms left shows as 90 s, rendered "1m 30s".
            long cooldownSeconds = (cooldownUntil - now) / 1000L;
            commandBuilder.set("#CooldownLabel.TextSpans",
                    Text.of("server.customUI.cultivation.reincarnation.hint.cooldown")
                            .param("time", formatDuration(cooldownSeconds)));
        }
    }

    /** Short "2m 10s" rendering for the cooldown countdown readout. */
    @Nonnull
    private static String formatDuration(long totalSeconds) {
        // A negative count shows as "0s", which happens when the cooldown expires between
        // classification and formatting. 130 gives "2m 10s" and 45 gives "45s".
        long seconds = Math.max(0L, totalSeconds);
        long minutes = seconds / 60L;
        long rem = seconds % 60L;
        return minutes > 0 ? (minutes + "m " + rem + "s") : (rem + "s");
    }

    // ==================== EVENTS ====================

    /**
     * Re-push the dynamic fields onto the page that is already open, without
     * re-sending the document.
     */
    private void sendRefresh(@Nonnull Store<EntityStore> store,
                             @Nonnull Ref<EntityStore> ref) {
        // A fresh builder carries only the dynamic fields to the page already open. Event bindings
        // and the document were sent once in build.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refresh(commandBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, null, false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull ReincarnationEventData data) {
        // A payload without an Action field is dropped without re-rendering.
        if (data.action == null) {
            return;
        }

        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (player == null || !player.isValid() || cultivation == null) {
            // No component — nothing to act on.
            return;
        }

        // Any action other than begin, including refresh and unknown values, only triggers the
        // re-render below.
        if (ReincarnationEventData.ACTION_BEGIN.equals(data.action)) {
            applyBegin(store, ref, cultivation, player);
        }
        // ACTION_REFRESH just re-reads on the post-interaction refresh below.

        sendRefresh(store, ref);
    }

    // ==================== ACTIONS ====================

    private void applyBegin(@Nonnull Store<EntityStore> store,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull CultivationComponent cultivation,
                            @Nonnull PlayerRef player) {
        // The component is read after begin, so the status line sees any state begin just changed.
        ReincarnationManager.BeginResult result =
                ReincarnationManager.begin(store, ref, cultivation, player);

        // Re-read the component for the status-line context (the cooldown
        // message needs the remaining cooldown).
        ReincarnationComponent reincarnation =
                store.getComponent(ref, ReincarnationComponent.getComponentType());
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // This status is shown by the sendRefresh that handleDataEvent runs right after this call.
        this.pendingStatus = statusMessage(result, reincarnation, palette);
    }

    /**
     * Map a {@link ReincarnationManager.BeginResult} to an externalized,
     * already-colored status line. {@code SUCCESS} and {@code CANCELLED} yield
     * {@code null}.
     */
    @Nullable
    private static Message statusMessage(@Nonnull ReincarnationManager.BeginResult result,
                                         @Nullable ReincarnationComponent reincarnation,
                                         @Nullable CultivationPalette palette) {
        String key = switch (result) {
            // A null result clears the status line on the next refresh, which removes a stale
            // error after a successful or cancelled begin.
            case SUCCESS, CANCELLED -> null;
            case PROVIDER_ACTIVE -> "server.cultivation.reincarnation.playerMsg.providerActive";
            case DISABLED -> "server.cultivation.reincarnation.playerMsg.featureDisabled";
            case REALM_TOO_LOW -> "server.cultivation.reincarnation.playerMsg.realmTooLow";
            case NO_COMPONENT -> "server.cultivation.reincarnation.playerMsg.noComponent";
            case ALREADY_ATTEMPTING -> "server.cultivation.reincarnation.playerMsg.alreadyAttempting";
            case ON_COOLDOWN -> "server.cultivation.reincarnation.playerMsg.onCooldown";
        };
        if (key == null) {
            return null;
        }
        Message msg = Text.of(key);
        if (result == ReincarnationManager.BeginResult.REALM_TOO_LOW) {
            int minOrdinal = Math.max(0, Cultivation.getReincarnationConfig().get().getReincarnationMinRealmOrdinal());
            msg = msg.param("realm", Text.of(CultivationRealm.get(minOrdinal).getTranslationKey()));
        } else if (result == ReincarnationManager.BeginResult.ON_COOLDOWN) {
            long cooldownUntil = reincarnation == null ? 0L : reincarnation.getCooldownUntilMillis();
            // Remaining seconds are truncated and never negative. For example, 4,999 ms left
            // reports 4.
            long remaining = Math.max(0L, (cooldownUntil - System.currentTimeMillis()) / 1000L);
            msg = msg.param("seconds", remaining);
        }
        // NEGATIVE_COLOR is passed as the fallback for the palette's negative color, and the
        // palette may be null.
        return msg.color(CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE,
                NEGATIVE_COLOR));
    }

    // ==================== EVENT DATA ====================

    /**
     * Event payload for the page's two button bindings. The {@code action}
     * key decides what happens in {@link #handleDataEvent}.
     *
     * <ul>
     *   <li>{@link #ACTION_BEGIN} — start a reincarnation attempt.</li>
     *   <li>{@link #ACTION_REFRESH} — just re-reads and re-renders.</li>
     * </ul>
     */
    public static class ReincarnationEventData {

        static final String KEY_ACTION = "Action";

        static final String ACTION_BEGIN = "begin";
        static final String ACTION_REFRESH = "refresh";

        /**
         * The codec decodes only the Action key into the action field. A payload without it leaves
         * action null.
         */
        public static final com.hypixel.hytale.codec.builder.BuilderCodec<ReincarnationEventData> CODEC =
                com.hypixel.hytale.codec.builder.BuilderCodec.builder(ReincarnationEventData.class, ReincarnationEventData::new)
                        .addField(
                                new com.hypixel.hytale.codec.KeyedCodec<>(KEY_ACTION, com.hypixel.hytale.codec.Codec.STRING),
                                (e, s) -> e.action = s,
                                e -> e.action
                        )
                        .build();

        /** Set by the codec from the {@code Action} field; {@code null} when absent. */
        private String action;
    }
}
