package plugin.siren;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import java.util.List;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;

/**
 * Set-up shared by the beast, sect and land tests: players, their components, where they stand,
 * blocks and NPCs (through the console's lines). Each test stands in its own far-off square so
 * claims never meet.
 */
final class GroundSupport {

	private GroundSupport() {
	}

	/** Joins each name (the last one becomes the console's current player). */
	static void join(String... names) {
		for (String name : names) {
			Console.run("join " + name);
		}
		Console.run("as " + names[names.length - 1]);
	}

	/** Runs the lines as {@code name} and returns what they printed. */
	static String as(String name, String... lines) {
		String[] all = new String[lines.length + 1];
		all[0] = "as " + name;
		System.arraycopy(lines, 0, all, 1, lines.length);
		return Console.run(all);
	}

	static PlayerRef player(String name) {
		return Universe.get().getPlayerByUsername(name);
	}

	static Ref<EntityStore> ref(String name) {
		return player(name).getReference();
	}

	static Store<EntityStore> store() {
		return world().getEntityStore().getStore();
	}

	static World world() {
		return Universe.get().getWorld("default");
	}

	static <T extends Component<EntityStore>> T get(String name, ComponentType<EntityStore, T> type) {
		Ref<EntityStore> ref = ref(name);
		return ref.getStore().getComponent(ref, type);
	}

	static CultivationComponent cultivation(String name) {
		return get(name, CultivationComponent.getComponentType());
	}

	static Vector3d position(Ref<EntityStore> ref) {
		return ref.getStore().getComponent(ref, TransformComponent.getComponentType()).getPosition();
	}

	static void moveTo(String name, double x, double y, double z) {
		Console.tp(name, x, y, z);
	}

	/** Stands the player in the middle of chunk (cx, cz). */
	static void moveToChunk(String name, int cx, int cz) {
		moveTo(name, ChunkUtil.minBlock(cx) + 16.5, 64, ChunkUtil.minBlock(cz) + 16.5);
	}

	/** The first chunk of row {@code cz} from {@code fromCx} on whose spirit vein is rich or better. */
	static int richChunk(int fromCx, int cz) {
		return chunkWhere(fromCx, cz, true);
	}

	/** The first chunk of row {@code cz} from {@code fromCx} on whose spirit vein is ordinary. */
	static int plainChunk(int fromCx, int cz) {
		return chunkWhere(fromCx, cz, false);
	}

	private static int chunkWhere(int fromCx, int cz, boolean rich) {
		World world = world();
		ChunkStore chunks = world.getChunkStore();
		for (int cx = fromCx; cx < fromCx + 400; cx++) {
			long index = ChunkUtil.indexChunk(cx, cz);
			int tier = SpiritVeinManager.read(chunks.getStore(), chunks.getChunkReference(index), index,
					world.getWorldConfig().getSeed(), System.currentTimeMillis()).tier();
			if ((tier >= 1) == rich) {
				return cx;
			}
		}
		throw new IllegalStateException("no such vein in row " + cz);
	}

	/** Founds sect {@code sect} led by {@code leader} with its hall on a rich chunk of row {@code cz}; the hall chunk x. */
	static int sectWithHall(String leader, String sect, int cz) {
		int cx = richChunk(0, cz);
		moveToChunk(leader, cx, cz);
		as(leader, "/sect create " + sect, "/sect claim");
		return cx;
	}

	/** Puts {@code itemId} (count {@code count}) in the player's held hotbar slot. */
	static void hold(String name, String itemId, int count) {
		InventoryComponent.Hotbar hotbar = get(name, InventoryComponent.Hotbar.getComponentType());
		hotbar.getInventory().setItemStackForSlot(hotbar.getActiveSlot(), new ItemStack(itemId, count));
	}

	static ItemStack held(String name) {
		return get(name, InventoryComponent.Hotbar.getComponentType()).getActiveItem();
	}

	/** Spawns an NPC of {@code role} at a position ({@code spawn} line); the newest NPC. */
	static Ref<EntityStore> spawn(String role, double x, double y, double z) {
		Console.run("spawn " + role + " " + x + " " + y + " " + z);
		List<Ref<EntityStore>> npcs = NPCPlugin.get().getSpawnedNpcs();
		return npcs.get(npcs.size() - 1);
	}

	/** Runs a block line ({@code place}, {@code break}, {@code useblock}, {@code blast}) or a {@code hit} line as the player; true when refused. */
	static boolean refused(String name, String line) {
		return as(name, line).contains(" (cancelled)");
	}

	/**
	 * What the player reads for message {@code key} with these parameters (name, value pairs; a value
	 * is a {@link Message}, a number or text), so assertions follow the language file's wording.
	 */
	static String say(String key, Object... params) {
		return message(key, params).toPlainText();
	}

	static Message message(String key, Object... params) {
		Message message = Text.of(key);
		for (int i = 0; i < params.length; i += 2) {
			String name = (String) params[i];
			Object value = params[i + 1];
			if (value instanceof Message m) message = message.param(name, m);
			else if (value instanceof Integer n) message = message.param(name, n);
			else message = message.param(name, String.valueOf(value));
		}
		return message;
	}

	static BlockType block(String id) {
		return new BlockType(id);
	}
}
