package plugin.siren;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Text;

/** Set-up shared by the world event and realm tests: players, their place, realm and messages. */
final class WorldEventsSupport {

	private WorldEventsSupport() {
	}

	/** Joins {@code name}, makes them the console's current player and moves them to chunk (chunkX, chunkZ). */
	static void joinAt(String name, int chunkX, int chunkZ) {
		Console.run("join " + name, "as " + name);
		moveToChunk(name, chunkX, chunkZ);
		Console.run("tick 0");
	}

	static void op(String name) {
		Console.run("op " + name);
	}

	static PlayerRef player(String name) {
		return Universe.get().getPlayerByUsername(name);
	}

	static <T extends Component<EntityStore>> T get(String name, ComponentType<EntityStore, T> type) {
		Ref<EntityStore> ref = player(name).getReference();
		return ref.getStore().getComponent(ref, type);
	}

	static CultivationComponent cultivation(String name) {
		return get(name, CultivationComponent.getComponentType());
	}

	static void setRealm(String name, CultivationRealm realm, CultivationStage stage) {
		cultivation(name).setRealm(realm);
		cultivation(name).setStage(stage);
	}

	static void moveToChunk(String name, int chunkX, int chunkZ) {
		Console.tp(name, chunkX * 32 + 16.5, 64, chunkZ * 32 + 16.5);
	}

	static Vector3d position(String name) {
		return new Vector3d(get(name, TransformComponent.getComponentType()).getPosition());
	}

	/** Whether the entity stands inside the realm site. */
	static boolean inside(SecretRealmSite site, Ref<EntityStore> ref) {
		Vector3d pos = ref.getStore().getComponent(ref, TransformComponent.getComponentType()).getPosition();
		return site.covers(site.getWorld(), ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)),
				ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)));
	}

	/** Everything the player was told, as plain text. */
	static List<String> messages(String name) {
		return player(name).getReceivedMessages();
	}

	static String say(String key) {
		return Text.of(key).toPlainText();
	}

	/** How many of {@code itemId} the player carries in hotbar and storage. */
	static int count(String name, String itemId) {
		Ref<EntityStore> ref = player(name).getReference();
		return InventoryComponent.getCombined(ref.getStore(), ref, InventoryComponent.Hotbar.getComponentType(),
				InventoryComponent.Storage.getComponentType()).countItemStacks(s -> s.getItemId().equals(itemId));
	}

	/** Role names of the living NPCs in the player's world that {@code filter} accepts, oldest first. */
	static List<String> npcRoles(String name, Predicate<Ref<EntityStore>> filter) {
		var store = player(name).getReference().getStore();
		return NPCPlugin.get().getSpawnedNpcs().stream()
				.filter(r -> r.getStore() == store && store.getComponent(r, DeathComponent.getComponentType()) == null
						&& filter.test(r))
				.map(r -> store.getComponent(r, NPCEntity.getComponentType()).getRoleName())
				.toList();
	}

	/**
	 * Makes a wall-clock schedule due now. The natural schedules wait real minutes, which the
	 * console's {@code tick} does not advance.
	 */
	static void makeDue(Class<?> owner, String field) {
		setStaticLong(owner, field, 0L);
	}

	static void setStaticLong(Class<?> owner, String field, long value) {
		try {
			Field f = owner.getDeclaredField(field);
			f.setAccessible(true);
			f.setLong(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets {@code owner}'s field (a config value with no setter) to {@code value}; the value it had. */
	static Object setField(Object owner, String field, Object value) {
		try {
			Field f = owner.getClass().getDeclaredField(field);
			f.setAccessible(true);
			Object old = f.get(owner);
			f.set(owner, value);
			return old;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T staticField(Class<?> owner, String field) {
		try {
			Field f = owner.getDeclaredField(field);
			f.setAccessible(true);
			return (T) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The page the player has open, or null. */
	static CustomUIPage page(String name) {
		return get(name, Player.getComponentType()).getPageManager().getCustomPage();
	}
}
