/*
 * Decides whether a player has reached the Grand Dao capstone by counting five separate checks:
 * max alchemy mastery, max talisman mastery, enough max-tier forges, any manifested personal dao
 * at full comprehension, and enough sect library patronage. Each check reads its thresholds from
 * the config holders when it is called, so admin edits apply at the next evaluation.
 * registerBuiltins adds a comprehension listener and an admin config section. When comprehension
 * first crosses a dao's maximum, the listener runs maybeGrantAndAnnounce through the player's
 * world. If the player qualifies, that method grants the technique, then may show a title and
 * broadcast to every valid online player.
 */
package plugin.siren.Utils.GrandDao;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.DaoComprehensionEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AlchemyMasteryComponent;
import plugin.siren.ECS.Components.CultivationAchievementsComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Components.TalismanMasteryComponent;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.GrandDaoConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.CultivationAchievements;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

public final class GrandDaoManager {
   /**
    * Same text as the literal passed to markTitleUnlocked in maybeGrantAndAnnounce, so the two
    * must change together.
    */
   public static final String TITLE_ID = "cultivation:capstone:grand_dao";

   private GrandDaoManager() {
   }

   /**
    * Both hooks are added through the plugin API, so events raised before this call are not seen
    * by the comprehension listener.
    */
   public static void registerBuiltins() {
      registerPersonalDaoComprehensionListener();
      registerAdminConfigSection();
   }

   /**
    * A missing component counts as not mastered rather than as an error.
    */
   public static boolean hasAlchemyMastery(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
      AlchemyMasteryComponent mastery = store.getComponent(ref, AlchemyMasteryComponent.getComponentType());
      return mastery != null && mastery.isMaxLevel();
   }

   public static boolean hasTalismanMastery(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
      TalismanMasteryComponent mastery = store.getComponent(ref, TalismanMasteryComponent.getComponentType());
      return mastery != null && mastery.isMaxLevel();
   }

   /**
    * The threshold is read from config on every call. With a threshold of 3, a player with 3
    * max-tier forges passes and one with 2 does not. A threshold of 0 passes anyone who has an
    * achievements component.
    */
   public static boolean hasForgingMastery(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
      CultivationAchievementsComponent achievements = CultivationAchievements.getIfPresent(store, ref);
      if (achievements == null) {
         return false;
      } else {
         return achievements.getTimesForgedAtMaxTier() >= Cultivation.getGrandDaoConfig().get().getGrandDaoForgingMaxTierThreshold();
      }
   }

