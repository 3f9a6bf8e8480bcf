package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.protocol.packets.interaction.CancelInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChains;
import com.hypixel.hytale.protocol.packets.inventory.SetActiveSlot;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AlchemyRitualComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.Utils.UI.CultivationHud;

/**
 * Listens for slot-swap interaction chains sent by a player while a Fire
 * Watch prompt window is open and classifies them against that window.
 *
 * <h2>Slot mapping</h2>
 * Slot 0 → {@link AlchemyTendAction#FAN}, slot 1 → {@link AlchemyTendAction#DAMP},
 * slot 2 → {@link AlchemyTendAction#STIR}, slot 3 → {@link AlchemyTendAction#SEAL}.
 * Higher slots are ignored (no classification, no cancel).
 *
 * <h2>Classification</h2>
 * <ul>
 *   <li>Pressed action differs from the window's action →
 *       {@link AlchemyTendOutcome#FUMBLE}.</li>
 *   <li>Pressed action matches and the press lands at or before the sharp
 *       cutoff → {@link AlchemyTendOutcome#SHARP}.</li>
 *   <li>Otherwise → {@link AlchemyTendOutcome#STEADY}.</li>
 * </ul>
 *
 * A consumed swap chain is stripped from the packet's updates, and the client
 * is told to cancel it and restore its active hotbar slot.
 */
public final class AlchemyTendInput {

  /** Slot index → tend action mapping. */
  private static final AlchemyTendAction[] SLOT_ACTIONS = new AlchemyTendAction[] {
      AlchemyTendAction.FAN,
      AlchemyTendAction.DAMP,
      AlchemyTendAction.STIR,
      AlchemyTendAction.SEAL,
  };

  /**
   * Sound + particle effect ids for the outcome bands. Sounds missing from
   * {@link SoundEvent#getAssetMap()} are skipped silently.
   */
  private static final String SHARP_STEADY_SOUND_EVENT_ID = "SFX_Alchemy_Bench_Craft";
  private static final String FUMBLE_SOUND_EVENT_ID = "SFX_Furnace_Bench_Processing_Failed";
  private static final String SHARP_STEADY_PARTICLE_ID = "Cultivation_QiGathering";
  private static final String FUMBLE_PARTICLE_ID = "Smoke_Black";

  /**
   * Gauge offset handling per outcome. SHARP and STEADY multiply the prompted
   * gauge's offset by the retain factor ({@value #SHARP_CORRECTION_FACTOR} and
   * {@value #STEADY_CORRECTION_FACTOR}); FUMBLE pushes it a further
   * {@link #GAUGE_DISPLACE_STEP} away from zero.
   */
  private static final float SHARP_CORRECTION_FACTOR = 0.15f;
  /**
   * Retain factors: an offset of 2.0 becomes 0.3 after SHARP and 1.0 after STEADY.
   */
  private static final float STEADY_CORRECTION_FACTOR = 0.5f;
  /**
   * Example: 0.4 becomes 1.4, -0.4 becomes -1.4, and 0.0 becomes 1.0 because zero counts as
   * positive.
   */
  private static final float GAUGE_DISPLACE_STEP = 1.0f;

  /**
   * Per-player cutoff time of the SHARP band, captured when the window is
   * published. Cleared whenever the player's window is unpublished.
   */
  private static final ConcurrentHashMap<UUID, Long> SHARP_CUTOFF_MILLIS
      = new ConcurrentHashMap<>();

  private AlchemyTendInput() {
  }

  /** True while some player's window may still be open — a cheap
   *  short-circuit for the caller. */
  public static boolean mayBeOpen() {
    return AlchemyTendingManager.mayBeOpen();
  }

