package plugin.siren.API;

import static plugin.siren.API.EventListeners.dispatch;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Events of weapon spirits: a blade awakening a spirit after enough kills by its owner, the owner
 * nurturing it with Qi, and the spirit levelling up.
 * <p>
 * Each {@code Pre…} event is fired before the change is made: a listener may cancel it, or change
 * the values that have setters, and the caller acts on what the event holds afterwards. The other
 * events report what happened. Listeners run in the order they registered; one that throws is
 * logged and the rest still run.
 */
public final class WeaponSpiritEvents {

    private static final List<Consumer<PreWeaponSpiritAwakenEvent>> PRE_WEAPON_SPIRIT_AWAKEN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<WeaponSpiritAwakenEvent>> WEAPON_SPIRIT_AWAKEN = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreWeaponSpiritNurtureEvent>> PRE_WEAPON_SPIRIT_NURTURE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<WeaponSpiritNurtureEvent>> WEAPON_SPIRIT_NURTURE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PreWeaponSpiritLevelUpEvent>> PRE_WEAPON_SPIRIT_LEVEL_UP = new CopyOnWriteArrayList<>();
    private static final List<Consumer<WeaponSpiritLevelUpEvent>> WEAPON_SPIRIT_LEVEL_UP = new CopyOnWriteArrayList<>();

    private WeaponSpiritEvents() {
    }

    /**
     * The spirit of {@code owner}'s blade {@code stack} is about to awaken after {@code kills}
     * kills; a cancel keeps the kill count, so a later kill tries again.
     */
    public static final class PreWeaponSpiritAwakenEvent extends CancellableEvent {
        private final PlayerRef owner;
        private final ItemStack stack;
        private final int kills;

        public PreWeaponSpiritAwakenEvent(@Nonnull PlayerRef owner, @Nonnull ItemStack stack, int kills) {
            this.owner = owner;
            this.stack = stack;
            this.kills = kills;
        }

        @Nonnull
        public PlayerRef owner() {
            return owner;
        }

        @Nonnull
        public ItemStack stack() {
            return stack;
        }

        public int kills() {
            return kills;
        }
    }

    /** The spirit of {@code owner}'s blade awakened; {@code stack} is the awakened blade. */
    public record WeaponSpiritAwakenEvent(@Nonnull PlayerRef owner, @Nonnull ItemStack stack, int kills) {
    }

    /**
     * {@code owner} is about to channel {@code qiToConvert} Qi into the spirit of {@code stack}; a
     * listener may change the amount, and a non-positive amount does nothing.
     */
    public static final class PreWeaponSpiritNurtureEvent extends CancellableEvent {
        private final PlayerRef owner;
        private final ItemStack stack;
        private float qiToConvert;

        public PreWeaponSpiritNurtureEvent(@Nonnull PlayerRef owner, @Nonnull ItemStack stack,
                                           float qiToConvert) {
            this.owner = owner;
            this.stack = stack;
            this.qiToConvert = qiToConvert;
        }

        @Nonnull
        public PlayerRef owner() {
            return owner;
        }

        @Nonnull
        public ItemStack stack() {
            return stack;
        }

        public float qiToConvert() {
            return qiToConvert;
        }

        public void setQiToConvert(float qiToConvert) {
            this.qiToConvert = qiToConvert;
        }
    }

    /**
     * {@code owner} channelled {@code qiConverted} Qi into the spirit, which gained
     * {@code xpGained} XP; {@code stack} is the blade afterwards.
     */
    public record WeaponSpiritNurtureEvent(@Nonnull PlayerRef owner, @Nonnull ItemStack stack,
                                           float qiConverted, float xpGained) {
    }

    /**
     * The spirit of {@code stack} is about to rise from level {@code fromLevel} to {@code toLevel};
     * a cancel stops the climb and keeps the XP.
     */
    public static final class PreWeaponSpiritLevelUpEvent extends CancellableEvent {
        private final PlayerRef owner;
        private final ItemStack stack;
        private final int fromLevel;
        private final int toLevel;

        public PreWeaponSpiritLevelUpEvent(@Nonnull PlayerRef owner, @Nonnull ItemStack stack, int fromLevel,
                                           int toLevel) {
            this.owner = owner;
            this.stack = stack;
            this.fromLevel = fromLevel;
            this.toLevel = toLevel;
        }

        @Nonnull
        public PlayerRef owner() {
            return owner;
        }

        @Nonnull
        public ItemStack stack() {
            return stack;
        }

        public int fromLevel() {
            return fromLevel;
        }

        public int toLevel() {
            return toLevel;
        }
    }

    /**
     * The spirit of {@code stack} rose to {@code level}; {@code reachedMaturity} when that is the
     * highest level.
     */
    public record WeaponSpiritLevelUpEvent(@Nonnull PlayerRef owner, @Nonnull ItemStack stack, int level,
                                           boolean reachedMaturity) {
    }

    public static void onPreWeaponSpiritAwaken(@Nonnull Consumer<PreWeaponSpiritAwakenEvent> listener) {
        PRE_WEAPON_SPIRIT_AWAKEN.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreWeaponSpiritAwaken(@Nonnull PreWeaponSpiritAwakenEvent event) {
        dispatch(PRE_WEAPON_SPIRIT_AWAKEN, event);
        return !event.isCancelled();
    }

    public static void onWeaponSpiritAwaken(@Nonnull Consumer<WeaponSpiritAwakenEvent> listener) {
        WEAPON_SPIRIT_AWAKEN.add(listener);
    }

    public static void fireWeaponSpiritAwaken(@Nonnull WeaponSpiritAwakenEvent event) {
        dispatch(WEAPON_SPIRIT_AWAKEN, event);
    }

    public static void onPreWeaponSpiritNurture(@Nonnull Consumer<PreWeaponSpiritNurtureEvent> listener) {
        PRE_WEAPON_SPIRIT_NURTURE.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreWeaponSpiritNurture(@Nonnull PreWeaponSpiritNurtureEvent event) {
        dispatch(PRE_WEAPON_SPIRIT_NURTURE, event);
        return !event.isCancelled();
    }

    public static void onWeaponSpiritNurture(@Nonnull Consumer<WeaponSpiritNurtureEvent> listener) {
        WEAPON_SPIRIT_NURTURE.add(listener);
    }

    public static void fireWeaponSpiritNurture(@Nonnull WeaponSpiritNurtureEvent event) {
        dispatch(WEAPON_SPIRIT_NURTURE, event);
    }

    public static void onPreWeaponSpiritLevelUp(@Nonnull Consumer<PreWeaponSpiritLevelUpEvent> listener) {
        PRE_WEAPON_SPIRIT_LEVEL_UP.add(listener);
    }

    /** @return {@code true} if no listener cancelled the event */
    public static boolean firePreWeaponSpiritLevelUp(@Nonnull PreWeaponSpiritLevelUpEvent event) {
        dispatch(PRE_WEAPON_SPIRIT_LEVEL_UP, event);
        return !event.isCancelled();
    }

    public static void onWeaponSpiritLevelUp(@Nonnull Consumer<WeaponSpiritLevelUpEvent> listener) {
        WEAPON_SPIRIT_LEVEL_UP.add(listener);
    }

    public static void fireWeaponSpiritLevelUp(@Nonnull WeaponSpiritLevelUpEvent event) {
        dispatch(WEAPON_SPIRIT_LEVEL_UP, event);
    }
}
