/*
 * Prepares a player's cultivation data when they become ready in a world. The handler queues all
 * of its work onto that world's thread. A player stranded in a Sea world is redirected and nothing
 * else runs. Otherwise each cultivation component the player lacks is created with defaults, then
 * join-time housekeeping runs against the same store and ref: test expiry, campaign and
 * cleanse-rite recovery, grants, karma decay, realm stats, settlement of offline activities and
 * delivery of pending rewards. Skill-tree modifiers are applied next, and the HUD is attached five
 * seconds later if the player's settings enable it.
 */
package plugin.siren.Events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.TimeUnit;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationAchievementsComponent;
import plugin.siren.ECS.Components.CultivationCampaignComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationJournalComponent;
import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.ReincarnationComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Campaign.BuiltInCampaign;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationHud;

public class PlayerReadyEventM {
    /**
     * The handler itself touches no components; it returns as soon as the work is queued, so every
     * store read and write below happens later on the world's own thread.
     */
    public static void onPlayerReadyEvent(PlayerReadyEvent event) {
        World world = event.getPlayer().getWorld();
        // Without a world there is nothing to queue on, so this player gets no component defaults,
        // housekeeping or HUD from this handler; only a severe log line records it.
        if (world == null) {
            Cultivation.LOGGER.atSevere().log("Most recent player failed to get world inside PlayerReadyEvent : PlayerReadyEventM");
            return;
        }

        world.execute(() -> {
            Ref<EntityStore> ref = event.getPlayerRef();
            Store<EntityStore> store = ref.getStore();

            // When the Sea manager reports a redirect, the rest of this block is skipped for this
            // pass, including component creation and the HUD.
            if (plugin.siren.Utils.Sea.SeaOfConsciousnessManager.redirectIfStrandedInSea(ref, store, world)) {
                Cultivation.LOGGER.atInfo().log(
                        "Sea of Consciousness: redirected a player who joined stranded inside a Sea world.");
                return;
            }

            // Get-or-create pattern repeated for most components below: read the component and,
            // only if it is absent, store a fresh default, so existing saved data is never
            // replaced and later code can use the local without a null check.
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            if (cultivation == null) {
                cultivation = new CultivationComponent();
                store.putComponent(ref, CultivationComponent.getComponentType(), cultivation);
            }
            CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
            if (state == null) {
                state = new CultivationStateComponent();
                store.putComponent(ref, CultivationStateComponent.getComponentType(), state);
            }
            CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
            if (settings == null) {
                settings = new CultivationSettingsComponent();
                store.putComponent(ref, CultivationSettingsComponent.getComponentType(), settings);
            }

            // Expire a lapsed test on join, before the realm stats are re-derived below.
            PlayerRef joinPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            // The PlayerRef read here is reused further down for the campaign, cleanse-rite, Grand
            // Dao and mutant-root steps; each of those that needs a live player checks isValid
            // first.
            if (joinPlayerRef != null && joinPlayerRef.isValid()) {
                plugin.siren.Utils.ProfileManager.expireTest(store, ref, joinPlayerRef, System.currentTimeMillis());
            }

            // Created before the protection is published so getDamageReductionPercent always
            // receives a component, even on a first join.
            plugin.siren.ECS.Components.BodyTemperingComponent tempering = store.getComponent(ref, plugin.siren.ECS.Components.BodyTemperingComponent.getComponentType());
            if (tempering == null) {
                tempering = new plugin.siren.ECS.Components.BodyTemperingComponent();
                store.putComponent(ref, plugin.siren.ECS.Components.BodyTemperingComponent.getComponentType(), tempering);
            }
            plugin.siren.Utils.EndlessLevelingBridge.publishProtection(store, ref,
                    plugin.siren.Utils.BodyTemperingManager.getDamageReductionPercent(tempering, 0.0f));

            FistComponent fist = store.getComponent(ref, FistComponent.getComponentType());
            if (fist == null) {
                fist = new FistComponent();
                store.putComponent(ref, FistComponent.getComponentType(), fist);
            }
            RaceComponent race = store.getComponent(ref, RaceComponent.getComponentType());
            if (race == null) {
                race = new RaceComponent();
                store.putComponent(ref, RaceComponent.getComponentType(), race);
            }
            SkillTreeComponent skillTree = store.getComponent(ref, SkillTreeComponent.getComponentType());
            if (skillTree == null) {
                skillTree = new SkillTreeComponent();
                store.putComponent(ref, SkillTreeComponent.getComponentType(), skillTree);
            }
            // Ascension must exist here because the transcendence check further down reads it
            // unconditionally.
            AscensionComponent ascension = store.getComponent(ref, AscensionComponent.getComponentType());
            if (ascension == null) {
                ascension = new AscensionComponent();
                store.putComponent(ref, AscensionComponent.getComponentType(), ascension);
            }
            ReincarnationComponent reincarnation = store.getComponent(ref, ReincarnationComponent.getComponentType());
            if (reincarnation == null) {
                reincarnation = new ReincarnationComponent();
                store.putComponent(ref, ReincarnationComponent.getComponentType(), reincarnation);
            }
            // Reactivate a stranded Chapter 5 for this player.
            if (joinPlayerRef != null && joinPlayerRef.isValid()) {
                // Runs before the campaign component is ensured further down.
                BuiltInCampaign.reactivateStrandedChapter5(store, ref, joinPlayerRef);
            }

            DaoComprehensionComponent comprehension = store.getComponent(ref, DaoComprehensionComponent.getComponentType());
            if (comprehension == null) {
                comprehension = new DaoComprehensionComponent();
                store.putComponent(ref, DaoComprehensionComponent.getComponentType(), comprehension);
            }
            MeridianInjuryComponent meridianInjuries = store.getComponent(ref, MeridianInjuryComponent.getComponentType());
            if (meridianInjuries == null) {
                meridianInjuries = new MeridianInjuryComponent();
                store.putComponent(ref, MeridianInjuryComponent.getComponentType(), meridianInjuries);
            }

            // Resolve a Cleanse Rite left pending: clear the pending state and apply the committed injury now.
            if (Cultivation.getCleanseRiteConfig().get().isCleanseResolvePendingOnLogin()) {
                // The pending target is stored as an ordinal and checked against the
                // MeridianInjury range before indexing. A negative value, such as the -1 written
                // below, or any value at or past values().length, resolves nothing and leaves the
                // stored fields untouched.
                int pendingCleanseTargetOrdinal = meridianInjuries.getPendingCleanseTargetOrdinal();
                MeridianInjury[] injuryValues = MeridianInjury.values();
                if (pendingCleanseTargetOrdinal >= 0 && pendingCleanseTargetOrdinal < injuryValues.length) {
                    MeridianInjury pendingCleanseTarget = injuryValues[pendingCleanseTargetOrdinal];
                    // Both pending fields are cleared before the injury is inflicted, so the same
                    // rite is not resolved again on a later login.
                    meridianInjuries.setPendingCleanseTargetOrdinal(-1);
                    meridianInjuries.setPendingCleanseArmedMillis(0L);
                    // joinPlayerRef may be null or invalid here; it is passed through as is, and
                    // only the chat message below is guarded.
                    MeridianInjuryManager.inflict(store, ref, joinPlayerRef, pendingCleanseTarget, "cleanseRiteAbandoned");
                    if (joinPlayerRef != null && joinPlayerRef.isValid()) {
                        joinPlayerRef.sendMessage(Text.of("server.cultivation.cleanseRite.playerMsg.pendingResolvedOnLogin")
                                .param("injury", Text.of(pendingCleanseTarget.getNameKey())));
                    }
                }
            }

            CultivationJournalComponent journal = store.getComponent(ref, CultivationJournalComponent.getComponentType());
            if (journal == null) {
                journal = new CultivationJournalComponent();
                store.putComponent(ref, CultivationJournalComponent.getComponentType(), journal);
            }
            CultivationAchievementsComponent achievements = store.getComponent(ref, CultivationAchievementsComponent.getComponentType());
            if (achievements == null) {
                achievements = new CultivationAchievementsComponent();
                store.putComponent(ref, CultivationAchievementsComponent.getComponentType(), achievements);
            }
            // Quest and campaign component types are taken from the plugin instance rather than a
            // static getComponentType.
            CultivationQuestComponent quest = store.getComponent(ref, Cultivation.get().getCultivationQuestComponentType());
            if (quest == null) {
                quest = new CultivationQuestComponent();
                store.putComponent(ref, Cultivation.get().getCultivationQuestComponentType(), quest);
            }
            // The campaign component is only ensured to exist; this handler keeps no reference to
            // it.
            if (store.getComponent(ref, Cultivation.get().getCultivationCampaignComponentType()) == null) {
                store.putComponent(ref, Cultivation.get().getCultivationCampaignComponentType(), new CultivationCampaignComponent());
            }

            // A transcendent player is granted Transcendent Reckoning on every join; the two null
            // arguments are passed exactly as shown.
            if (plugin.siren.Utils.Ascension.AscensionManager.isTranscendent(ascension)) {
                plugin.siren.Utils.TechniqueUnlockManager.grantSanctioned(
                        store, ref, null, Technique.TRANSCENDENT_RECKONING, null);
            }
            // Award any missed Grand Dao grant.
            if (joinPlayerRef != null && joinPlayerRef.isValid()) {
                plugin.siren.Utils.GrandDao.GrandDaoManager.maybeGrantAndAnnounce(store, ref, joinPlayerRef);
            }
            // Unlike the components above, Dao is not created when missing, so karma decay and the
            // mutant-root migration only run for players who already have one.
            DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
            if (dao != null) {
                plugin.siren.Utils.DaoManager.decayKarma(dao);
                plugin.siren.Utils.DaoManager.migrateMutantRoot(store, ref, dao, joinPlayerRef);
            }

            // Realm stats are re-derived after test expiry and the Dao steps and before seclusion
            // settlement, which is the order the earlier test-expiry comment relies on.
            CultivationManager.applyRealmStats(store, ref, cultivation);
            // Settle seclusion and expedition state for the rejoining player.
            PlayerRef joiningRef = store.getComponent(ref, PlayerRef.getComponentType());
            // All settlement, reward delivery, the sect notice, the update announcement and the
            // title check are skipped when the player reference is invalid or the world has no
            // name; the world name is needed only by seclusion settlement.
            if (joiningRef != null && joiningRef.isValid() && world.getName() != null) {
                plugin.siren.Utils.Dwelling.SeclusionManager.settleOnJoin(
                        store, ref, cultivation, joiningRef, joiningRef.getUuid(), world.getName());
                plugin.siren.Utils.Expedition.ExpeditionManager.settleOnJoin(
                        store, ref, joiningRef, joiningRef.getUuid());
                // Deliver pending world boss rewards.
                plugin.siren.Utils.Boss.WorldBossManager.deliverPendingRewards(store, ref, joiningRef.getUuid());
                // Deliver pending legacy grants.
                plugin.siren.Utils.Legacy.LegacyManager.deliverPendingGrants(store, ref, joiningRef.getUuid());
                // Deliver pending dungeon rewards.
                plugin.siren.Utils.Dungeon.DungeonManager.deliverPendingRewards(store, ref, joiningRef.getUuid());
                // Deliver pending Void Rift rewards.
                plugin.siren.Utils.Rift.VoidRiftManager.deliverPendingRewards(store, ref, joiningRef.getUuid());
                // Retry any outstanding quest rewards.
                plugin.siren.Utils.Quest.QuestManager.retryAllRewards(store, ref);
                // Tell the player about a technique their sect has taught them.
                String taught = plugin.siren.Utils.Sect.SectManager.getTaughtTechnique(joiningRef.getUuid());
                // A null taught ID and an ID that Technique.fromId cannot resolve both leave
                // inscribed null, so no message is sent in either case.
                Technique inscribed = taught == null ? null : Technique.fromId(taught);
                if (inscribed != null) {
                    joiningRef.sendMessage(Text.of("server.commands.sect.playerMsg.taughtBySect")
                            .param("technique", inscribed.toNameMessage()));
                }
                // Announce update information to the player.
                plugin.siren.Utils.Update.UpdateChecker.announceTo(joiningRef);
                // Validate the player's equipped web-store title.
                plugin.siren.Utils.Update.WebStoreBenefits.validateEquippedTitle(store, ref, joiningRef);
            }
            // Skill-tree modifiers are applied after realm stats and after every join-time
            // settlement above.
            SkillTreeManager.applyModifiers(store, ref, skillTree);

            final Player hudPlayer = store.getComponent(ref, Player.getComponentType());
            final PlayerRef hudPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            // settings cannot be null here because it was created above if missing, so a
            // first-time player gets the default HUD setting.
            if (hudPlayer != null && hudPlayerRef != null && hudPlayerRef.isValid() && settings.isHudEnabled()) {
                // The HUD is attached after a fixed five-second delay. The scheduled task hops
                // back onto the world thread with world.execute, so its store access runs on the
                // same thread as the rest of this handler.
                HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                    world.execute(() -> {
                        // The player may have left during the delay, so the ref is checked first
                        // and every component is read again rather than reusing the values
                        // captured above.
                        if (!ref.isValid()) return;
                        Player currentPlayer = store.getComponent(ref, Player.getComponentType());
                        PlayerRef currentPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
                        CultivationComponent currentCultivation = store.getComponent(ref, CultivationComponent.getComponentType());
                        CultivationStateComponent currentState = store.getComponent(ref, CultivationStateComponent.getComponentType());
                        if (currentPlayer != null && currentPlayerRef != null && currentPlayerRef.isValid() && currentCultivation != null) {
                            // A new HUD instance is created and registered on each join that
                            // reaches this point, then refreshed immediately with the current
                            // cultivation and state.
                            CultivationHud hud = new CultivationHud(currentPlayerRef);
                            currentPlayer.getHudManager().addCustomHud(currentPlayerRef, hud);
                            hud.refresh(store, ref, currentCultivation, currentState);
                        }
                    });
                }, 5, TimeUnit.SECONDS);
            }
        });
    }
}
