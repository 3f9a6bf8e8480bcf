package plugin.siren.Utils.Campaign;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CampaignBossComponent;
import plugin.siren.ECS.Components.NamedCharacterComponent;
import plugin.siren.ECS.Components.NamedCharacterRecord;
import plugin.siren.ECS.Components.QuestGiverComponent;
import plugin.siren.Utils.Config.CampaignConfig;
import plugin.siren.Utils.Quest.QuestGiverManager;
import plugin.siren.Utils.Text;

/**
 * Campaign runtime authority for named characters: spawning them as quest givers and tracking
 * whether a player has been introduced to them.
 *
 * <p>Spawned characters are kept in an in-memory registry and exposed to
 * {@link QuestGiverManager} as a supplemental locator.
 */
public final class NamedCharacterManager {

    private NamedCharacterManager() {}

    /**
     * Stays null until init supplies a type, and getIfPresent then returns null, so every
     * named-character check behaves as if the entity has no data.
     */
    @Nullable
    private static volatile ComponentType<EntityStore, NamedCharacterComponent> componentType;

    /**
     * Live spawn registry: "world|characterId|appearanceId[|ownerUuid]" -> NPC ref. Only held in
     * memory, so it does not survive a server restart.
     */
    private static final Map<String, Ref<EntityStore>> LIVE = new ConcurrentHashMap<>();

    /** Makes sure the locator is registered with {@link QuestGiverManager} only once. */
    private static boolean locatorRegistered;

    /**
     * Can be called again to swap the component type, but the flag keeps a second call from adding
     * a second supplemental locator.
     */
    public static void init(@Nullable ComponentType<EntityStore, NamedCharacterComponent> type) {
        componentType = type;
        if (!locatorRegistered) {
            locatorRegistered = true;
            QuestGiverManager.registerSupplementalLocator(NamedCharacterManager::findLive);
        }
    }

    public static boolean isEnabled() {
        return Cultivation.getCampaignConfig().get().isCampaignEnabled();
    }

    @Nullable
    public static NamedCharacterComponent getIfPresent(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        ComponentType<EntityStore, NamedCharacterComponent> type = componentType;
        return type == null ? null : accessor.getComponent(ref, type);
    }

    /**
     * Returns true if the entity at {@code ref} has already met this character. Returns false if
     * it has no named-character data or no record for this character.
     */
    public static boolean isIntroduced(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref, @Nonnull String characterId) {
        NamedCharacterComponent component = getIfPresent(accessor, ref);
        if (component == null) {
            return false;
        }
        NamedCharacterRecord record = component.getCharacter(characterId);
        return record != null && record.isIntroduced();
    }

    /**
     * Marks {@code characterId} as introduced for the entity at {@code ref} and sends the
     * character's "first contact" line to {@code playerRef} the first time. No-op (still returns
     * normally) if already introduced.
     */
    public static void markIntroduced(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref, @Nonnull String characterId, @Nullable PlayerRef playerRef) {
        NamedCharacterComponent component = getIfPresent(accessor, ref);
        if (component == null) return;

        NamedCharacterRecord record = component.getOrCreate(characterId);
        // Boolean.TRUE.equals counts anything other than true as not yet introduced.
        if (record == null || Boolean.TRUE.equals(record.isIntroduced())) {
            return;
        }
        // The flag is set before the player check, so an introduction is recorded even when nobody
        // valid receives the line, and the line is never sent later.
        record.setIntroduced(true);

        if (playerRef == null || !playerRef.isValid()) return;
        // Only the part after the first colon is used; for example, "campaign:elder" gives
        // "server.cultivation.campaign.character.elder.intro", and an id without a colon is used
        // whole.
        String key = "server.cultivation.campaign.character." + suffixOf(characterId) + ".intro";
        playerRef.sendMessage(Text.of(key));
    }