  /**
   * Inspect {@code chains}; if it contains a slot-swap to one of the tend
   * slots while the player's prompt window is open, classify the outcome,
   * strip the chain from the packet and dispatch a {@code world.execute(...)}
   * to resolve the prompt.
   *
   * <p>No world-store work runs on the calling thread — the dispatched
   * runnable owns that.
   *
   * @return {@code true} if a chain was consumed.
   */
  public static boolean tryConsume(@Nullable PlayerRef playerRef, @Nonnull SyncInteractionChains chains) {
    if (playerRef == null) {
      return false;
    }
    UUID uuid = playerRef.getUuid();
    if (uuid == null) {
      return false;
    }

    AlchemyTendingManager.Window window = AlchemyTendingManager.currentWindow(uuid);
    if (window == null) {
      return false;
    }
    long now = System.currentTimeMillis();
    // A press at exactly closesAtMillis still counts; only a later one falls through. The open
    // time is not checked here.
    if (now > window.closesAtMillis()) {
      // Closed window — let the normal slot-swap flow through.
      return false;
    }
    SyncInteractionChain[] updates = chains.updates;
    if (updates == null || updates.length == 0) {
      return false;
    }

    // The first recognised swap chain wins; one press resolves one prompt.
    for (SyncInteractionChain chain : updates) {
      if (chain == null || chain.data == null) continue;
      if (!isSlotSwap(chain.interactionType)) continue;
      int slot = chain.data.targetSlot;
      // Negative slots and slots past the mapped four are skipped without a cancel, so that swap
      // reaches the server unchanged.
      if (slot < 0 || slot >= SLOT_ACTIONS.length) continue;

      AlchemyTendAction pressed = SLOT_ACTIONS[slot];
      // With no cutoff stored for this player, a matching press can never be SHARP and is scored
      // STEADY.
      Long sharpCutoff = SHARP_CUTOFF_MILLIS.get(uuid);
      AlchemyTendOutcome outcome;
      // The slot is checked before timing, so a wrong slot is a FUMBLE even inside the sharp band.
      if (pressed != window.action()) {
        outcome = AlchemyTendOutcome.FUMBLE;
      } else if (sharpCutoff != null && now <= sharpCutoff) {
        outcome = AlchemyTendOutcome.SHARP;
      } else {
        outcome = AlchemyTendOutcome.STEADY;
      }

      // Clear the window eagerly so a following swap can't re-classify the
      // same prompt.
      unpublishWindow(uuid);

      // Undo for the client: (a) cancel the in-flight chain and (b) re-send
      // SetActiveSlot(-1, activeHotbarSlot) to restore its hotbar selection.
      final SyncInteractionChain swapChainRef = chain;
      // Built here but run only on the world thread, after liveness is checked again. If dispatch
      // returns early, the client is never told to cancel.
      final Runnable undo = () -> {
        playerRef.getPacketHandler().writeNoCache(
            new CancelInteractionChain(swapChainRef.chainId, swapChainRef.forkedId));
        playerRef.getPacketHandler().writeNoCache(
            new SetActiveSlot(-1, swapChainRef.activeHotbarSlot));
      };

      // Strip our swap chain from the packet's updates so the server never
      // processes it.
      chains.updates = stripChain(updates, chain);

      dispatch(playerRef, undo, outcome);
      // True once the chain is stripped, whether or not dispatch finds a live entity and world.
      return true;
    }
    return false;
  }

  /**
   * Clear any open window and sharp cutoff for {@code uuid}.
   */
  public static void forget(@Nonnull UUID uuid) {
    // This has the same effect as unpublishWindow, because clear only unpublishes.
    SHARP_CUTOFF_MILLIS.remove(uuid);
    AlchemyTendingManager.clear(uuid);
  }

  /**
   * Publish a tend window together with the player's sharp cutoff.
   */
  public static void publishWindow(@Nonnull UUID uuid, @Nonnull AlchemyTendingManager.Window window, long sharpCutoffMillis) {
    // The cutoff goes in before the window, so a reader that finds the window also finds its
    // cutoff.
    SHARP_CUTOFF_MILLIS.put(uuid, sharpCutoffMillis);
    AlchemyTendingManager.publish(uuid, window);
  }

  /**
   * Clear the open window and sharp cutoff for {@code uuid}.
   */
  public static void unpublishWindow(@Nonnull UUID uuid) {
    SHARP_CUTOFF_MILLIS.remove(uuid);
    AlchemyTendingManager.unpublish(uuid);
  }

  /** Zero a Tending component back to its "no session pending" state. */
  public static void resetTending(@Nonnull AlchemyRitualComponent.Tending tending) {
    // With currentAction set to null, any later resolvePrompt for this component returns without
    // effect.
    tending.enabled = false;
    tending.windowSeconds = 0;
    tending.sharpFraction = 0;
    tending.missScale = 0;
    tending.fumbleScale = 0;
    tending.cueVague = false;
    tending.promptCount = 0;
    tending.promptsDelivered = 0;
    tending.currentAction = null;
    tending.currentGauge = null;
    tending.windowOpenedMillis = 0;
    tending.windowClosesMillis = 0;
    tending.heatOffset = 0f;
    tending.vaporOffset = 0f;
    tending.sharpCount = 0;
    tending.steadyCount = 0;
    tending.missedCount = 0;
    tending.fumbleCount = 0;
    tending.pendingSinges = 0;
    tending.scoreSum = 0f;
  }

