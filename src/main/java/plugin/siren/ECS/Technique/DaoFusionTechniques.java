package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * The Dao Fusion Rite (PartnerConfig, Dao-Fusion-*): two married cultivators who have each chosen
 * a Dao element blend the two into a matching Iron Body and Qi Infusion for both of them. Either
 * may cast it while the spouse is in the same world within Dao-Fusion-Radius-Blocks. It needs no
 * learning; the {@value #GATE_ID} gate is what holds it back.
 */
public final class DaoFusionTechniques {

    /** The gate the rite requires. */
    public static final String GATE_ID = "dao_fusion";

    private static final String FUSION_PARTICLE_ID = "Cultivation_AdvancementBeam";

    private DaoFusionTechniques() {
    }

    /** Registers the {@value #GATE_ID} gate: the rite on and a spouse to fuse with. */
    public static void registerGate() {
        TechniqueGate.register(GATE_ID, "server.cultivation.technique.dao_fusion_rite.playerMsg.gateRefused",
                "server.cultivation.technique.dao_fusion_rite.status.gateRefused",
                (accessor, ref, technique) -> spouse(accessor, ref) != null);
    }

    /**
     * The spouse to fuse with, or null: Dao-Fusion-Enabled on, both with a chosen Dao element, the
     * spouse online in the same world within Dao-Fusion-Radius-Blocks.
     */
    @Nullable
    private static PlayerRef spouse(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        PartnerConfig config = Cultivation.getPartnerConfig().get();
        if (!config.isDaoFusionEnabled() || chosenElement(accessor, ref) == null) {
            return null;
        }
        PlayerRef spouse = PactTechniques.spouseWithin(accessor, ref, config.getDaoFusionRadiusBlocks());
        return spouse == null || chosenElement(accessor, spouse.getReference()) == null ? null : spouse;
    }

    @Nullable
    private static DaoElement chosenElement(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
        return dao == null ? null : dao.getChosenElement();
    }

    @Nonnull
    public static TechniqueRule daoFusionRiteRule() {
        // Both buffs are worked out as iron_body and qi_infusion work out theirs.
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
                    new TechniqueParam("DurationSeconds", 20.0f),
                    new TechniqueParam("ReductionPercent", 40.0f),
                    new TechniqueParam("ReductionPercentPerRealm", 2.0f),
                    new TechniqueParam("DamageBonusPercent", 30.0f),
                    new TechniqueParam("DamageBonusPercentPerRealm", 3.0f)
                })
                .freelyAvailable().requiresGates(GATE_ID);
    }

    public static void daoFusionRite(@Nonnull TechniqueContext ctx) {
        ComponentAccessor<EntityStore> accessor = ctx.getAccessor();
        Ref<EntityStore> ref = ctx.getRef();
        PlayerRef spouse = spouse(accessor, ref);
        if (spouse == null) {
            ctx.sendMessage(Text.of("server.cultivation.technique.dao_fusion_rite.playerMsg.gateRefused"));
            return;
        }
        Ref<EntityStore> spouseRef = spouse.getReference();
        float duration = ctx.getParam("DurationSeconds", 20.0f);
        float reduction = Math.min(90.0f, ctx.scaled(ctx.getParam("ReductionPercent", 40.0f)
                + ctx.getParam("ReductionPercentPerRealm", 2.0f) * ctx.getRealmIndex()));
        float bonus = ctx.scaled(ctx.getParam("DamageBonusPercent", 30.0f)
                + ctx.getParam("DamageBonusPercentPerRealm", 3.0f) * ctx.getRealmIndex());
        for (Ref<EntityStore> each : List.of(ref, spouseRef)) {
            TechniqueBuffManager.activateIronBody(accessor, each, duration, reduction);
            TechniqueBuffManager.activateQiInfusion(accessor, each, duration, bonus);
            Vector3d pos = FlashyTechniques.positionOf(accessor, each);
            if (pos != null) {
                ctx.spawnParticle(FUSION_PARTICLE_ID, pos, 2.0f);
            }
        }
        Message own = Text.of(chosenElement(accessor, ref).getTranslationKey());
        Message theirs = Text.of(chosenElement(accessor, spouseRef).getTranslationKey());
        ctx.sendMessage(Text.of("server.cultivation.technique.dao_fusion_rite.playerMsg.fused")
                .param("own", own).param("spouse", theirs).param("partner", spouse.getUsername())
                .param("reduction", String.valueOf(Math.round(reduction)))
                .param("bonus", String.valueOf(Math.round(bonus)))
                .param("duration", String.valueOf(Math.round(duration))));
        spouse.sendMessage(Text.of("server.cultivation.technique.dao_fusion_rite.playerMsg.partner")
                .param("own", theirs).param("spouse", own).param("player", ctx.getPlayerRef().getUsername())
                .param("reduction", String.valueOf(Math.round(reduction)))
                .param("bonus", String.valueOf(Math.round(bonus)))
                .param("duration", String.valueOf(Math.round(duration))));
    }
}
