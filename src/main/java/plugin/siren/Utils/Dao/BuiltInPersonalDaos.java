package plugin.siren.Utils.Dao;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.function.DoubleSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.BeastEvents;
import plugin.siren.API.FistEvents;
import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;

/**
 * The seven Personal Daos that ship with the plugin, and the deeds that feed them: kills, sword
 * arts, One Step, beast taming, fist training and first attunement to an element. Their powers
 * are applied by PersonalDaoCombatSystem and by the technique listeners registered here.
 */
public final class BuiltInPersonalDaos {

    public static final String SWORD = "sword";
    public static final String SLAUGHTER = "slaughter";
    public static final String SPACE = "space";
    public static final String BEAST_TAMING = "beastTaming";
    public static final String DEVIL = "devil";
    public static final String BODY_REFINEMENT = "bodyRefinement";
    public static final String ELEMENTAL = "elemental";

    private static final String KEY = "server.cultivation.daoComprehension.way.";
    private static final long MILLIS_PER_HOUR = 3_600_000L;

    private BuiltInPersonalDaos() {
    }

    @Nonnull
    private static DaoComprehensionConfig config() {
        return Cultivation.getDaoComprehensionConfig().get();
    }

    /** Registers the seven Ways and the listeners that feed and empower them. */
    public static void registerAll() {
        register(SWORD, () -> config().getSwordDaoMaxComprehension(), () -> config().getSwordDaoManifestThreshold());
        register(SLAUGHTER, () -> config().getSlaughterDaoMaxComprehension(), () -> config().getSlaughterDaoManifestThreshold());
        register(SPACE, () -> config().getSpaceDaoMaxComprehension(), () -> config().getSpaceDaoManifestThreshold());
        register(BEAST_TAMING, () -> config().getBeastTamingDaoMaxComprehension(), () -> config().getBeastTamingDaoManifestThreshold());
        register(DEVIL, () -> config().getDevilDaoMaxComprehension(), () -> config().getDevilDaoManifestThreshold());
        register(BODY_REFINEMENT, () -> config().getBodyRefinementDaoMaxComprehension(), () -> config().getBodyRefinementDaoManifestThreshold());
        register(ELEMENTAL, () -> config().getElementalDaoMaxComprehension(), () -> config().getElementalDaoManifestThreshold());

        TechniqueEvents.onTechniquePerform(BuiltInPersonalDaos::onTechniquePerformed);
        TechniqueEvents.onPreTechniquePerform(BuiltInPersonalDaos::onTechniqueAboutToPerform);
        BeastEvents.onBeastBind(event -> {
            // Dens and eggs hand a beast over; only a tame in the wild is the Way of Beast Taming.
            if (event.source() == BeastEvents.BindSource.TAME) {
                DaoComprehensionManager.gain(event.ref().getStore(), event.ref(), event.player(),
                        BEAST_TAMING, config().getBeastTamingDaoPerSuccessfulTame());
            }
        });
        FistEvents.onXpGain(event -> DaoComprehensionManager.gain(event.ref().getStore(), event.ref(), event.player(),
                BODY_REFINEMENT, event.amount() * config().getBodyRefinementDaoPerXpGranted()));
    }

    private static void register(@Nonnull String key, @Nonnull DoubleSupplier max,
                                 @Nonnull DoubleSupplier threshold) {
        DaoComprehensionManager.register(new PersonalDao(key, KEY + key + ".name", KEY + key + ".howTo",
                KEY + key + ".effect", max, threshold));
    }

    // ── Deeds ────────────────────────────────────────────────────────────

    /**
     * A kill: Slaughter always (more for a player), the Devil Dao for a player, the Sword Dao when
     * the killer held a sword. A manifested Way of Slaughter also gains a bloodlust stack.
     */
    public static void onKill(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                              @Nonnull Ref<EntityStore> killerRef,
                              @Nullable PlayerRef killerPlayerRef,
                              boolean killedPlayer) {
        DaoComprehensionConfig config = config();
        if (!config.isPersonalDaoEnabled()) {
            return;
        }
        settleDevilHunger(commandBuffer, killerRef, killerPlayerRef);

        float slaughter = config.getSlaughterDaoPerKill()
                * (killedPlayer ? config.getSlaughterDaoPlayerKillMultiplier() : 1f);
        DaoComprehensionManager.gain(commandBuffer, killerRef, killerPlayerRef, SLAUGHTER, slaughter);
        if (killerPlayerRef != null
                && DaoComprehensionManager.isPersonalDaoManifested(commandBuffer, killerRef, SLAUGHTER)) {
            PersonalDaoManager.addSlaughterStack(killerPlayerRef.getUuid(),
                    config.getSlaughterDaoMaxStacks(), config.getSlaughterDaoStackSeconds());
        }

        if (killedPlayer) {
            DaoComprehensionManager.gain(commandBuffer, killerRef, killerPlayerRef, DEVIL, config.getDevilDaoPerPvpKill());
        }

        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(commandBuffer, killerRef);
        if (held != null && isSword(held.stack())) {
            DaoComprehensionManager.gain(commandBuffer, killerRef, killerPlayerRef, SWORD, config.getSwordDaoPerSwordKill());
        }
    }

