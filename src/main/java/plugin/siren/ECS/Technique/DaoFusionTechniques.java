package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Text;

/**
 * The Dao Fusion Rite: a cultivator who has manifested at least {@value #REQUIRED_MANIFESTED} Ways
 * fuses their spiritual root with the element they are most attuned to besides it, and looses both
 * at once. It needs no learning; the {@value #GATE_ID} gate is what holds it back.
 */
public final class DaoFusionTechniques {

    /** The gate the rite requires. */
    public static final String GATE_ID = "dao_fusion";

    /** Manifested Personal Daos the rite needs. */
    private static final int REQUIRED_MANIFESTED = 2;

    private static final String FUSION_PARTICLE_ID = "Cultivation_AdvancementBeam";

    private DaoFusionTechniques() {
    }

    /** Registers the {@value #GATE_ID} gate: a chosen root and enough manifested Ways. */
    public static void registerGate() {
        TechniqueGate.register(GATE_ID, "server.cultivation.technique.dao_fusion_rite.playerMsg.gateRefused",
                "server.cultivation.technique.dao_fusion_rite.status.gateRefused",
                (accessor, ref, technique) -> isReady(accessor, ref));
    }

    private static boolean isReady(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
        if (dao == null || dao.getChosenElement() == null) {
            return false;
        }
        DaoComprehensionComponent comprehension = DaoComprehensionManager.getIfPresent(accessor, ref);
        return comprehension != null && comprehension.getManifestedKeys().size() >= REQUIRED_MANIFESTED;
    }

    @Nonnull
    public static TechniqueRule daoFusionRiteRule() {
        // Each manifested Way adds its comprehension fraction × DamagePerWayFraction percent.
        return new TechniqueRule(
                "dao_fusion_rite",
                true,
                false,
                "",
                "",
                "",
                "NASCENT_SOUL",
                80.0f,
                45.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Radius", 7.0f),
                    new TechniqueParam("BaseDamage", 45.0f),
                    new TechniqueParam("DamagePerRealm", 9.0f),
                    new TechniqueParam("DamagePerWayFraction", 40.0f)
                })
                .freelyAvailable().requiresGates(GATE_ID);
    }

    public static void daoFusionRite(@Nonnull TechniqueContext ctx) {
        ComponentAccessor<EntityStore> accessor = ctx.getAccessor();
        Ref<EntityStore> ref = ctx.getRef();
        DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
        DaoComprehensionComponent comprehension = DaoComprehensionManager.getIfPresent(accessor, ref);
        Vector3d pos = ctx.getPosition();
        if (dao == null || dao.getChosenElement() == null || comprehension == null || pos == null) {
            ctx.sendMessage(Text.of("server.cultivation.technique.dao_fusion_rite.playerMsg.gateRefused"));
            return;
        }
        DaoElement root = dao.getChosenElement();
        DaoElement second = strongestOther(dao, root);

        float wayFractions = 0f;
        for (String key : comprehension.getManifestedKeys()) {
            wayFractions += DaoComprehensionManager.getManifestedFraction(accessor, ref, key);
        }
        float damage = ctx.scaled(FlashyTechniques.baseDamage(ctx, 45.0f, 9.0f))
                * (1f + wayFractions * ctx.getParam("DamagePerWayFraction", 40.0f) / 100f);
        float radius = ctx.getParam("Radius", 7.0f);
        // Half the force in each element, so a foe countered by one of them feels it.
        int hits = FlashyTechniques.strike(ctx, pos, radius, damage / 2f,
                FlashyTechniques.resolveCauseIndex(root.getDamageCauseId()), target -> true);
        FlashyTechniques.strike(ctx, pos, radius, damage / 2f,
                FlashyTechniques.resolveCauseIndex((second == null ? root : second).getDamageCauseId()), target -> true);
        ctx.spawnParticle(FUSION_PARTICLE_ID, new Vector3d(pos), 2.0f);
        ctx.sendMessage(Text.of("server.cultivation.technique.dao_fusion_rite.playerMsg." + (hits > 0 ? "hit" : "miss"))
                .param("hits", String.valueOf(hits))
                .param("root", Text.of(root.getTranslationKey()))
                .param("second", Text.of((second == null ? root : second).getTranslationKey())));
    }

    /** The element with the most affinity other than the root, or null when there is none. */
    @Nullable
    private static DaoElement strongestOther(@Nonnull DaoComponent dao, @Nonnull DaoElement root) {
        DaoElement best = null;
        float bestAffinity = 0f;
        for (DaoElement element : DaoElement.values()) {
            float affinity = dao.getAffinity(element);
            if (element != root && affinity > bestAffinity) {
                best = element;
                bestAffinity = affinity;
            }
        }
        return best;
    }
}
