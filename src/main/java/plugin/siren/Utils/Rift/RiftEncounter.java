package plugin.siren.Utils.Rift;

import com.hypixel.hytale.builtin.encountermanager.EncounterAudioState;
import com.hypixel.hytale.builtin.encountermanager.EncounterBossBarState;
import com.hypixel.hytale.builtin.encountermanager.EncounterManagerPlugin;
import com.hypixel.hytale.builtin.encountermanager.EncounterMembers;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.musiccontainer.config.MusicContainer;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.RiftConfig;
import plugin.siren.Utils.Text;

/**
 * Drives the Void Rift Warden's presentation through the {@code EncounterManager} plugin's components:
 * the boss bar, the desired encounter music and the encounter member set.
 * <p>
 * The three {@link ComponentType}s are {@link #resolve resolved} lazily; if resolving fails, the
 * {@link #unavailable} flag is set and the encounter hooks become no-ops for the rest of the session.
 * Together with {@link RiftConfig#isRiftEncounterBossBarEnabled()} this gates the boss bar and music.
 * <p>
 * Membership is refreshed per pulse for players in the same world within
 * {@code riftEncounterRadiusBlocks} (horizontal distance) of the rift.
 */
public final class RiftEncounter {
    private static final float TITLE_DURATION_SECONDS = 4.0F; // How long an announcement title stays on screen
    private static final float TITLE_FADE_SECONDS = 1.0F; // Duration of the title fade-in/fade-out transition

    /**
     * Each type is written on its own, so another thread may briefly see some set and others still
     * null. resolve only reports ready once all three are non-null.
     */
    @Nullable
    private static volatile ComponentType<EntityStore, EncounterMembers> membersType;
    @Nullable
    private static volatile ComponentType<EntityStore, EncounterAudioState> audioStateType;
    @Nullable
    private static volatile ComponentType<EntityStore, EncounterBossBarState> bossBarStateType;
    /**
     * Only resolve sets this, and nothing here resets it, clearAll included. After one failure the
     * hooks stay off.
     */
    private static volatile boolean unavailable;

    private RiftEncounter() {
    }

    /**
     * Lazily resolves the three encounter component types. Returns {@code false} (and sets the
     * {@link #unavailable} flag, so resolving is not retried) if the {@code EncounterManager} plugin is not
     * present or its component types cannot be resolved.
     */
    private static boolean resolve() {
        if (membersType != null && audioStateType != null && bossBarStateType != null) {
            return true;
        }
        if (unavailable) {
            return false;
        }
        try {
            EncounterManagerPlugin manager = EncounterManagerPlugin.get();
            if (manager == null) {
                // A null plugin is routed into the catch, so it is handled exactly like a failed
                // lookup.
                throw new IllegalStateException("EncounterManagerPlugin.get() returned null - plugin not loaded yet");
            }
            membersType = manager.getEncounterMembersComponentType();
            audioStateType = manager.getEncounterAudioStateComponentType();
            bossBarStateType = manager.getEncounterBossBarStateComponentType();
            return true;
        } catch (Throwable t) {
            unavailable = true;
            // Types assigned before the failure are undone, so the fast path at the top never sees
            // a partial set.
            membersType = null;
            audioStateType = null;
            bossBarStateType = null;
            Cultivation.LOGGER.atWarning().withCause(t).log(
                    "Cultivation Void Rift world-event presentation (boss bar / forced music) is switched off for this session because the "
                            + "server's EncounterManager plugin could not be resolved. The Warden will still fight; witnesses simply will not "
                            + "see a boss bar or hear forced music.");
            return false;
        }
    }

