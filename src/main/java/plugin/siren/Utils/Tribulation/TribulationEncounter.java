package plugin.siren.Utils.Tribulation;

import com.hypixel.hytale.builtin.encountermanager.EncounterAudioState;
import com.hypixel.hytale.builtin.encountermanager.EncounterBossBarState;
import com.hypixel.hytale.builtin.encountermanager.EncounterManagerPlugin;
import com.hypixel.hytale.builtin.encountermanager.EncounterMembers;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.musiccontainer.config.MusicContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.BreakthroughConfig;

/**
 * Uses Hytale's built-in Encounter Manager to give a tribulation world-event
 * feel: a boss-bar over the ritualist and encounter music for the ritualist
 * and witnesses inside the configured radius.
 * Presentation is entirely best-effort. If the {@link EncounterManagerPlugin}
 * component types could not be resolved, this subsystem is disabled
 * for the session and the tribulation itself continues to work unchanged.
 * This subsystem never gates or blocks the actual tribulation.
 */
public final class TribulationEncounter {

    /**
     * Resolved lazily: {@code EncounterManagerPlugin.get()} is only
     * available once the plugin has been set up. {@code unavailable}
     * latches a disable so we don't re-throw on every tick.
     */
    private static volatile ComponentType<EntityStore, EncounterMembers> membersType;
    private static volatile ComponentType<EntityStore, EncounterAudioState> audioStateType;
    private static volatile ComponentType<EntityStore, EncounterBossBarState> bossBarStateType;
    private static volatile boolean unavailable;

    private TribulationEncounter() {}

    /** @return true when the Encounter Manager component types are resolved and usable. */
    private static boolean resolve() {
        // Fast path once all three types are cached. No lookup runs again until clearAll wipes
        // them.
        if (membersType != null && audioStateType != null && bossBarStateType != null) {
            return true;
        }
        // After a failed resolve, stay off without retrying. clearAll never resets this flag, so
        // the disable outlasts a clearAll.
        if (unavailable) {
            return false;
        }
        try {
            EncounterManagerPlugin encounterManager = EncounterManagerPlugin.get();
            if (encounterManager == null) {
                // Turning a null into an exception sends it down the same latch-and-log path as
                // any other failure.
                throw new IllegalStateException("EncounterManagerPlugin.get() returned null - plugin not loaded yet");
            }
            membersType = encounterManager.getEncounterMembersComponentType();
            audioStateType = encounterManager.getEncounterAudioStateComponentType();
            bossBarStateType = encounterManager.getEncounterBossBarStateComponentType();
            return true;
        } catch (Throwable throwable) {
            // Broad catch: if this optional presentation path fails for any engine-side reason, disable it
            // for the session rather than risk re-throwing on every subsequent tick.
            unavailable = true;
            // Reset all three in case some were assigned before the failure. The fast path and
            // end() then see a plainly unresolved state, never a partial one.
            membersType = null;
            audioStateType = null;
            bossBarStateType = null;
            Cultivation.LOGGER.atWarning().withCause(throwable).log("Cultivation tribulation world-event presentation (boss bar / forced music) is switched off for this session because the server's EncounterManager plugin could not be resolved. Tribulations will still strike; witnesses simply will not see a boss bar or hear forced music.");
            return false;
        }
    }

