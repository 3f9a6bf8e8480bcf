package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.ECS.Components.CultivationProfilesComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;
import plugin.siren.ECS.Technique.Technique;

/**
 * The per-player state of the modifier + key hotkeys. A modifier ARMS on the press of the movement
 * state it drives (ALT walks, CTRL crouches, SHIFT sprints) and stays armed for
 * {@value #ARM_MILLIS} ms; a key pressed while it is armed fires the chord. The chords each player
 * bound (techniques, quick menus, the profile switch) are kept as a snapshot, refreshed on the
 * world thread, so the packet thread can tell at once whether a key press is theirs to take.
 */
public final class TechniqueHotkeys {

    /** How long a modifier stays armed after its press. */
    private static final long ARM_MILLIS = 500L;

    /** One modifier + key combination. */
    public record Chord(@Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
    }

    private record Armed(@Nonnull HotkeyModifier modifier, long armedAtMillis) {
    }

    private static final Map<UUID, Armed> ARMED = new ConcurrentHashMap<>();
    /** The modifiers each player held at the last observation, for press detection. */
    private static final Map<UUID, Set<HotkeyModifier>> HELD = new ConcurrentHashMap<>();
    private static final Map<UUID, Set<Chord>> BOUND = new ConcurrentHashMap<>();

    private TechniqueHotkeys() {
    }

    // ── Arming ───────────────────────────────────────────────────────────

    /**
     * Records the movement state seen this tick. A modifier whose state was off and is now on has
     * just been pressed, and arms; holding it arms nothing further.
     */
    public static void observe(@Nonnull UUID uuid, boolean walking, boolean crouching, boolean sprinting, long nowMillis) {
        Set<HotkeyModifier> now = EnumSet.noneOf(HotkeyModifier.class);
        if (walking) now.add(HotkeyModifier.ALT);
        if (crouching) now.add(HotkeyModifier.CTRL);
        if (sprinting) now.add(HotkeyModifier.SHIFT);
        Set<HotkeyModifier> before = HELD.put(uuid, now);
        for (HotkeyModifier modifier : now) {
            if (before == null || !before.contains(modifier)) {
                ARMED.put(uuid, new Armed(modifier, nowMillis));
            }
        }
    }

    /** The modifier armed for the player right now, or null when none is (or it lapsed). */
    @Nullable
    public static HotkeyModifier armedModifier(@Nonnull UUID uuid, long nowMillis) {
        Armed armed = ARMED.get(uuid);
        if (armed == null) {
            return null;
        }
        if (nowMillis - armed.armedAtMillis() > ARM_MILLIS) {
            ARMED.remove(uuid, armed);
            return null;
        }
        return armed.modifier();
    }

    /** Spends the armed modifier, so one press fires one chord. */
    public static void disarm(@Nonnull UUID uuid) {
        ARMED.remove(uuid);
    }

    // ── Bound chords ─────────────────────────────────────────────────────

    /** Rebuilds the player's snapshot of bound chords from their components. */
    public static void refreshBinds(@Nonnull UUID uuid, @Nullable TechniqueComponent techniques,
                                    @Nullable CultivationSettingsComponent settings) {
        Set<Chord> chords = new HashSet<>();
        if (techniques != null) {
            for (int slot = 0; slot < TechniqueComponent.BIND_COUNT; slot++) {
                addIfLive(chords, techniques.getBindModifier(slot), techniques.getBindKey(slot),
                        techniques.getBindTechnique(slot) != null);
            }
        }
        if (settings != null) {
            for (int slot = 0; slot < CultivationSettingsComponent.MENU_BIND_COUNT; slot++) {
                addIfLive(chords, settings.getMenuBindModifier(slot), settings.getMenuBindKey(slot),
                        settings.getMenuBindPage(slot) != null);
            }
            addIfLive(chords, settings.getPresetSwitchModifier(), settings.getPresetSwitchKey(), true);
        }
        BOUND.put(uuid, chords);
    }

    private static void addIfLive(@Nonnull Set<Chord> chords, @Nonnull HotkeyModifier modifier,
                                  @Nonnull HotkeyKey key, boolean hasTarget) {
        if (hasTarget && !modifier.isDisabled()) {
            chords.add(new Chord(modifier, key));
        }
    }

    /** Whether the player bound this chord to anything; only bound chords are ever intercepted. */
    public static boolean isBound(@Nonnull UUID uuid, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        Set<Chord> chords = BOUND.get(uuid);
        return chords != null && chords.contains(new Chord(modifier, key));
    }

    // ── Firing ───────────────────────────────────────────────────────────

    /**
     * Fires a chord on the world thread. A technique slot wins over a quick-menu slot, which wins
     * over the profile switch; a chord that resolves to nothing (unbound since the snapshot) does
     * nothing.
     */
    public static void fire(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull PlayerRef playerRef, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
        TechniqueComponent techniques = store.getComponent(ref, TechniqueComponent.getComponentType());
        String techniqueId = techniques == null ? null : techniques.getTechniqueFor(modifier, key);
        if (techniqueId != null) {
            Technique technique = Technique.fromId(techniqueId);
            if (technique == null) {
                playerRef.sendMessage(Text.of("server.cultivation.technique.playerMsg.unknown"));
                return;
            }
            TechniqueManager.activate(store, ref, playerRef, technique);
            return;
        }
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return;
        }
        String pageKey = settings.getMenuPageFor(modifier, key);
        if (pageKey != null) {
            CultivationMenuPage page = CultivationAPI.getMenuPage(pageKey);
            if (page != null && page.isVisibleTo(playerRef)) {
                page.open(store, ref, playerRef);
            }
            return;
        }
        if (settings.isPresetSwitch(modifier, key)) {
            switchToNextProfile(store, ref, playerRef);
        }
    }

    /** The profile switch chord: the next real profile after the active one, wrapping round. */
    private static void switchToNextProfile(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                            @Nonnull PlayerRef playerRef) {
        CultivationProfilesComponent profiles = ProfileManager.getOrCreate(store, ref);
        int count = profiles.getProfileCount();
        int active = profiles.getActiveIndex();
        for (int step = 1; step < count; step++) {
            int candidate = (active + step) % count;
            if (candidate == profiles.getTestProfileIndex()) {
                continue;
            }
            ProfileManager.Result result = ProfileManager.switchTo(store, ref, playerRef, candidate);
            playerRef.sendMessage(Text.of(result == ProfileManager.Result.SUCCESS
                            ? "server.cultivation.hotkey.playerMsg.profileSwitched"
                            : "server.cultivation.hotkey.playerMsg.profileSwitchRefused")
                    .param("profile", profiles.getProfile(candidate).getName()));
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.hotkey.playerMsg.noOtherProfile"));
    }

    /** Drops everything held for a player who left. */
    public static void forget(@Nonnull UUID uuid) {
        ARMED.remove(uuid);
        HELD.remove(uuid);
        BOUND.remove(uuid);
    }
}
