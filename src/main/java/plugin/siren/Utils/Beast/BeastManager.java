/*
 * Holds the core spirit-beast rules: binding a species to a player's SpiritBeastComponent,
 * spawning and removing the beast NPC, levelling it with XP through stages and realms, and
 * deriving the bonuses a summoned beast grants its owner. Every tuning value comes from
 * BeastConfig, fetched fresh on each call. BeastEvents pre-events can cancel binding, summoning,
 * XP gain and each single advance, and matching post-events announce what happened. Methods that
 * create or remove entities branch on whether they were given a Store, which acts at once, or a
 * CommandBuffer, which defers the work.
 */
package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import it.unimi.dsi.fastutil.Pair;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.BeastEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.CultivationAchievements;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

public final class BeastManager {

    /**
     * 3.1536E08 seconds is 3650 days of 86400 seconds, about ten years.
     */
    private static final double OWNER_ATTITUDE_OVERRIDE_DURATION_SECONDS = 3.1536E08;

    private BeastManager() {}

    public static boolean isEnabled() {
        return Cultivation.getBeastConfig().get().isBeastsEnabled();
    }

    /**
     * The component is attached on first access, so callers always get a usable instance.
     */
    @Nonnull
    public static SpiritBeastComponent getOrCreate(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
        SpiritBeastComponent beast = store.getComponent(ref, SpiritBeastComponent.getComponentType());
        if (beast == null) {
            beast = new SpiritBeastComponent();
            store.putComponent(ref, SpiritBeastComponent.getComponentType(), beast);
        }
        return beast;
    }

    @Nullable
    public static BeastSpecies getSpecies(@Nullable SpiritBeastComponent beast) {
        // Returns null when the player has no component or no bound species.
        return beast != null && beast.hasBeast() ? BeastRegistry.get(beast.getSpeciesRoleId()) : null;
    }

