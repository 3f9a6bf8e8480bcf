/*
 * Answers a player's use of a Spirit Beast Den block with one chat status. It runs a fixed chain
 * of checks and stops at the first that applies: feature enabled, den registered at that block,
 * active brood, recipe asset present, anchor blocks present, appraisal score, and whether the
 * player already has a bound beast. Only when all of them pass does it send the idle message.
 * scanAnchors walks the blocks around the den through SpiritDenScan and tallies matches into an
 * AnchorCheck, whose insertion-ordered map lists missing anchors in recipe order. The simulate
 * override does nothing.
 */
package plugin.siren.Events.Interactions;

import com.hypixel.hytale.builtin.companionblockspawner.config.CompanionBlockSpawnerRecipe;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.SimpleBlockInteraction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.Beast.SpiritDen;
import plugin.siren.Utils.Beast.SpiritDenManager;
import plugin.siren.Utils.Beast.SpiritDenScan;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

public class SpiritDenInspectInteraction extends SimpleBlockInteraction {

  /**
   * Asset id looked up in the CompanionBlockSpawnerRecipe asset map on every inspection; that
   * recipe's radius and required blocks define the anchor check.
   */
  private static final String RECIPE_ID = "Cultivation_SpiritDen";

  public static final BuilderCodec<SpiritDenInspectInteraction> CODEC = BuilderCodec.builder(
          SpiritDenInspectInteraction.class, SpiritDenInspectInteraction::new, SimpleBlockInteraction.CODEC)
      .documentation("Reports a Spirit Beast Den's current status to the interacting player in chat.")
      .build();