    /**
     * Attaches the encounter components to the Warden if missing, sets its tracked boss bar and desired
     * music, and stamps the Warden and every nearby player in the same world as members for
     * {@code ttlSeconds}. A no-op when disabled by config, the warden ref is invalid, or the plugin is
     * unavailable.
     */
    public static void pulse(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> wardenRef, @Nonnull String worldName,
            @Nonnull Vector3d center, float ttlSeconds) {
        // Config is read on every pulse, so toggling the boss bar takes effect on the next pulse.
        RiftConfig config = Cultivation.getRiftConfig().get();
        if (!config.isRiftEncounterBossBarEnabled() || !wardenRef.isValid() || !resolve()) {
            return;
        }

        UUIDComponent wardenUuidComp = store.getComponent(wardenRef, UUIDComponent.getComponentType());
        // The boss bar needs the Warden's UUID. Without it, nothing is attached or stamped.
        if (wardenUuidComp == null) {
            return;
        }

        // First call attaches the three per-entity components; later pulses find them attached.
        EncounterMembers members = store.getComponent(wardenRef, membersType);
        if (members == null) {
            members = new EncounterMembers();
            store.putComponent(wardenRef, membersType, members);
        }
        EncounterBossBarState bossBar = store.getComponent(wardenRef, bossBarStateType);
        if (bossBar == null) {
            bossBar = new EncounterBossBarState();
            store.putComponent(wardenRef, bossBarStateType, bossBar);
        }
        EncounterAudioState audio = store.getComponent(wardenRef, audioStateType);
        if (audio == null) {
            audio = new EncounterAudioState();
            store.putComponent(wardenRef, audioStateType, audio);
        }

        // Track the Warden on the boss bar and request the configured music track.
        bossBar.setTracked(wardenRef, wardenUuidComp.getUuid(), "server.cultivation.rift.bossBar.warden");
        int musicIndex = 0; // used when no valid music id is configured
        String musicId = config.getRiftEncounterMusicId();
        if (musicId != null && !musicId.isBlank()) {
            int idx = MusicContainer.getAssetMap().getIndex(musicId);
            // Any index not above 0 leaves musicIndex at 0.
            if (idx > 0) {
                musicIndex = idx;
            }
        }
        audio.setDesiredMusicIndex(musicIndex);

        // The Warden is stamped before the radius check, so with a non-positive radius it is the
        // only member.
        members.stampMember(wardenRef, ttlSeconds);

        // Stamp players in the same world within the horizontal encounter radius.
        int radius = config.getRiftEncounterRadiusBlocks();
        if (radius <= 0) {
            return;
        }
        // Widened to double before multiplying: 50,000 squared is 2.5e9, which is past the int
        // maximum.
        double radiusSq = (double) radius * (double) radius;
        for (PlayerRef pr : Universe.get().getPlayers()) {
            if (pr == null || !pr.isValid() || !worldName.equals(resolveWorldName(pr))) {
                continue;
            }
            Ref<EntityStore> prRef = pr.getReference();
            // Players without an entity ref cannot be stamped and are skipped.
            if (prRef == null) {
                continue;
            }
            Vector3d pos = pr.getTransform().getPosition();
            double dx = pos.x - center.x;
            double dz = pos.z - center.z;
            // Height is ignored. With radius 64, a player at dx 30, dz 40 gives 2,500 ≤ 4,096 and
            // is stamped at any Y. The boundary is inclusive.
            if (dx * dx + dz * dz <= radiusSq) {
                members.stampMember(prRef, ttlSeconds);
            }
        }
    }

    /**
     * Resolves a {@link PlayerRef}'s world name via the universe, or {@code null} if it has no world. Used to
     * keep the encounter radius scoped to the world being pulsed.
     */
    @Nullable
    private static String resolveWorldName(@Nonnull PlayerRef player) {
        UUID worldUuid = player.getWorldUuid();
        if (worldUuid == null) {
            return null;
        }
        World world = Universe.get().getWorld(worldUuid);
        return world == null ? null : world.getName();
    }

    /**
     * Shows the Warden event title to every player in the same world within the encounter radius. Unlike the
     * boss bar and music this does not depend on {@link #resolve()}, since {@link EventTitleUtil} is not
     * part of the {@code EncounterManager} plugin.
     * <p>
     * A no-op when {@link RiftConfig#isRiftTitleEnabled()} is false or the radius is non-positive.
     */
    public static void announceWardenTitle(@Nonnull String worldName, @Nonnull Vector3d center) {
        RiftConfig config = Cultivation.getRiftConfig().get();
        if (!config.isRiftTitleEnabled()) {
            return;
        }
        int radius = config.getRiftEncounterRadiusBlocks();
        if (radius <= 0) {
            return;
        }
        double radiusSq = (double) radius * (double) radius;
        // Built once and shared by every recipient.
        Message primary = Text.of("server.cultivation.rift.title.warden.primary");
        Message subtitle = Text.of("server.cultivation.rift.title.warden.secondary");
        for (PlayerRef pr : Universe.get().getPlayers()) {
            if (pr == null || !pr.isValid() || !worldName.equals(resolveWorldName(pr))) {
                continue;
            }
            // Same horizontal, inclusive test as in pulse. Players without an entity ref are not
            // excluded here.
            Vector3d pos = pr.getTransform().getPosition();
            double dx = pos.x - center.x;
            double dz = pos.z - center.z;
            if (dx * dx + dz * dz > radiusSq) {
                continue;
            }
            EventTitleUtil.showEventTitleToPlayer(pr, primary, subtitle, true, null,
                    TITLE_DURATION_SECONDS, TITLE_FADE_SECONDS, TITLE_FADE_SECONDS);
        }
    }

    /**
     * Clears the Warden's boss bar and resets its desired music to neutral. The member set is left as is.
     * A no-op when the plugin is unavailable, nothing was resolved yet, or the warden ref is invalid.
     */
    public static void end(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> wardenRef) {
        // Does not call resolve. A null membersType means nothing is resolved, which includes the
        // state after clearAll, and then nothing is cleared.
        if (unavailable || membersType == null || !wardenRef.isValid()) {
            return;
        }
        EncounterBossBarState bossBar = store.getComponent(wardenRef, bossBarStateType);
        if (bossBar != null) {
            bossBar.clear();
        }
        EncounterAudioState audio = store.getComponent(wardenRef, audioStateType);
        if (audio != null) {
            audio.resetDesiredToNeutral();
        }
    }

    /**
     * Drops the resolved component types.
     */
    public static void clearAll() {
        // unavailable is left as is, so a later pulse resolves again only if no earlier attempt
        // failed.
        membersType = null;
        audioStateType = null;
        bossBarStateType = null;
    }
}
