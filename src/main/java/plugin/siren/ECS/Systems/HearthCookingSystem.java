/*
 * Moves each active hearth cooking session forward on a fixed interval and turns a finished
 * session into a graded dish. tick adds the elapsed dt to the session's progress and, once
 * progress reaches the target duration, calls completeCook. If the owning player is no longer
 * valid, the session is cleared instead. completeCook clears the session first, then looks up the
 * recipe, grades the quality score and awards the dish. It tells the player whether the dish was
 * received or there was no room.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.HearthCookingComponent;
import plugin.siren.Utils.Cooking.DishGrade;
import plugin.siren.Utils.Cooking.NourishmentManager;
import plugin.siren.Utils.Text;

/**
 * Advances active {@link HearthCookingComponent} sessions, awarding the
 * dish ({@link NourishmentManager#awardDish}) once the target duration elapses
 * with the player still present:
 *
 * <ul>
 *   <li>no-op when no session is active,</li>
 *   <li>drops the pending state when the owner disconnects mid-cook, and</li>
 *   <li>accumulates the tick's dt into the session's progress.</li>
 * </ul>
 */
public class HearthCookingSystem extends DelayedEntitySystem<EntityStore> {
    /**
     * Both the query and the per-entity read use this type, so only entities carrying a cooking
     * component are visited.
     */
    private final ComponentType<EntityStore, HearthCookingComponent> hearthCookingComponentType;

    /**
     * The interval sets how often progress is checked, so a session can finish up to one interval
     * after its exact target time.
     */
    public HearthCookingSystem(float intervalSec,
                               ComponentType<EntityStore, HearthCookingComponent> hearthCookingComponentType) {
        super(intervalSec);
        this.hearthCookingComponentType = hearthCookingComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(hearthCookingComponentType);
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        HearthCookingComponent cooking = archetypeChunk.getComponent(index, hearthCookingComponentType);
        if (cooking == null || !cooking.isActive()) {
            return;
        }

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            // Player gone mid-cook - drop the pending session rather than award later.
            cooking.clear();
            return;
        }

        // Progress grows by dt on each tick. Example: with a 1 second interval and a 10 second
        // target, the tenth tick brings progress to 10 and the comparison passes.
        cooking.addProgress(dt);
        if (cooking.getProgressSeconds() < cooking.getTargetDurationSeconds()) {
            return;
        }

        completeCook(commandBuffer, ref, cooking, playerRef);
    }

    /**
     * Ends a session whose progress has reached its target and hands the dish to the player.
     */
    private static void completeCook(CommandBuffer<EntityStore> commandBuffer,
                                     Ref<EntityStore> ref,
                                     HearthCookingComponent cooking,
                                     PlayerRef playerRef) {
        // The recipe key and quality are read into locals first, so they are still at hand after
        // the clear below.
        String recipeKey = cooking.getRecipeKey();
        float quality = cooking.getQualityScore();

        // Clear the session before awarding the dish.
        cooking.clear();

        NourishmentManager.Recipe recipe = NourishmentManager.recipeForKey(recipeKey);
        // Because the session has already been cleared, an unknown recipe key only logs a warning;
        // the cook is lost and nothing is awarded.
        if (recipe == null) {
            Cultivation.LOGGER.atWarning().log(
                "HearthCookingSystem completed a cook with unknown recipe key '%s'.", recipeKey);
            return;
        }

        // The dish's grade comes only from the quality score stored in the session.
        DishGrade grade = NourishmentManager.gradeForQuality(quality);
        boolean awarded = NourishmentManager.awardDish(commandBuffer, ref, recipe.dishItemId(), grade);

        // A false result from awardDish produces the no-room message; the session is already
        // cleared, so the cook is not retried.
        if (awarded) {
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.cooked")
                .param("grade", Text.of(grade.getTranslationKey())));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.spiritCooking.playerMsg.cookedNoRoom"));
        }
    }
}