    /**
     * Spawns the NPC role {@code npcRoleId} at the center of block {@code x,y,z} and tags it with a
     * {@link QuestGiverComponent} for {@code chainId} and, when {@code ownerUuid} is non-null, a
     * {@link CampaignBossComponent} owned by that player.
     *
     * <p>No-op (still returns normally) if the campaign is disabled, no world is configured, or a
     * valid NPC is already registered for this exact world+characterId+appearanceId+ownerUuid
     * combination.
     */
    public static void spawnFor(@Nonnull Store<EntityStore> store, @Nonnull String characterId, @Nonnull String appearanceId, @Nonnull String npcRoleId, @Nonnull String chainId, @Nullable String world, int x, int y, int z, @Nullable UUID ownerUuid) {
        if (!isEnabled()) return;

        if (world == null || world.isEmpty()) {
            Cultivation.LOGGER.atWarning().log(
                    "Campaign character '%s' (appearance '%s') has no world configured yet - it was not spawned. See CampaignConfig's per-appearance World/X/Y/Z fields.",
                    characterId, appearanceId);
            return;
        }

        // Including the owner gives each owning player a separate copy of the character, while
        // spawns with a null owner share one.
        String key = key(world, characterId, appearanceId, ownerUuid);
        Ref<EntityStore> existing = LIVE.get(key);
        // A ref that is no longer valid falls through, and the new spawn overwrites its entry.
        if (existing != null && existing.isValid()) return;

        Pair<Ref<EntityStore>, INonPlayerCharacter> spawned = NPCPlugin.get().spawnNPC(
                store,
                npcRoleId,
                null,
                new Vector3d(x + 0.5, y, z + 0.5),
                new Rotation3f());
        if (spawned == null) return;

        Ref<EntityStore> npcRef = spawned.first();
        if (npcRef == null || !npcRef.isValid()) return;

        store.ensureComponent(npcRef, EntityStore.REGISTRY.getNonSerializedComponentType());
        ComponentType<EntityStore, QuestGiverComponent> giverType = QuestGiverComponent.getComponentType();
        if (giverType != null) {
            store.putComponent(npcRef, giverType, new QuestGiverComponent(chainId));
        } else {
            Cultivation.LOGGER.atWarning().log(
                    "QuestGiverComponent has no ComponentType installed yet - Campaign character '%s' spawned untagged.",
                    characterId);
        }
        if (ownerUuid != null) {
            ComponentType<EntityStore, CampaignBossComponent> bossType = CampaignBossComponent.getComponentType();
            if (bossType != null) {
                store.putComponent(npcRef, bossType, new CampaignBossComponent(ownerUuid));
            } else {
                Cultivation.LOGGER.atWarning().log(
                        "CampaignBossComponent has no ComponentType installed yet - Campaign character '%s' spawned without its owner tag.",
                        characterId);
            }
        }

        // The NPC is registered only after tagging, so every early return leaves the key free and
        // the next call tries again.
        LIVE.put(key, npcRef);
    }

    @Nullable
    private static QuestGiverManager.GiverSnapshot findLive(@Nonnull String worldName, @Nonnull String chainId) {
        // Registry keys start with "worldName|", so entries of other worlds are skipped by prefix
        // before any components are looked up.
        for (Map.Entry<String, Ref<EntityStore>> entry : LIVE.entrySet()) {
            // The trailing "|" keeps a world named "Over" from matching entries of "Overworld".
            if (!entry.getKey().startsWith(worldName + "|")) continue;

            Ref<EntityStore> ref = entry.getValue();
            if (ref == null || !ref.isValid()) continue;

            Store<EntityStore> store = ref.getStore();
            if (store == null) continue;

            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            QuestGiverComponent giver = store.getComponent(ref, QuestGiverComponent.getComponentType());
            if (transform == null || giver == null) continue;
            // The first match wins, and ConcurrentHashMap iteration order is unspecified, so when
            // several owner copies serve one chain, which one is reported is not fixed.
            if (!chainId.equals(giver.getChainId())) continue;

            Vector3d position = transform.getPosition();
            return new QuestGiverManager.GiverSnapshot(chainId, position.x(), position.y(), position.z());
        }
        return null;
    }

    @Nonnull
    private static String key(@Nonnull String world, @Nonnull String characterId, @Nonnull String appearanceId, @Nullable UUID ownerUuid) {
        String base = world + "|" + characterId + "|" + appearanceId;
        // Example: "Overworld|campaign:elder|default", followed by "|" and the UUID when there is
        // an owner.
        return ownerUuid == null ? base : base + "|" + ownerUuid;
    }

    @Nonnull
    private static String suffixOf(@Nonnull String characterId) {
        int colon = characterId.indexOf(':');
        return colon < 0 ? characterId : characterId.substring(colon + 1);
    }

    /**
     * This only forgets the refs: spawned NPCs stay in the world, and the next spawnFor for the
     * same key spawns another.
     */
    public static void clearAll() {
        LIVE.clear();
    }
}
