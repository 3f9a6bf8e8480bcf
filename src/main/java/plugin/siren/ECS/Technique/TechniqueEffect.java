package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;

/**
 * What a technique does when it is cast. The manager has already validated the cast, spent its Qi
 * and started its cooldown by the time {@link #execute} runs.
 */
@FunctionalInterface
public interface TechniqueEffect {

    void execute(@Nonnull TechniqueContext ctx);
}