  @Override
  protected void interactWithBlock(@Nonnull World world, @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull InteractionType type, @Nonnull InteractionContext context,
      @Nullable ItemStack itemInHand, @Nonnull Vector3i targetBlock, @Nonnull CooldownHandler cooldownHandler) {
    // A missing or invalid entity, or one without a valid PlayerRef, ends the interaction silently
    // because there is nobody to message.
    Ref<EntityStore> ref = context.getEntity();
    if (ref == null || !ref.isValid()) {
      return;
    }

    PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
    if (playerRef == null || !playerRef.isValid()) {
      return;
    }

    if (!SpiritDenManager.isEnabled()) {
      playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.disabled"));
      return;
    }

    // The den is found by world name and the exact target block coordinates, so any other block,
    // even one next to a den, reports notRegistered.
    SpiritDen den = SpiritDenManager.getDenAt(world.getName(), targetBlock.x, targetBlock.y, targetBlock.z);
    if (den == null) {
      playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.notRegistered"));
      return;
    }

    // Brood state comes first, so anchors, score and bound-beast checks only ever run for dens
    // without a brood.
    if (den.hasBrood()) {
      long now = System.currentTimeMillis();
      if (now >= den.getBroodDueMillis()) {
        playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.broodingDue")
            .param("species", speciesName(den)));
      } else {
        // Integer division truncates and Math.max keeps the figure at least 1: 150 s left gives 2,
        // 90 s gives 1, and 30 s gives 0, shown as 1.
        long remainingMinutes = Math.max(1L, (den.getBroodDueMillis() - now) / 60000L);
        playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.broodingNotDue")
            .param("species", speciesName(den))
            .param("minutes", String.valueOf(remainingMinutes)));
      }
      return;
    }

    // A missing recipe and a scan area that could not be walked both produce the same
    // checkUnavailable message.
    CompanionBlockSpawnerRecipe recipe = CompanionBlockSpawnerRecipe.getAssetMap().getAsset(RECIPE_ID);
    if (recipe == null) {
      playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.checkUnavailable"));
      return;
    }

    AnchorCheck anchors = scanAnchors(world, den, recipe);
    if (anchors == null) {
      playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.checkUnavailable"));
      return;
    }
    // The header is sent once, followed by one line for each requirement still below its count, in
    // recipe order.
    if (!anchors.satisfied()) {
      playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.missingAnchorHeader"));
      for (Map.Entry<CompanionBlockSpawnerRecipe.RequiredBlock, Integer> entry : anchors.counts.entrySet()) {
        CompanionBlockSpawnerRecipe.RequiredBlock rb = entry.getKey();
        int have = entry.getValue();
        if (have >= rb.getCount()) {
          continue;
        }
        playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.missingAnchorLine")
            .param("item", requirementName(rb))
            .param("have", String.valueOf(have))
            .param("need", String.valueOf(rb.getCount())));
      }
      return;
    }

    // The minimum score is read from the live beast config on each inspection rather than cached.
    int minScore = Cultivation.getBeastConfig().get().getDenMinOfferingScore();
    if (den.getAppraisalScore() < minScore) {
      playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.tooBare")
          .param("score", String.valueOf(den.getAppraisalScore()))
          .param("required", String.valueOf(minScore)));
      return;
    }

    // Looks at the interacting player's own SpiritBeastComponent, not the den; a bound beast is
    // named in the reply.
    SpiritBeastComponent beast = commandBuffer.getComponent(ref, SpiritBeastComponent.getComponentType());
    if (beast != null && beast.hasBeast()) {
      playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.idleAlreadyBound")
          .param("beast", BeastManager.nameOf(beast)));
      return;
    }

    // Reached only when every earlier check has passed.
    playerRef.sendMessage(Text.of("server.cultivation.beast.den.playerMsg.idle"));
  }

  @Override
  protected void simulateInteractWithBlock(@Nonnull InteractionType type, @Nonnull InteractionContext context,
      @Nullable ItemStack itemInHand, @Nonnull World world, @Nonnull Vector3i targetBlock) {
  }

  @Nonnull
  private static Message speciesName(@Nonnull SpiritDen den) {
    // Falls back to the raw role id as text when the species is not in BeastRegistry.
    BeastSpecies species = BeastRegistry.get(den.getBroodSpeciesRoleId());
    return species == null ? Message.raw(den.getBroodSpeciesRoleId()) : Text.of(species.getTranslationKey());
  }

  @Nonnull
  private static Message requirementName(@Nonnull CompanionBlockSpawnerRecipe.RequiredBlock rb) {
    // Only BLOCK_ID requirements with a value get an item-name translation key; tag requirements
    // show their raw value, and a null value prints as "null".
    if (rb.getMatchBy() == CompanionBlockSpawnerRecipe.RequiredBlock.MatchBy.BLOCK_ID && rb.getValue() != null) {
      return Text.of("server.items." + rb.getValue() + ".name");
    }
    return Message.raw(String.valueOf(rb.getValue()));
  }

  // Counts the recipe's anchor blocks around the den; null when the area could not be scanned.
  @Nullable
  private static AnchorCheck scanAnchors(@Nonnull World world, @Nonnull SpiritDen den,
      @Nonnull CompanionBlockSpawnerRecipe recipe) {
    // Counts are seeded with 0 so requirements with no matching blocks still appear in the report
    // and fail satisfied().
    AnchorCheck check = new AnchorCheck(recipe.getRequiredBlocks());
    // Vertical reach is the radius rounded up, so a radius of 4.5 scans 5 blocks up and down.
    int verticalRange = (int) Math.ceil(recipe.getRadius());
    boolean loaded = SpiritDenScan.walk(world, den.getX(), den.getY(), den.getZ(),
        recipe.getRadius(), verticalRange, blockType -> {
          for (CompanionBlockSpawnerRecipe.RequiredBlock rb : recipe.getRequiredBlocks()) {
            // A requirement with a null value never matches, so it stays at 0 and can only pass if
            // its required count is 0 or less.
            if (rb.getValue() == null) {
              continue;
            }
            // BLOCK_ID compares the block id ignoring case, while any other match kind goes
            // through tag matching; one block can raise several requirements at once.
            boolean match = rb.getMatchBy() == CompanionBlockSpawnerRecipe.RequiredBlock.MatchBy.BLOCK_ID
                ? rb.getValue().equalsIgnoreCase(blockType.getId())
                : SpiritDenScan.matchesTagValue(blockType, rb.getValue());
            if (match) {
              check.counts.merge(rb, 1, Integer::sum);
            }
          }
        });
    // When walk reports the area could not be scanned, partial counts are discarded in favour of
    // null.
    return loaded ? check : null;
  }

  /**
   * Holds a per-requirement tally of matching blocks found during one scan.
   */
  private static final class AnchorCheck {
    final Map<CompanionBlockSpawnerRecipe.RequiredBlock, Integer> counts = new LinkedHashMap<>();

    AnchorCheck(@Nonnull CompanionBlockSpawnerRecipe.RequiredBlock[] requiredBlocks) {
      for (CompanionBlockSpawnerRecipe.RequiredBlock rb : requiredBlocks) {
        counts.put(rb, 0);
      }
    }

    boolean satisfied() {
      for (Map.Entry<CompanionBlockSpawnerRecipe.RequiredBlock, Integer> entry : counts.entrySet()) {
        // Fails on the first short requirement; for example, needing 3 with 2 found returns false,
        // and an empty requirement list returns true.
        if (entry.getValue() < entry.getKey().getCount()) {
          return false;
        }
      }
      return true;
    }
  }
}
