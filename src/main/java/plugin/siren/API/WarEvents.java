package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.SiegeBanner;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of sect wars: declaring a siege on another sect's hall, capturing it or failing, rewards
 * for allies who reinforced the defence, and siege banners planted and broken around the hall.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class WarEvents {

    private static final List<Consumer<PreWarDeclareEvent>> PRE_WAR_DECLARE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<WarDeclareEvent>> WAR_DECLARE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreSiegeCaptureEvent>> PRE_SIEGE_CAPTURE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SiegeCaptureEvent>> SIEGE_CAPTURE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SiegeFailEvent>> SIEGE_FAIL = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreWarReinforcementRewardEvent>> PRE_WAR_REINFORCEMENT_REWARD = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreSiegeBannerPlaceEvent>> PRE_SIEGE_BANNER_PLACE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SiegeBannerPlaceEvent>> SIEGE_BANNER_PLACE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<SiegeBannerBreakEvent>> SIEGE_BANNER_BREAK = new CopyOnWriteArrayList<>();

    private WarEvents() {
    }

    /** Why a siege ended without the attacker winning. */
    public enum SiegeFailReason {
        MUSTER_FAILED,
        DEFENDER_ABSENT,
        LAPSED,
        DEFENDER_GONE,
        ABORTED
    }

    /** Which side broke a siege banner. */
    public enum BannerBreakSide {
        ATTACKER,
        DEFENDER,
        THIRD_PARTY
    }

    /**
     * {@code attacker} is about to declare war on {@code defender} with a contest window of
     * {@code windowMillis}; nothing is spent yet, and a listener may change the window.
     */
    public static final class PreWarDeclareEvent extends CancellableEvent {
        private final Sect attacker;
        private final Sect defender;
        private long windowMillis;

        public PreWarDeclareEvent(@Nonnull Sect attacker, @Nonnull Sect defender, long windowMillis) {
            this.attacker = attacker;
            this.defender = defender;
            this.windowMillis = windowMillis;
        }

        @Nonnull
        public Sect attacker() {
            return attacker;
        }

        @Nonnull
        public Sect defender() {
            return defender;
        }

        public long windowMillis() {
            return windowMillis;
        }

        public void setWindowMillis(long windowMillis) {
            this.windowMillis = windowMillis;
        }
    }

    /** {@code attacker} declared war on {@code defender}, opening {@code siege}. */
    public record WarDeclareEvent(@Nonnull Sect attacker, @Nonnull Sect defender, @Nonnull Siege siege) {
    }

    /**
     * {@code attacker} has held long enough and is about to win {@code siege}; a cancel keeps the
     * siege running.
     */
    public static final class PreSiegeCaptureEvent extends CancellableEvent {
        private final Sect attacker;
        private final Sect defender;
        private final Siege siege;

        public PreSiegeCaptureEvent(@Nonnull Sect attacker, @Nonnull Sect defender, @Nonnull Siege siege) {
            this.attacker = attacker;
            this.defender = defender;
            this.siege = siege;
        }

        @Nonnull
        public Sect attacker() {
            return attacker;
        }

        @Nonnull
        public Sect defender() {
            return defender;
        }

        @Nonnull
        public Siege siege() {
            return siege;
        }
    }

    /** {@code attacker} won {@code siege} against {@code defender}. */
    public record SiegeCaptureEvent(@Nonnull Sect attacker, @Nonnull Sect defender, @Nonnull Siege siege) {
    }

    /** {@code siege} ended without the attacker winning, for {@code reason}. */
    public record SiegeFailEvent(@Nonnull Siege siege, @Nonnull SiegeFailReason reason) {
    }

    /**
     * {@code reinforcer}, an ally that helped {@code defender} hold {@code siege}, is about to
     * receive {@code contributionPerMember} contribution for each member; a listener may change the
     * amount.
     */
    public static final class PreWarReinforcementRewardEvent extends CancellableEvent {
        private final Sect reinforcer;
        private final Sect defender;
        private final Siege siege;
        private int contributionPerMember;

        public PreWarReinforcementRewardEvent(@Nonnull Sect reinforcer, @Nonnull Sect defender,
                                              @Nonnull Siege siege, int contributionPerMember) {
            this.reinforcer = reinforcer;
            this.defender = defender;
            this.siege = siege;
            this.contributionPerMember = contributionPerMember;
        }

        @Nonnull
        public Sect reinforcer() {
            return reinforcer;
        }

        @Nonnull
        public Sect defender() {
            return defender;
        }

        @Nonnull
        public Siege siege() {
            return siege;
        }

        public int contributionPerMember() {
            return contributionPerMember;
        }

        public void setContributionPerMember(int contributionPerMember) {
            this.contributionPerMember = contributionPerMember;
        }
    }

    /**
     * A member of {@code attackerSect} is about to plant a siege banner against
     * {@code defenderSect} at {@code x}, {@code y}, {@code z} in {@code world}.
     */
    public static final class PreSiegeBannerPlaceEvent extends CancellableEvent {
        private final String attackerSect;
        private final String defenderSect;
        private final String world;
        private final int x;
        private final int y;
        private final int z;

        public PreSiegeBannerPlaceEvent(@Nonnull String attackerSect, @Nonnull String defenderSect,
                                        @Nonnull String world, int x, int y, int z) {
            this.attackerSect = attackerSect;
            this.defenderSect = defenderSect;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        @Nonnull
        public String attackerSect() {
            return attackerSect;
        }

        @Nonnull
        public String defenderSect() {
            return defenderSect;
        }

        @Nonnull
        public String world() {
            return world;
        }

        public int x() {
            return x;
        }

        public int y() {
            return y;
        }

        public int z() {
            return z;
        }
    }

    /** {@code banner} was planted and registered. */
    public record SiegeBannerPlaceEvent(@Nonnull SiegeBanner banner) {
    }

    /**
     * {@code breaker}, of the given {@code side}, broke {@code banner}; it is already gone from the
     * registry.
     */
    public record SiegeBannerBreakEvent(@Nonnull SiegeBanner banner, @Nonnull UUID breaker,
                                        @Nonnull BannerBreakSide side) {
    }

    public static void onPreWarDeclare(@Nonnull Consumer<PreWarDeclareEvent> listener) {
        PRE_WAR_DECLARE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreWarDeclare(@Nonnull PreWarDeclareEvent event) {
        dispatch(PRE_WAR_DECLARE, event);
        return !event.isCancelled();
    }

    public static void onWarDeclare(@Nonnull Consumer<WarDeclareEvent> listener) {
        WAR_DECLARE.add(listener);
    }

    public static void fireWarDeclare(@Nonnull WarDeclareEvent event) {
        dispatch(WAR_DECLARE, event);
    }

    public static void onPreSiegeCapture(@Nonnull Consumer<PreSiegeCaptureEvent> listener) {
        PRE_SIEGE_CAPTURE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreSiegeCapture(@Nonnull PreSiegeCaptureEvent event) {
        dispatch(PRE_SIEGE_CAPTURE, event);
        return !event.isCancelled();
    }

    public static void onSiegeCapture(@Nonnull Consumer<SiegeCaptureEvent> listener) {
        SIEGE_CAPTURE.add(listener);
    }

    public static void fireSiegeCapture(@Nonnull SiegeCaptureEvent event) {
        dispatch(SIEGE_CAPTURE, event);
    }

    public static void onSiegeFail(@Nonnull Consumer<SiegeFailEvent> listener) {
        SIEGE_FAIL.add(listener);
    }

    public static void fireSiegeFail(@Nonnull SiegeFailEvent event) {
        dispatch(SIEGE_FAIL, event);
    }

    public static void onPreWarReinforcementReward(@Nonnull Consumer<PreWarReinforcementRewardEvent> listener) {
        PRE_WAR_REINFORCEMENT_REWARD.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreWarReinforcementReward(@Nonnull PreWarReinforcementRewardEvent event) {
        dispatch(PRE_WAR_REINFORCEMENT_REWARD, event);
        return !event.isCancelled();
    }

    public static void onPreSiegeBannerPlace(@Nonnull Consumer<PreSiegeBannerPlaceEvent> listener) {
        PRE_SIEGE_BANNER_PLACE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreSiegeBannerPlace(@Nonnull PreSiegeBannerPlaceEvent event) {
        dispatch(PRE_SIEGE_BANNER_PLACE, event);
        return !event.isCancelled();
    }

    public static void onSiegeBannerPlace(@Nonnull Consumer<SiegeBannerPlaceEvent> listener) {
        SIEGE_BANNER_PLACE.add(listener);
    }

    public static void fireSiegeBannerPlace(@Nonnull SiegeBannerPlaceEvent event) {
        dispatch(SIEGE_BANNER_PLACE, event);
    }

    public static void onSiegeBannerBreak(@Nonnull Consumer<SiegeBannerBreakEvent> listener) {
        SIEGE_BANNER_BREAK.add(listener);
    }

    public static void fireSiegeBannerBreak(@Nonnull SiegeBannerBreakEvent event) {
        dispatch(SIEGE_BANNER_BREAK, event);
    }
}
