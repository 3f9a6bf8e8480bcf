/*
 * On each interval it appraises every den in the current world that has no brood yet. It looks up
 * the den recipe asset for the scan radius and resolves the den's keeper from the owner UUID,
 * using the keeper's realm ordinal. It then walks the blocks around the den, counting matches for
 * each configured offering. Each count is capped, multiplied by the offering's score and summed,
 * both overall and per element. The result goes to SpiritDenManager.ensureBrood. Dens whose area
 * is not loaded, or whose keeper has no live ref, wait for a later pass.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.builtin.companionblockspawner.config.CompanionBlockSpawnerRecipe;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Beast.SpiritDen;
import plugin.siren.Utils.Beast.SpiritDenManager;
import plugin.siren.Utils.Beast.SpiritDenScan;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.DenOffering;

/**
 * Periodically appraises each Spirit Den without a brood. Counts the configured den offerings
 * (by block id or tag) within the radius of the "Cultivation_SpiritDen" recipe, sums their
 * capped scores overall and per element, and hands the result together with the keeper's
 * realm to {@link SpiritDenManager#ensureBrood}.
 */
public class SpiritDenAppraisalSystem extends DelayedSystem<EntityStore> {

    private static final String RECIPE_ID = "Cultivation_SpiritDen";

    public SpiritDenAppraisalSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        if (!SpiritDenManager.isEnabled()) return;

        var world = store.getExternalData().getWorld();
        if (world == null) return;

        com.hypixel.hytale.builtin.companionblockspawner.config.CompanionBlockSpawnerRecipe recipe =
                com.hypixel.hytale.builtin.companionblockspawner.config.CompanionBlockSpawnerRecipe
                        .getAssetMap().getAsset(RECIPE_ID);
        // Without the recipe the scan radius is unknown, so every den is skipped for this pass.
        if (recipe == null) return;

        // Config is read once per pass, so all dens in the pass use the same offering list.
        BeastConfig beastConfig = Cultivation.getBeastConfig().get();
        DenOffering[] offerings = beastConfig.getDenOfferings();
        int verticalRange = beastConfig.getDenAppraisalVerticalRange();

        for (SpiritDen den : SpiritDenManager.all()) {
            if (!world.getName().equals(den.getWorld())) continue;
            if (den.hasBrood()) continue;

            // Resolve the den's keeper for its realm; a keeper without a live ref
            // sits the appraisal out.
            Ref<EntityStore> keeperRef = resolveKeeperRef(store, den);
            if (keeperRef == null) continue;
            CultivationComponent cultivation =
                    store.getComponent(keeperRef, CultivationComponent.getComponentType());
            // A keeper without a CultivationComponent is appraised as realm 0, the same as the
            // first realm ordinal.
            int keeperRealm = cultivation == null ? 0 : cultivation.getRealm().ordinal();

            // Each slot counts matches for the offering at the same index in the offerings array.
            int[] counts = new int[offerings.length];
            boolean ok = SpiritDenScan.walk(world, den.getX(), den.getY(), den.getZ(),
                    recipe.getRadius(), verticalRange, bt -> {
                        for (int i = 0; i < offerings.length; i++) {
                            DenOffering o = offerings[i];
                            // A block-id offering compares ids ignoring case; otherwise the
                            // offering's value is matched as a tag. The loop does not stop at the
                            // first hit, so one block can count toward several offerings.
                            boolean hit = o.isBlockIdMatch()
                                    ? o.getValue().equalsIgnoreCase(bt.getId())
                                    : SpiritDenScan.matchesTagValue(bt, o.getValue());
                            if (hit) counts[i]++;
                        }
                    });
            // A false result from walk means the den is left untouched until the next pass.
            if (!ok) continue; // area not loaded, try again next pass

            int score = 0;
            Map<String, Integer> elementWeights = new HashMap<>();
            for (int i = 0; i < offerings.length; i++) {
                DenOffering o = offerings[i];
                // For example, 7 matches with a max of 5 and a score of 3 give counted = 5 and
                // weight = 15.
                int counted = Math.min(counts[i], o.getMaxCounted()); // cap so one offering can't dominate
                // A zero count, or a cap of zero or below, adds nothing to either total.
                if (counted <= 0) continue;
                int weight = counted * o.getScore();
                score += weight;
                DaoElement e = o.getElement();
                // Weights are keyed by the element's enum name, and several offerings of the same
                // element add up: FIRE offerings weighing 15 and 4 give FIRE = 19. An offering
                // without an element counts only toward the overall score.
                if (e != null) elementWeights.merge(e.name(), weight, Integer::sum);
            }

            // This is called even when the score is 0 and the map is empty.
            SpiritDenManager.ensureBrood(den, score, elementWeights, keeperRealm);
        }
    }

    /** Live entity ref for the den's keeper, or null when absent/invalid. */
    private static Ref<EntityStore> resolveKeeperRef(@Nonnull Store<EntityStore> store, @Nonnull SpiritDen den) {
        java.util.UUID ownerUuid;
        try {
            // A malformed owner UUID string returns null, which makes delayedTick skip the den.
            ownerUuid = java.util.UUID.fromString(den.getOwnerUuid());
        } catch (IllegalArgumentException e) {
            return null;
        }
        // A null ref and an invalid ref both come back as null, so the caller needs only one
        // check.
        Ref<EntityStore> ref = store.getExternalData().getRefFromUUID(ownerUuid);
        return ref == null || !ref.isValid() ? null : ref;
    }
}