  /**
   * Initialise a Tending component for a fresh ritual start. Resets all
   * state and, when {@link AlchemyTendingManager#isEnabled} is true, derives
   * the per-session values from the mastery ladder and draws the prompt count.
   *
   * @param tending               the component to re-initialise.
   * @param masteryLadderFraction the player's mastery ladder fraction.
   */
  public static void initializeTending(@Nonnull AlchemyRitualComponent.Tending tending,
                                       float masteryLadderFraction) {
    // The reset comes first so a disabled session carries no values from an earlier ritual.
    resetTending(tending);

    boolean enabled = AlchemyTendingManager.isEnabled();
    tending.enabled = enabled;
    if (!enabled) {
      return;
    }

    tending.windowSeconds = AlchemyTendingManager.computeWindowSeconds(masteryLadderFraction);
    tending.sharpFraction = AlchemyTendingManager.computeSharpFraction(masteryLadderFraction);
    tending.missScale = AlchemyTendingManager.computeMissScale(masteryLadderFraction);
    tending.fumbleScale = AlchemyTendingManager.computeFumbleScale(masteryLadderFraction);
    tending.cueVague = AlchemyTendingManager.computeCueVague(masteryLadderFraction);

    // Example: a maximum of 3 gives nextInt(1, 4), which is 1, 2 or 3.
    int maxPrompts = Cultivation.getAlchemyConfig().get().getTendPromptsMax();
    // Uniform in [1, maxPrompts]; a non-positive maximum yields no prompts.
    tending.promptCount = maxPrompts <= 0
        ? 0
        : ThreadLocalRandom.current().nextInt(1, maxPrompts + 1);
  }

  /**
   * Dispatch the resolution onto the world thread. The dispatched runnable
   * re-validates entity + playerRef liveness since the player may have left
   * in the meantime.
   */
  private static void dispatch(@Nonnull PlayerRef playerRef,
                               @Nullable Runnable undo,
                               @Nonnull AlchemyTendOutcome outcome) {
    Ref<EntityStore> ref = playerRef.getReference();
    if (ref == null || !ref.isValid()) {
      return;
    }
    Store<EntityStore> store = ref.getStore();
    if (store == null) {
      return;
    }
    World world = store.getExternalData().getWorld();
    if (world == null) {
      return;
    }
    world.execute(() -> {
      // Checked again on the world thread, because the player may have left between queueing and
      // running.
      if (!ref.isValid() || !playerRef.isValid()) {
        return;
      }
      // Send the client undo first, before any work that could throw.
      if (undo != null) {
        // The undo is sent outside the try, so the client's hotbar is restored even if resolution
        // throws.
        undo.run();
      }
      try {
        resolvePrompt(store, ref, playerRef, outcome);
      } catch (Throwable t) {
        Cultivation.LOGGER.atWarning().withCause(t).log(
            "Fire Watch tending input threw while resolving a '%s' prompt.", outcome);
      }
    });
  }

  private static void resolvePrompt(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef,
                                    @Nonnull AlchemyTendOutcome outcome) {
    AlchemyRitualComponent ritual = store.getComponent(ref, AlchemyRitualComponent.getComponentType());
    // The window was already cleared on the packet thread, so a press against an inactive ritual
    // is dropped.
    if (ritual == null || !ritual.isActive()) {
      return;
    }
    AlchemyRitualComponent.Tending tending = ritual.getTending();
    // A null currentAction means this prompt was already closed, for example as missed, so a late
    // press changes nothing.
    if (!tending.enabled || tending.currentAction == null) {
      return;
    }
    // The gauge is read before the prompt fields are cleared below.
    AlchemyTendGauge gauge = tending.currentGauge;

    // 1. Close the prompt and apply the gauge correction / displacement.
    tending.currentAction = null;
    tending.currentGauge = null;

    // tryConsume never produces MISSED, so default covers it with no count or gauge change.
    switch (outcome) {
      case SHARP -> {
        tending.sharpCount++;
        applyGaugeCorrection(tending, gauge, SHARP_CORRECTION_FACTOR);
      }
      case STEADY -> {
        tending.steadyCount++;
        applyGaugeCorrection(tending, gauge, STEADY_CORRECTION_FACTOR);
      }
      case FUMBLE -> {
        tending.fumbleCount++;
        tending.pendingSinges++;
        applyGaugeDisplacement(tending, gauge);
      }
      default -> {
      }
    }

    // 2. Accumulate the per-prompt score.
    tending.scoreSum += AlchemyTendingManager.scorePrompt(
        outcome, tending.missScale, tending.fumbleScale);

    // 3. Hide the prompt label and push the new tally, if the HUD is shown.
    CultivationHud hud = getCultivationHud(store, ref);
    if (hud != null) {
      hud.hideTendPrompt();
      hud.updateTendTally(tending.sharpCount, tending.steadyCount, tending.fumbleCount);
    }

    // 4. Sound + particle by outcome band.
    TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
    // Counts, score and HUD are already applied, so a missing transform skips only the effects.
    if (transform == null) {
      return;
    }
    Vector3d pos = transform.getPosition();
    switch (outcome) {
      case SHARP -> {
        // Higher-pitched strike for the best band.
        playSound(store, pos, SHARP_STEADY_SOUND_EVENT_ID, 1.0f, 1.15f);
        ParticleUtil.spawnParticleEffect(SHARP_STEADY_PARTICLE_ID,
            pos, 0.0f, 0.0f, 0.0f, 0.60f, 0.0f, store);
      }
      case STEADY -> {
        // Softer, lower-pitched variant for the OK band.
        playSound(store, pos, SHARP_STEADY_SOUND_EVENT_ID, 1.0f, 0.95f);
        ParticleUtil.spawnParticleEffect(SHARP_STEADY_PARTICLE_ID,
            pos, 0.0f, 0.0f, 0.0f, 0.40f, 0.0f, store);
      }
      case FUMBLE -> {
        playSound(store, pos, FUMBLE_SOUND_EVENT_ID, 1.0f, 1.0f);
        ParticleUtil.spawnParticleEffect(FUMBLE_PARTICLE_ID,
            pos, 0.0f, 0.0f, 0.0f, 0.8f, 0.0f, store);
      }
      default -> {
      }
    }
  }