    /** The first affinity ever gained toward an element feeds the Elemental Dao. */
    public static void onNewElementAttuned(@Nonnull ComponentAccessor<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nullable PlayerRef playerRef) {
        DaoComprehensionManager.gain(store, ref, playerRef, ELEMENTAL, config().getElementalDaoPerNewElement());
    }

    /** Stepping into a secret realm or rift feeds the Way of Space. */
    public static void onSecretRealmEntry(@Nonnull ComponentAccessor<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nullable PlayerRef playerRef) {
        DaoComprehensionManager.gain(store, ref, playerRef, SPACE, config().getSpaceDaoPerSecretRealmEntry());
    }

    private static void onTechniquePerformed(@Nonnull TechniqueEvents.TechniquePerformEvent event) {
        Ref<EntityStore> ref = event.ref();
        if (!ref.isValid()) {
            return;
        }
        DaoComprehensionConfig config = config();
        if (isSwordTechnique(event.technique())) {
            DaoComprehensionManager.gain(ref.getStore(), ref, event.player(), SWORD, config.getSwordDaoPerSwordTechnique());
        }
        if (event.technique() == Technique.ONE_STEP_THOUSAND_LI) {
            DaoComprehensionManager.gain(ref.getStore(), ref, event.player(), SPACE, config.getSpaceDaoPerTeleport());
        }
    }

    /**
     * A manifested Way of the Sword shortens sword arts' cooldowns; a manifested Way of Space makes
     * One Step cheaper and quicker. Both scale with comprehension.
     */
    private static void onTechniqueAboutToPerform(@Nonnull TechniqueEvents.PreTechniquePerformEvent event) {
        Ref<EntityStore> ref = event.ref();
        if (!ref.isValid()) {
            return;
        }
        DaoComprehensionConfig config = config();
        if (isSwordTechnique(event.technique())) {
            float sword = DaoComprehensionManager.getManifestedFraction(ref.getStore(), ref, SWORD);
            event.setCooldownSeconds(event.cooldownSeconds()
                    * (1f - sword * config.getSwordDaoTechniqueCooldownPercentAtMax() / 100f));
        }
        if (event.technique() == Technique.ONE_STEP_THOUSAND_LI) {
            float space = DaoComprehensionManager.getManifestedFraction(ref.getStore(), ref, SPACE);
            event.setQiCost(event.qiCost() * (1f - space * config.getSpaceDaoOneStepQiPercentAtMax() / 100f));
            event.setCooldownSeconds(event.cooldownSeconds()
                    * (1f - space * config.getSpaceDaoOneStepCooldownPercentAtMax() / 100f));
        }
    }

    /**
     * Charges the Devil Dao the hunger owed for the hours since it was last checked. A Devil Dao
     * that starves below its threshold stops being manifested.
     */
    public static void settleDevilHunger(@Nonnull ComponentAccessor<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nullable PlayerRef playerRef) {
        DaoComprehensionComponent component = DaoComprehensionManager.getIfPresent(store, ref);
        PersonalDao devil = DaoComprehensionManager.getPersonalDao(DEVIL);
        if (component == null || devil == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long last = component.getDevilDecayCheckedMillis();
        component.setDevilDecayCheckedMillis(now);
        if (last <= 0L || now <= last || component.getPersonalComprehension(DEVIL) <= 0f) {
            return;
        }
        float hours = (now - last) / (float) MILLIS_PER_HOUR;
        DaoComprehensionManager.drain(store, ref, component, devil, hours * config().getDevilDaoDecayPerHour(), playerRef);
    }

    /** A sword by its item id or categories ("sword" in either, ignoring case). */
    public static boolean isSword(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        if (stack.getItemId().toLowerCase(Locale.ROOT).contains("sword")) {
            return true;
        }
        Item item = stack.getItem();
        String[] categories = item == null ? null : item.getCategories();
        if (categories != null) {
            for (String category : categories) {
                if (category != null && category.toLowerCase(Locale.ROOT).contains("sword")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sword arts: every technique whose id names a sword or a blade. */
    public static boolean isSwordTechnique(@Nonnull Technique technique) {
        String id = technique.getId().toLowerCase(Locale.ROOT);
        return id.contains("sword") || id.contains("blade");
    }
}