    /**
     * Stamp the ritualist (and any in-radius witnesses) as members of the encounter,
     * show the boss-bar for the tier and set the configured encounter music. Each
     * member stamp lasts {@code ttlSeconds}.
     *
     * <p>Does nothing when the boss-bar presentation is disabled in the config, the
     * player ref is no longer valid, or the Encounter Manager could not be resolved.
     */
    public static void pulse(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ritualRef, @Nonnull PlayerRef playerRef, @Nonnull TribulationTier tier, float ttlSeconds) {
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        if (!config.isTribulationEncounterBossBarEnabled() || !playerRef.isValid()) {
            // The whole world-event presentation is off.
            return;
        }
        if (!resolve()) {
            return;
        }
        // The world is needed for its config uuid, which limits witnesses to the ritualist's
        // world.
        World world = commandBuffer.getStore().getExternalData().getWorld();
        if (world == null) {
            return;
        }
        // Each component is created once on the ritual ref and reused by later pulses. A new
        // instance is configured in this same call after it is queued.
        EncounterMembers members = commandBuffer.getComponent(ritualRef, membersType);
        if (members == null) {
            members = new EncounterMembers();
            commandBuffer.putComponent(ritualRef, membersType, members);
        }
        EncounterBossBarState bossBar = commandBuffer.getComponent(ritualRef, bossBarStateType);
        if (bossBar == null) {
            bossBar = new EncounterBossBarState();
            commandBuffer.putComponent(ritualRef, bossBarStateType, bossBar);
        }
        EncounterAudioState audio = commandBuffer.getComponent(ritualRef, audioStateType);
        if (audio == null) {
            audio = new EncounterAudioState();
            commandBuffer.putComponent(ritualRef, audioStateType, audio);
        }
        bossBar.setTracked(ritualRef, playerRef.getUuid(), bossBarLangKey(tier));
        // Unset, blank or unknown music ids leave the music index at 0.
        String musicId = config.getTribulationEncounterMusicId();
        int musicIndex = 0;
        if (musicId != null && !musicId.isBlank()) {
            int resolved = MusicContainer.getAssetMap().getIndex(musicId);
            // Only a positive index is accepted. Zero or a negative lookup result keeps the music
            // index at 0.
            if (resolved > 0) {
                musicIndex = resolved;
            }
        }
        audio.setDesiredMusicIndex(musicIndex);
        // Every pulse re-stamps the ritualist with the same ttlSeconds.
        members.stampMember(ritualRef, ttlSeconds);
        // Witness stamp: extend the presentation to other players inside the ritual's
        // radius. When the radius is <= 0 blocks, witnesses are skipped but the
        // ritualist still gets the stamp above.
        int radiusBlocks = config.getTribulationEncounterWitnessRadiusBlocks();
        // A radius of 0 or less skips every witness.
        if (radiusBlocks <= 0) {
            return;
        }
        // Squared distances are compared, so no square root is needed. Casting before multiplying
        // keeps a large int radius from overflowing. For example, 50 blocks gives 2500.0.
        double radiusSquared = (double)radiusBlocks * (double)radiusBlocks;
        // Only players in the ritualist's world are considered, and the distance is measured
        // horizontally. The ritualist is skipped so they are never stamped twice.
        UUID worldUuid = world.getWorldConfig().getUuid();
        UUID ritualistUuid = playerRef.getUuid();
        Vector3d ritualistPos = playerRef.getTransform().getPosition();
        for (PlayerRef witness : Universe.get().getPlayers()) {
            // Skips null and invalid refs and the ritualist, who was already stamped above.
            if (witness == null || !witness.isValid() || ritualistUuid.equals(witness.getUuid())) {
                continue;
            }
            if (!worldUuid.equals(witness.getWorldUuid())) {
                continue;
            }
            Ref<EntityStore> witnessRef = witness.getReference();
            if (witnessRef == null) {
                continue;
            }
            Vector3d witnessPos = witness.getTransform().getPosition();
            double dx = witnessPos.x - ritualistPos.x;
            double dz = witnessPos.z - ritualistPos.z;
            // Height is ignored and the edge counts as inside. With a radius of 10, an offset of
            // dx 6 and dz 8 gives 100, so it is stamped.
            if (dx * dx + dz * dz > radiusSquared) {
                continue;
            }
            members.stampMember(witnessRef, ttlSeconds);
        }
    }

    /**
     * Tear down the player-facing presentation at the end of the ritual: clears the
     * boss-bar and resets the desired music to neutral.
     */
    public static void end(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ritualRef) {
        // end() never resolves types itself. If no pulse succeeded, there is nothing to clear.
        if (unavailable || membersType == null) {
            return;
        }
        EncounterBossBarState bossBar = commandBuffer.getComponent(ritualRef, bossBarStateType);
        if (bossBar != null) {
            bossBar.clear();
        }
        EncounterAudioState audio = commandBuffer.getComponent(ritualRef, audioStateType);
        if (audio != null) {
            audio.resetDesiredToNeutral();
        }
        // EncounterMembers is left on the ref.
    }

    /**
     * Map a tier to its localised boss-bar line: the tier's lower-case name under
     * {@code server.cultivation.tribulation.bossBar.}.
     */
    @Nonnull
    private static String bossBarLangKey(@Nonnull TribulationTier tier) {
        // Locale.ROOT keeps the key the same on every server locale. For example, a Turkish
        // default locale would otherwise lower-case "I" to a dotless i.
        return "server.cultivation.tribulation.bossBar." + tier.name().toLowerCase(Locale.ROOT);
    }

    /** Wipe the cached component types on plugin shutdown. */
    public static void clearAll() {
        // The unavailable flag is left as it is.
        membersType = null;
        audioStateType = null;
        bossBarStateType = null;
    }
}
