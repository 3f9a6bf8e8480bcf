/*
 * Lets a hit on a player through when the core filters cancelled it for world PvP being off, but
 * only if the path-war window is open and the two sides are Righteous against Devil. handle runs
 * the cheap checks first (config flags, world settings, then the victim's protection state from
 * its own chunk) and only then calls isPathWarSanctioned. That method reads the attacker's Dao and
 * cultivation components through the command buffer and the victim's from the chunk, then resolves
 * both paths with DaoManager. The dependency set puts it after the filters that do the cancelling
 * and before the plugin's own combat systems, so those see the hit as uncancelled.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.Intangible;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.Utils.Config.PathWarConfig;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.PathWar.PathWarManager;

/**
 * Lets path-war damage through while world PvP is disabled.
 *
 * <p>Runs in the filter-damage group after the core player filters. When a
 * player-targeted hit was cancelled, the path-war window is open, and the
 * attacker and victim are on strictly opposed paths (Righteous vs Devil),
 * the cancellation is cleared. Spawn protection, invulnerability,
 * intangibility and death are left untouched.
 */
public class PathWarPvpAllowanceSystem extends DamageEventSystem {
    /**
     * Only entities with a Player component reach handle, so every victim here is a player; the
     * null check on the Player component is a second guard.
     */
    private static final Query<EntityStore> QUERY = Player.getComponentType();
    /**
     * The AFTER entries make sure the core cancellation has already happened before this system
     * looks at it. The BEFORE entries make the plugin's combat systems treat a path-war hit like
     * any uncancelled hit.
     */
    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
        new SystemDependency<>(Order.AFTER, DamageSystems.PlayerDamageFilterSystem.class),
        new SystemDependency<>(Order.AFTER, DamageSystems.FilterUnkillable.class),
        new SystemDependency<>(Order.AFTER, DamageSystems.FilterPlayerWorldConfig.class),
        new SystemDependency<>(Order.BEFORE, CultivationDamageSystem.class),
        new SystemDependency<>(Order.BEFORE, DaoCombatSystem.class),
        new SystemDependency<>(Order.BEFORE, SpiritBeastCombatSystem.class),
        new SystemDependency<>(Order.BEFORE, LifeBoundCombatSystem.class),
        new SystemDependency<>(Order.BEFORE, TechniqueCombatSystem.class),
        new SystemDependency<>(Order.BEFORE, CultivationModifierCombatSystem.class)
    );

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Override
    public @Nonnull Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public @Nonnull Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Override
    protected boolean shouldProcessEvent(@Nonnull Damage event) {
        // Cancelled events must reach handle() as well.
        return true;
    }

    @Override
    public void handle(
        int index,
        @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Damage damage
    ) {
        // shouldProcessEvent lets every event through, so this is the real filter: a hit that was
        // never cancelled needs no override.
        if (!damage.isCancelled()) return;

        // Both flags must be on; path war alone, without the override flag, keeps world PvP rules.
        PathWarConfig pathWarConfig = Cultivation.getPathWarConfig().get();
        if (!pathWarConfig.isPathWarEnabled() || !pathWarConfig.isPathWarOverridesWorldPvp()) return;

        World world = store.getExternalData().getWorld();
        // With world PvP on there is nothing to override; with incoming damage
        // disabled the world's setting is respected.
        if (world.getWorldConfig().isPvpEnabled()) return;
        if (world.getGameplayConfig().getCombatConfig().isPlayerIncomingDamageDisabled()) return;

        Player victim = archetypeChunk.getComponent(index, Player.getComponentType());
        // A spawn-protected victim keeps its cancellation.
        if (victim == null || victim.hasSpawnProtection()) return;

        // Keep effect-granted invulnerability.
        EffectControllerComponent effects = archetypeChunk.getComponent(
            index,
            EffectControllerComponent.getComponentType()
        );
        if (effects != null && effects.isInvulnerable()) return;

        // These are presence tests on the victim's archetype. A dying, invulnerable or intangible
        // victim keeps the hit cancelled.
        Archetype<EntityStore> victimArchetype = archetypeChunk.getArchetype();
        if (victimArchetype.contains(DeathComponent.getComponentType())
            || victimArchetype.contains(Invulnerable.getComponentType())
            || victimArchetype.contains(Intangible.getComponentType())) {
            return;
        }

        // Reached only after every local protection check has passed, so the component lookups on
        // the attacker run for few events.
        if (!isPathWarSanctioned(index, archetypeChunk, commandBuffer, damage)) return;

        // Later systems may still cancel the damage.
        damage.setCancelled(false);
    }

    private static boolean isPathWarSanctioned(
        int index,
        @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Damage damage
    ) {
        // A closed window means no override for any pair of paths.
        if (!PathWarManager.isWindowOpen()) return false;

        // Only entity-caused damage qualifies; any other source stays cancelled.
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) return false;
        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (attackerRef == null || !attackerRef.isValid()) return false;

        // The attacker may live in another chunk, so it is read through the command buffer; the
        // victim comes straight from this chunk at index.
        DaoComponent attackerDao = commandBuffer.getComponent(attackerRef, DaoComponent.getComponentType());
        CultivationComponent attackerCultivation =
            commandBuffer.getComponent(attackerRef, CultivationComponent.getComponentType());
        // An attacker without both components, such as an entity that does not cultivate, cannot
        // have a path, so the hit stays cancelled.
        if (attackerDao == null || attackerCultivation == null) return false;

        DaoComponent victimDao = archetypeChunk.getComponent(index, DaoComponent.getComponentType());
        CultivationComponent victimCultivation =
            archetypeChunk.getComponent(index, CultivationComponent.getComponentType());
        if (victimDao == null || victimCultivation == null) return false;

        // This is the same Righteous-against-Devil rule as isStrictlyOpposed in PathWarKillSystem,
        // but each path here is derived from the Dao and cultivation components.
        CultivationPath attackerPath = DaoManager.getPath(attackerDao, attackerCultivation);
        CultivationPath victimPath = DaoManager.getPath(victimDao, victimCultivation);
        // A pair on the same path or with any other path stays cancelled, for example Devil
        // against Devil.
        return (attackerPath == CultivationPath.RIGHTEOUS && victimPath == CultivationPath.DEVIL)
            || (attackerPath == CultivationPath.DEVIL && victimPath == CultivationPath.RIGHTEOUS);
    }
}