  /** Scale the named gauge's offset by {@code retainFactor}. */
  private static void applyGaugeCorrection(@Nonnull AlchemyRitualComponent.Tending tending,
                                           @Nullable AlchemyTendGauge gauge,
                                           float retainFactor) {
    // A null gauge, or one that is neither HEAT nor VAPOR, leaves both offsets unchanged.
    if (gauge == AlchemyTendGauge.HEAT) {
      tending.heatOffset *= retainFactor;
    } else if (gauge == AlchemyTendGauge.VAPOR) {
      tending.vaporOffset *= retainFactor;
    }
  }

  /** Push the named gauge's offset a fixed step further from zero. */
  private static void applyGaugeDisplacement(@Nonnull AlchemyRitualComponent.Tending tending,
                                             @Nullable AlchemyTendGauge gauge) {
    if (gauge == AlchemyTendGauge.HEAT) {
      // Zero takes the positive step, so a centred gauge is always pushed upward.
      tending.heatOffset += (tending.heatOffset >= 0f ? GAUGE_DISPLACE_STEP
                                                      : -GAUGE_DISPLACE_STEP);
    } else if (gauge == AlchemyTendGauge.VAPOR) {
      tending.vaporOffset += (tending.vaporOffset >= 0f ? GAUGE_DISPLACE_STEP
                                                        : -GAUGE_DISPLACE_STEP);
    }
  }

  /** @return the cultivation HUD, or null if the HUD is disabled or the
   * entity has none. */
  @Nullable
  private static CultivationHud getCultivationHud(@Nonnull Store<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> ref) {
    CultivationSettingsComponent settings = store.getComponent(
        ref, CultivationSettingsComponent.getComponentType());
    // Without a settings component the HUD is still looked up, so the default is shown.
    if (settings != null && !settings.isHudEnabled()) {
      return null;
    }
    Player player = store.getComponent(ref, Player.getComponentType());
    if (player == null) {
      return null;
    }
    CustomUIHud hud = player.getHudManager()
        .getCustomHud("plugin.siren:cultivation_hud");
    // A custom HUD under this id that is not a CultivationHud is treated as absent.
    return (hud instanceof CultivationHud ch) ? ch : null;
  }

  private static void playSound(@Nonnull Store<EntityStore> store,
                                @Nonnull Vector3d position,
                                @Nonnull String soundEventId,
                                float volume,
                                float pitch) {
    int soundIndex = SoundEvent.getAssetMap().getIndex(soundEventId);
    // Integer.MIN_VALUE is taken to mean an unknown id, and the sound is skipped.
    if (soundIndex == Integer.MIN_VALUE) {
      return;
    }
    SoundUtil.playSoundEvent3d(soundIndex, SoundCategory.SFX,
        position.x(), position.y(), position.z(), volume, pitch, store);
  }

  /** True for the slot-swap chain types {@link InteractionType#SwapFrom} and
   * {@link InteractionType#SwapTo}; other interaction types flow through. */
  private static boolean isSlotSwap(@Nullable InteractionType type) {
    // A null type is not a swap.
    return type == InteractionType.SwapFrom || type == InteractionType.SwapTo;
  }

  /** Returns a fresh array containing every element of {@code updates} except
   * {@code remove}, compared by identity. */
  @Nonnull
  private static SyncInteractionChain[] stripChain(@Nonnull SyncInteractionChain[] updates,
                                                   @Nonnull SyncInteractionChain remove) {
    List<SyncInteractionChain> kept = new ArrayList<>(updates.length);
    for (SyncInteractionChain c : updates) {
      // Compared by identity, so an equal but distinct chain is kept.
      if (c != remove) {
        kept.add(c);
      }
    }
    // When remove appears once, the result is one element shorter than updates.
    return kept.toArray(new SyncInteractionChain[0]);
  }
}