   /**
    * Returns true as soon as any one manifested key reaches its dao's maximum. Keys whose
    * PersonalDao lookup returns null are skipped and never count.
    */
   public static boolean hasPersonalDaoMastery(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
      DaoComprehensionComponent comprehension = DaoComprehensionManager.getIfPresent(store, ref);
      if (comprehension == null) {
         return false;
      } else {
         for (String key : comprehension.getManifestedKeys()) {
            PersonalDao dao = DaoComprehensionManager.getPersonalDao(key);
            if (dao != null && comprehension.getPersonalComprehension(key) >= dao.getMaxComprehension()) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Works from the PlayerRef alone because sect membership and patron totals are looked up by
    * UUID. An invalid ref, or a player in no sect, gives false.
    */
   public static boolean hasSectContribution(@Nonnull PlayerRef playerRef) {
      if (!playerRef.isValid()) {
         return false;
      } else {
         Sect sect = SectManager.getSectOf(playerRef.getUuid());
         if (sect == null) {
            return false;
         } else {
            SectConfig config = Cultivation.getSectConfig().get();
            return sect.getLibraryPatronTotal(playerRef.getUuid()) >= config.getSectLibraryPatronTitleThreshold();
         }
      }
   }

   /**
    * Each satisfied check adds exactly one, so the result lies in 0 to 5. For example, alchemy
    * plus forging mastery alone gives 2.
    */
   public static int currentBreadthStacks(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
      int stacks = 0;
      if (hasAlchemyMastery(store, ref)) {
         stacks++;
      }

      if (hasTalismanMastery(store, ref)) {
         stacks++;
      }

      if (hasForgingMastery(store, ref)) {
         stacks++;
      }

      if (hasPersonalDaoMastery(store, ref)) {
         stacks++;
      }

      if (hasSectContribution(playerRef)) {
         stacks++;
      }

      return stacks;
   }

   // Grand Dao requires all five breadth stacks at once.
   public static boolean isGrandDao(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
      // When the feature is disabled in config, this returns false before any component is read.
      // Because at most five stacks exist, the comparison is met only when all five checks pass.
      return !Cultivation.getGrandDaoConfig().get().isGrandDaoEnabled() ? false : currentBreadthStacks(store, ref, playerRef) >= 5;
   }

   /**
    * The ref is checked first because every lookup below goes through it. grantSanctioned runs on
    * each qualifying call. The title and the broadcast also need an achievements component and
    * need markTitleUnlocked to return true.
    */
   public static void maybeGrantAndAnnounce(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef) {
      if (ref.isValid()) {
         if (isGrandDao(store, ref, playerRef)) {
            TechniqueUnlockManager.grantSanctioned(
               store, ref, playerRef, Technique.GRAND_DAO_CONVERGENCE, "server.cultivation.grandDao.playerMsg.granted"
            );
            CultivationAchievementsComponent achievements = CultivationAchievements.getIfPresent(store, ref);
            // If the achievements component is missing, the technique has already been granted but
            // no title or broadcast follows.
            if (achievements != null && achievements.markTitleUnlocked("cultivation:capstone:grand_dao")) {
               // This validity check guards only the on-screen title. The broadcast below runs
               // whether or not it passes.
               if (playerRef.isValid()) {
                  EventTitleUtil.showEventTitleToPlayer(
                     playerRef,
                     Text.of("server.cultivation.grandDao.title.granted"),
                     Text.of("server.cultivation.grandDao.title.grantedSub"),
                     true
                  );
               }

               announce(Text.of("server.cultivation.grandDao.broadcast.granted").param("player", Message.raw(playerRef.getUsername())));
            }
         }
      }
   }

   /**
    * Bridge for callers that hold only a UUID. It resolves the online player, the entity ref and
    * its store, and does nothing if any of them is missing or invalid.
    */
   public static void maybeGrantAndAnnounceForUuid(@Nonnull UUID uuid) {
      PlayerRef playerRef = Universe.get().getPlayer(uuid);
      if (playerRef != null && playerRef.isValid()) {
         Ref<EntityStore> ref = playerRef.getReference();
         if (ref == null || !ref.isValid()) {
            return;
         }

         Store<EntityStore> store = ref.getStore();
         World world = store.getExternalData().getWorld();
         // Uses the player's World as the executor for the check and does not wait for the future,
         // so the caller returns at once.
         CompletableFuture.runAsync(() -> maybeGrantAndAnnounce(store, ref, playerRef), world);
      }
   }

   /**
    * Acts only on the event that crosses the maximum: the total before the event is below max and
    * the total after is at or above it. With max 100, total 105 and amount 10, before is 95, so
    * the check runs. A later event with total 110 and amount 5 has before 105 and is skipped.
    */
   private static void registerPersonalDaoComprehensionListener() {
      DaoComprehensionEvents.onPersonalDaoComprehension(event -> {
         PlayerRef playerRef = event.player();
         if (playerRef != null && playerRef.isValid()) {
            float max = event.dao().getMaxComprehension();
            float before = event.total() - event.amount();
            if (before >= max) {
               return;
            }

            if (event.total() < max) {
               return;
            }

            maybeGrantAndAnnounceForUuid(playerRef.getUuid());
         }
      });
   }

   /**
    * A null universe sends nothing. Otherwise each non-null, valid player gets the same message
    * object.
    */
   private static void announce(@Nonnull Message message) {
      Universe universe = Universe.get();
      if (universe == null) {
         return;
      }

      for (PlayerRef playerRef : universe.getPlayers()) {
         if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(message);
         }
      }
   }

   /**
    * The boolean fields use method references, which bind to the config object that holder.get()
    * returns at registration. The getters and the int setter are lambdas that call holder.get()
    * again on each use. The int field rounds with Math.rint, which sends halves to the even
    * neighbour: 2.5 becomes 2 and 3.5 becomes 4. holder::save is passed in as the section's save
    * action.
    */
   private static void registerAdminConfigSection() {
      Config<GrandDaoConfig> holder = Cultivation.getGrandDaoConfig();
      CultivationAPI.registerAdminConfigSection(
         CultivationAPI.newAdminConfigSection(
            "Cultivation:GrandDao",
            "server.customUI.cultivation.admin.section.grandDao",
            "server.customUI.cultivation.admin.section.grandDaoHint",
            100000,
            holder::save,
            List.of(
               CultivationAPI.newAdminBooleanField(
                  "Cultivation:GrandDaoEnabled",
                  Message.translation("server.customUI.cultivation.admin.field.grandDaoEnabled"),
                  () -> holder.get().isGrandDaoEnabled(),
                  holder.get()::setGrandDaoEnabled
               ),
               CultivationAPI.newAdminIntField(
                  "Cultivation:GrandDaoForgingMaxTierThreshold",
                  Message.translation("server.customUI.cultivation.admin.field.grandDaoForgingMaxTierThreshold"),
                  () -> holder.get().getGrandDaoForgingMaxTierThreshold(),
                  v -> holder.get().setGrandDaoForgingMaxTierThreshold((int)Math.rint(v))
               ),
               CultivationAPI.newAdminBooleanField(
                  "Cultivation:GrandDaoAuraEnabled",
                  Message.translation("server.customUI.cultivation.admin.field.grandDaoAuraEnabled"),
                  () -> holder.get().isGrandDaoAuraEnabled(),
                  holder.get()::setGrandDaoAuraEnabled
               )
            )
         )
      );
   }
}