    /**
     * For example, with a base of 0.2, a bonus of 0.05 per realm and realm ordinal 3, the chance
     * is 0.35. A matching Dao element adds, say, 0.1 for 0.45. The result is then clamped to the
     * range from 0 to the configured maximum. A null chosen Dao never matches.
     */
    public static float getTameChance(BeastSpecies species, int realmOrdinal, @Nullable DaoElement chosenDao) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        float chance = species.getTameChance();
        chance += cfg.getTameChanceBonusPerRealm() * realmOrdinal;
        if (chosenDao != null && chosenDao == species.getElement()) chance += cfg.getTameChanceElementMatchBonus();
        return Math.max(0.0F, Math.min(cfg.getTameChanceMax(), chance));
    }

    /**
     * For example, 30 of 120 health is 25%, which passes when the configured limit is 25 or more.
     * A max health of zero or less returns false before dividing.
     */
    public static boolean isWeakEnough(float currentHealth, float maxHealth) {
        if (maxHealth <= 0.0F) return false;
        return (currentHealth / maxHealth) * 100.0F <= Cultivation.getBeastConfig().get().getTameMaxHealthPercent();
    }

    @Nullable
    public static DaoElement getChosenDao(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
        // While the Dao system is disabled this returns null, so no element match or resonance
        // bonus can apply.
        if (!DaoManager.isEnabled()) return null;
        DaoComponent dao = DaoManager.getOrCreate(store, ref);
        return dao.getChosenElement();
    }

    public static boolean bind(
            ComponentAccessor<EntityStore> store,
            Ref<EntityStore> playerRef,
            BeastSpecies species,
            BeastEvents.BindSource source
    ) {
        PlayerRef ref = store.getComponent(playerRef, PlayerRef.getComponentType());
        // Players away on an expedition cannot bind. The check is skipped when the PlayerRef is
        // missing or invalid.
        if (ref != null && ref.isValid() && ExpeditionManager.isAway(ref.getUuid())) return false;
        if (!BeastEvents.firePreBeastBind(new BeastEvents.PreBeastBindEvent(playerRef, ref, species, source))) return false;
        SpiritBeastComponent beast = getOrCreate(store, playerRef);
        // Any beast already summoned is despawned before the new species is bound, so no old NPC
        // is left behind. This only happens once the pre-event has allowed the bind.
        dismiss(store, beast);
        beast.bind(species.getRoleId());
        BeastEvents.fireBeastBind(new BeastEvents.BeastBindEvent(playerRef, ref, species, source));
        CultivationAchievements.onBeastBound(store, playerRef, ref);
        return true;
    }

    public static void summon(
            ComponentAccessor<EntityStore> store,
            Ref<EntityStore> playerRef,
            BeastSpecies species,
            Consumer<Ref<EntityStore>> onSummoned
    ) {
        PlayerRef ref = store.getComponent(playerRef, PlayerRef.getComponentType());
        // Every path hands the callback exactly one result, null on failure. With a CommandBuffer
        // that happens only when the buffer runs, so callers must not expect the ref when this
        // method returns.
        if (!BeastEvents.firePreBeastSummon(new BeastEvents.PreBeastSummonEvent(playerRef, ref, species))) {
            onSummoned.accept(null);
            return;
        }

        if (store instanceof Store<EntityStore> realStore) {
            onSummoned.accept(summonOnStore(realStore, playerRef, species));
            return;
        }

        if (store instanceof CommandBuffer<EntityStore> cmdBuf) {
            cmdBuf.run(s -> onSummoned.accept(summonOnStore(s, playerRef, species)));
            return;
        }

        onSummoned.accept(null);
    }

    @Nullable
    private static Ref<EntityStore> summonOnStore(
            Store<EntityStore> store,
            Ref<EntityStore> playerRef,
            BeastSpecies species
    ) {
        // Without a transform there is nowhere to spawn, so this yields null.
        TransformComponent transform = store.getComponent(playerRef, TransformComponent.getComponentType());
        if (transform == null) return null;

        Rotation3f rotation = new Rotation3f(transform.getRotation());
        // The beast appears at the owner's position and facing.
        Vector3d spawnPosition = new Vector3d(transform.getPosition());

        Pair<Ref<EntityStore>, INonPlayerCharacter> result = NPCPlugin.get().spawnNPC(
                store,
                species.getSummonRoleId(),
                null,
                spawnPosition,
                rotation
        );
        if (result == null) return null;

        Ref<EntityStore> beastRef = result.first();
        if (beastRef != null && beastRef.isValid()) {
            store.ensureComponent(beastRef, EntityStore.REGISTRY.getNonSerializedComponentType());
            BeastOwnerComponent owner = new BeastOwnerComponent();
            // The owner link is stored on the beast, so code that holds only the beast can find
            // its player.
            owner.setOwnerRef(playerRef);
            store.putComponent(beastRef, BeastOwnerComponent.getComponentType(), owner);
            return beastRef;
        }
        return null;
    }

    public static void exemptOwnerFromHostility(
            ComponentAccessor<EntityStore> store,
            Ref<EntityStore> beastRef,
            Ref<EntityStore> ownerRef
    ) {
        // This does nothing for entities that are not NPCs or have no role.
        NPCEntity npc = store.getComponent(beastRef, NPCEntity.getComponentType());
        Role role = npc == null ? null : npc.getRole();
        if (role == null) return;
        // Failures here are swallowed, and the beast keeps its normal attitude toward the owner.
        try {
            WorldSupport.get(beastRef, store).overrideAttitude(ownerRef, Attitude.IGNORE, OWNER_ATTITUDE_OVERRIDE_DURATION_SECONDS);
        } catch (Exception ignored) {}
    }

    public static void dismiss(ComponentAccessor<EntityStore> store, @Nullable SpiritBeastComponent beast) {
        if (beast == null) return;
        // The ref is cleared before the despawn, so the component never keeps pointing at a
        // removed entity.
        Ref<EntityStore> beastRef = beast.getBeastRef();
        beast.setBeastRef(null);
        despawn(store, beastRef);
    }

    public static void despawn(ComponentAccessor<EntityStore> store, @Nullable Ref<EntityStore> beastRef) {
        // A null or already invalid ref is ignored.
        if (beastRef == null || !beastRef.isValid()) return;
        if (store instanceof Store<EntityStore> realStore) {
            realStore.removeEntity(beastRef, RemoveReason.REMOVE);
            return;
        }
        // With a CommandBuffer the removal is deferred. Any other accessor type removes nothing.
        if (store instanceof CommandBuffer<EntityStore> cmdBuf) {
            cmdBuf.removeEntity(beastRef, RemoveReason.REMOVE);
        }
    }

    public static float getXpRequiredForNext(SpiritBeastComponent beast) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        // For example, a base of 100 with a growth rate of 1.5 at global level 2 needs 100 × 2.25
        // = 225 XP.
        return (float) (cfg.getBeastBaseXpRequirement() * Math.pow(cfg.getBeastXpGrowthRate(), beast.getGlobalLevel()));
    }

    public static boolean isAtOwnerCap(SpiritBeastComponent beast, @Nullable CultivationComponent owner) {
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        // Returns false when the owner cap is disabled or the owner has no cultivation component.
        if (!cfg.isBeastRealmCappedByOwner() || owner == null) return false;
        // A beast may reach the peak stage of its owner's realm but not go past it. In the owner's
        // realm, any stage below PEAK is still uncapped.
        return beast.getRealm().ordinal() > owner.getRealm().ordinal()
                || (beast.getRealm().ordinal() == owner.getRealm().ordinal()
                && beast.getStage() == CultivationStage.PEAK);
    }

    public static int addXp(
            ComponentAccessor<EntityStore> store,
            Ref<EntityStore> playerRef,
            SpiritBeastComponent beast,
            float amount,
            @Nullable PlayerRef owner
    ) {
        // Nothing is fired or changed when there is no beast or the amount is not positive.
        if (!beast.hasBeast() || amount <= 0.0F) return 0;
        CultivationComponent comp = store.getComponent(playerRef, CultivationComponent.getComponentType());
        BeastSpecies species = getSpecies(beast);

        if (isAtOwnerCap(beast, comp)) return 0;
        if (isAtFamiliarRealmCap(beast, species)) return 0;

        BeastEvents.PreBeastXpGainEvent preEvent = new BeastEvents.PreBeastXpGainEvent(playerRef, owner, beast, amount);
        if (!BeastEvents.firePreBeastXpGain(preEvent)) return 0;
        // Listeners may change the amount. A result of zero or less aborts, and no gain event is
        // fired.
        amount = preEvent.amount();
        if (amount <= 0.0F) return 0;

        // XP is added before levelling, so any surplus stays banked even when no level follows.
        beast.addXp(amount);
        int levels = 0;

        // Each pass re-checks both caps and fires a pre-advance event. Any of these can stop
        // levelling while keeping the XP already earned.
        while (beast.getXp() >= getXpRequiredForNext(beast)
                && !isAtOwnerCap(beast, comp)
                && !isAtFamiliarRealmCap(beast, species)
                && BeastEvents.firePreBeastAdvance(new BeastEvents.PreBeastAdvanceEvent(playerRef, owner, beast.getRealm(), beast.getStage()))) {
            // The cost is read before advance so that the amount deducted is the requirement of
            // the level being left.
            float cost = getXpRequiredForNext(beast);
            // At the peak of the last realm no advance is possible, and the XP is kept without
            // deduction.
            if (!advance(beast)) break;
            beast.setXp(beast.getXp() - cost);
            ++levels;
            BeastEvents.fireBeastAdvance(new BeastEvents.BeastAdvanceEvent(playerRef, owner, beast.getRealm(), beast.getStage()));
        }

        BeastEvents.fireBeastXpGain(new BeastEvents.BeastXpGainEvent(playerRef, owner, amount, levels));
        // The message is sent only when at least one level was gained and the owner is still
        // connected.
        if (levels > 0 && owner != null && owner.isValid()) {
            owner.sendMessage(Text.of("server.cultivation.beast.playerMsg.advanced")
                    .param("beast", nameOf(beast))
                    .param("realm", Text.of(beast.getRealm().getTranslationKey()))
                    .param("stage", Text.of(beast.getStage().getTranslationKey())));
        }
        return levels;
    }

    /**
     * Advances one stage at a time until PEAK, then moves to the next realm at EARLY. Returns
     * false only at the peak of the final realm.
     */
    private static boolean advance(SpiritBeastComponent beast) {
        if (beast.getStage() != CultivationStage.PEAK) {
            beast.setStage(CultivationStage.get(beast.getStage().ordinal() + 1));
            return true;
        }
        if (beast.getRealm().ordinal() + 1 >= CultivationRealm.values().length) return false;
        beast.setRealm(CultivationRealm.get(beast.getRealm().ordinal() + 1));
        beast.setStage(CultivationStage.EARLY);
        return true;
    }

    public static float getBonusMultiplier(
            ComponentAccessor<EntityStore> store,
            Ref<EntityStore> playerRef,
            BeastSpecies species
    ) {
        // For example, a power of 1.2 with a resonance multiplier of 1.5 gives 1.8, and that is
        // then scaled by the player's modifiers.
        float multiplier = species.getPower();
        DaoElement chosen = getChosenDao(store, playerRef);
        if (chosen != null && chosen == species.getElement()) {
            multiplier *= Cultivation.getBeastConfig().get().getElementResonanceMultiplier();
        }
        multiplier *= CultivationModifiers.beastBonus(store, playerRef, species);
        return multiplier;
    }

    public static float getGuardianDamagePercent(ComponentAccessor<EntityStore> store, Ref<EntityStore> playerRef) {
        SpiritBeastComponent beast = store.getComponent(playerRef, SpiritBeastComponent.getComponentType());
        BeastSpecies species = getSpecies(beast);
        // Returns 0 when beasts are disabled, no species is bound, the beast is not summoned, or
        // it is not a guardian.
        if (!isEnabled() || beast == null || species == null || !beast.isSummoned()
                || species.getKind() != BeastKind.GUARDIAN) return 0.0F;
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        // For example, a base of 5 plus 0.5 per level at level 4 gives 7, and 7 × 1.8 = 12.6. No
        // cap is applied.
        float result = cfg.getGuardianDamagePercentBase() + cfg.getGuardianDamagePercentPerLevel() * beast.getGlobalLevel();
        return result * getBonusMultiplier(store, playerRef, species);
    }

    public static float getWardenReductionPercent(ComponentAccessor<EntityStore> store, Ref<EntityStore> playerRef) {
        SpiritBeastComponent beast = store.getComponent(playerRef, SpiritBeastComponent.getComponentType());
        BeastSpecies species = getSpecies(beast);
        if (!isEnabled() || beast == null || species == null || !beast.isSummoned()
                || species.getKind() != BeastKind.WARDEN) return 0.0F;
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        float result = cfg.getWardenReductionPercentBase() + cfg.getWardenReductionPercentPerLevel() * beast.getGlobalLevel();
        result *= getBonusMultiplier(store, playerRef, species);
        // Capped at the configured maximum, with no lower clamp.
        return Math.min(cfg.getWardenReductionPercentMax(), result);
    }

    public static float getGathererQiMultiplier(ComponentAccessor<EntityStore> store, Ref<EntityStore> playerRef) {
        SpiritBeastComponent beast = store.getComponent(playerRef, SpiritBeastComponent.getComponentType());
        BeastSpecies species = getSpecies(beast);
        if (!isEnabled() || beast == null || species == null || !beast.isSummoned()
                || species.getKind() != BeastKind.GATHERER) return 1.0F;
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        // Only the part above 1 is scaled. For example, a base of 1.2 plus 0.05 per level at level
        // 4 gives a bonus of 0.4. Times 1.5 that is 0.6, so the method returns 1.6.
        float bonus = cfg.getGathererQiMultiplierBase() - 1.0F
                + cfg.getGathererQiMultiplierPerLevel() * beast.getGlobalLevel();
        return 1.0F + bonus * getBonusMultiplier(store, playerRef, species);
    }

    public static float getFamiliarAuraPercent(ComponentAccessor<EntityStore> store, Ref<EntityStore> playerRef) {
        SpiritBeastComponent beast = store.getComponent(playerRef, SpiritBeastComponent.getComponentType());
        BeastSpecies species = getSpecies(beast);
        if (!isEnabled() || beast == null || species == null || !beast.isSummoned()
                || species.getKind() != BeastKind.FAMILIAR) return 0.0F;
        BeastConfig cfg = Cultivation.getBeastConfig().get();
        // Familiars also need their own config switch, on top of the general beast switch.
        if (!cfg.isFamiliarsEnabled()) return 0.0F;
        float result = cfg.getFamiliarAuraQiPercentBase() + cfg.getFamiliarAuraQiPercentPerLevel() * beast.getGlobalLevel();
        result *= getBonusMultiplier(store, playerRef, species);
        // Clamped to the range from 0 to the configured maximum.
        return Math.min(cfg.getFamiliarAuraQiPercentMax(), Math.max(0.0F, result));
    }

    public static boolean isAtFamiliarRealmCap(SpiritBeastComponent beast, @Nullable BeastSpecies species) {
        // Only familiars are capped here. The cap is compared against the realm ordinal, with the
        // same peak rule as the owner cap.
        if (species == null || species.getKind() != BeastKind.FAMILIAR) return false;
        int capRealm = Cultivation.getBeastConfig().get().getFamiliarMaxRealm();
        return beast.getRealm().ordinal() > capRealm
                || (beast.getRealm().ordinal() == capRealm && beast.getStage() == CultivationStage.PEAK);
    }

    @Nullable
    public static String getEvolveBlockReasonForFamiliar(@Nullable BeastSpecies species) {
        // Returns the translation key of a refusal message for familiars, and null when this check
        // does not block.
        return species != null && species.getKind() == BeastKind.FAMILIAR
                ? "server.cultivation.beast.evolve.playerMsg.familiarIneligible" : null;
    }

    @Nullable
    public static String getMountBlockReasonForFamiliar(@Nullable BeastSpecies species) {
        return species != null && species.getKind() == BeastKind.FAMILIAR
                ? "server.cultivation.beast.mount.playerMsg.familiarIneligible" : null;
    }

    @Nullable
    public static String getBreedBlockReasonForFamiliar(@Nullable BeastSpecies species) {
        return species != null && species.getKind() == BeastKind.FAMILIAR
                ? "server.cultivation.beast.breed.playerMsg.familiarIneligible" : null;
    }

    @Nullable
    public static String getExpeditionBlockReasonForFamiliar(@Nullable BeastSpecies species) {
        return species != null && species.getKind() == BeastKind.FAMILIAR
                ? "server.cultivation.beast.expedition.playerMsg.familiarIneligible" : null;
    }

    @Nonnull
    public static Message nameOf(SpiritBeastComponent beast) {
        BeastSpecies species = getSpecies(beast);
        // When the species is unknown, the raw role id is shown as the name instead of a
        // translation.
        return species == null ? Message.raw(beast.getSpeciesRoleId()) : Text.of(species.getTranslationKey());
    }
}
