package com.hypixel.hytale.server.console;

// Stand-in for the host's console (see stubs/README.md): loads the plugin through its manifest
// and runs lines read from standard input.

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.builtin.BuiltinModules;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventBus;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.protocol.InteractionChainData;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChain;
import com.hypixel.hytale.protocol.packets.interaction.SyncInteractionChains;

import airijko.endlessleveling.EndlessLevelingPlugin;
import helpchat.placeholderapi.PlaceholderAPI;
import helpchat.placeholderapi.PlaceholderAPIPlugin;
import siren.example.CultivationExamplePlugin;
import siren.marriage.MarriagePlugin;
import siren.marriage.api.MarriageAPI;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.DamageBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerChatEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The console server: {@link #boot()} loads the manifest's main class, runs its setup and start,
 * adds world {@code default} and joins player {@code Tester}; {@link #handle(String)} runs one line
 * ({@code /command}, {@code join}, {@code as}, {@code leave}, {@code tick}, {@code click}, {@code op NAME},
 * {@code tp X Y Z}, {@code chat TEXT}, {@code place|break|useblock|blast}, {@code spawn ROLE [X Y Z]}, {@code talk ACTION npc[:ROLE]},
 * {@code use ID [ITEM] [Key=value...]}, {@code give ITEM [COUNT] [weapon]}, {@code hit NAME|npc[:ROLE] AMOUNT [npc[:ROLE]]},
 * {@code key [alt|ctrl|shift] KEY}, {@code inventory open|close}, {@code pvp on|off}, {@code console /command},
 * {@code marry A B}, {@code papi TEXT}, {@code quit}); {@link #stop()} disconnects the players and shuts the plugin down.
 * The start option {@code -Dconsole.plugins=ID,...} names the other plugins to install beside it.
 */
public final class ConsoleServer {

	/** The start option naming the other plugins to install, e.g. {@code Siren:Marriage,HelpChat:PlaceholderAPI}. */
	public static final String PLUGINS_PROPERTY = "console.plugins";

	/**
	 * The plugins {@link #PLUGINS_PROPERTY} may name: the optional-plugin stand-ins and the example
	 * add-on. {@code Siren:Marriage@VERSION} installs the Marriage stand-in as that version.
	 */
	private static final Map<String, BiFunction<Path, String, JavaPlugin>> OTHER_PLUGINS = Map.of(
			"Siren:Marriage", (dir, version) -> version == null ? new MarriagePlugin(dir) : new MarriagePlugin(dir, version),
			"HelpChat:PlaceholderAPI", (dir, version) -> new PlaceholderAPIPlugin(dir),
			"Airijko:EndlessLevelingCore", (dir, version) -> new EndlessLevelingPlugin(dir),
			"Siren:CultivationExample", (dir, version) -> new CultivationExamplePlugin(dir));

	private final Path dataDirectory;
	private final Map<UUID, CooldownHandler> cooldowns = new HashMap<>();
	private JavaPlugin plugin;
	private World world;
	private PlayerRef current;
	private final List<String> placed = Collections.synchronizedList(new ArrayList<>());
	private boolean placing;

	public ConsoleServer(Path dataDirectory) {
		this.dataDirectory = dataDirectory;
	}

	public static void main(String[] args) throws IOException {
		ConsoleServer server = new ConsoleServer(Path.of(args.length > 0 ? args[0] : "run"));
		if (!server.boot()) return;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			// A line short of its words is answered, as the server answers a mistyped command.
			try {
				if (!server.handle(line)) break;
			} catch (RuntimeException e) {
				System.out.println("[Console] could not run '" + line.strip() + "': " + e);
			}
			System.out.flush();
		}
		server.stop();
	}

	/** Loads and starts the plugin; false (after saying why) when its main class is not in the build. */
	public boolean boot() {
		EntityStore.REGISTRY.clear();
		ChunkStore.REGISTRY.clear();
		Universe.get().reset();
		EventBus.clear();
		CommandManager.get().clear();
		HytaleServer.SCHEDULED_EXECUTOR.reset();
		Universe.get().setDataDirectory(dataDirectory);
		World.setBlockListener((in, x, y, z, blockId) -> {
			if (!placing && blockId != 0) {
				placed.add(BlockType.getAssetMap().getAsset(blockId).getId() + " at " + x + " " + y + " " + z + " in " + in.getName());
			}
		});
		BuiltinModules.boot();

		JavaPluginInit init = new JavaPluginInit(dataDirectory);
		String main = init.getManifest().getMain();
		Class<?> mainClass;
		try {
			mainClass = Class.forName(main);
		} catch (ClassNotFoundException e) {
			System.out.println("[Server] main class " + main + " is not in the build yet; nothing to load.");
			return false;
		}
		Path jar = builtJar(mainClass, init.getManifest());
		if (jar != null) init = new JavaPluginInit(init.getManifest(), dataDirectory, jar);
		PluginManager plugins = HytaleServer.get().getPluginManager();
		// The named plugins are present before the plugin is set up; they are set up after it starts,
		// since the example add-on needs it (the stand-ins' setup does nothing).
		List<JavaPlugin> others = otherPlugins();
		others.forEach(plugins::register);
		plugin = plugins.load(init);
		plugins.setup(plugin);
		plugins.start(plugin);
		for (JavaPlugin other : others) {
			plugins.setup(other);
			plugins.start(other);
		}
		world = Universe.get().addWorld("default");
		current = Universe.get().joinPlayer("Tester", world);
		tick(0f);
		return true;
	}

	/** Runs {@link #handle(String)} and returns what it printed. */
	public String run(String line) {
		PrintStream original = System.out;
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				original.write(b);
				copy.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				original.write(b, off, len);
				copy.write(b, off, len);
			}
		}, true, StandardCharsets.UTF_8));
		try {
			handle(line);
		} finally {
			System.setOut(original);
		}
		return copy.toString(StandardCharsets.UTF_8);
	}

	/** Runs one console line; false once the line is {@code quit}. */
	public boolean handle(String line) {
		String trimmed = line.strip();
		if (trimmed.isEmpty() || trimmed.startsWith("#")) return true;
		if (trimmed.startsWith("/")) {
			CommandManager.get().handle(current, trimmed);
			tick(0f);
			return true;
		}
		String[] words = trimmed.split("\\s+", 3);
		String rest = trimmed.substring(words[0].length()).strip();
		switch (words[0]) {
			case "quit" -> {
				return false;
			}
			case "op" -> {
				Universe.get().addOperator(words[1]);
				System.out.println("[Console] " + words[1] + " is an operator");
			}
			case "tp" -> tp(rest.split("\\s+"));
			case "chat" -> chat(rest);
			case "place", "break", "useblock", "blast" -> block(words[0], rest.split("\\s+"));
			case "spawn" -> spawn(rest.split("\\s+"));
			case "talk" -> talk(words[1], words[2]);
			case "join" -> {
				current = Universe.get().joinPlayer(words[1], world);
				tick(0f);
			}
			case "as" -> {
				PlayerRef player = Universe.get().getPlayerByUsername(words[1]);
				if (player == null) System.out.println("[Console] " + words[1] + " is not online");
				else current = player;
			}
			case "leave" -> {
				PlayerRef player = Universe.get().getPlayerByUsername(words[1]);
				if (player == null) System.out.println("[Console] " + words[1] + " is not online");
				else Universe.get().leave(player);
			}
			case "tick" -> tick(Float.parseFloat(words[1]));
			case "marry" -> {
				MarriageAPI.marry(Universe.uuidOf(words[1]), words[1], Universe.uuidOf(words[2]), words[2]);
				System.out.println("[Marriage] " + words[1] + " and " + words[2] + " are married");
			}
			case "papi" -> System.out.println("[PlaceholderAPI] " + PlaceholderAPI.setPlaceholders(current, rest));
			case "click" -> {
				Ref<EntityStore> ref = current.getReference();
				ref.getStore().getComponent(ref, Player.getComponentType()).getPageManager().click(rest);
				tick(0f);
			}
			case "use" -> {
				List<String> parts = CommandManager.tokenize(rest);
				JsonObject settings = new JsonObject();
				for (String part : parts.subList(1, parts.size())) {
					int eq = part.indexOf('=');
					String value = part.substring(eq + 1);
					if (eq > 0) settings.add(part.substring(0, eq), value.equals("true") || value.equals("false")
							? new JsonPrimitive(Boolean.parseBoolean(value)) : new JsonPrimitive(value));
				}
				use(parts.get(0), parts.size() > 1 && parts.get(1).indexOf('=') < 0 ? parts.get(1) : null, settings);
			}
			case "give" -> {
				String[] args = rest.split("\\s+");
				boolean weapon = args[args.length - 1].equals("weapon");
				int count = args.length > (weapon ? 2 : 1) ? Integer.parseInt(args[1]) : 1;
				give(args[0], count, weapon);
			}
			case "hit" -> {
				String[] args = rest.split("\\s+");
				hit(args[0], Float.parseFloat(args[1]), args.length > 2 ? args[2] : null);
			}
			case "key" -> {
				String[] args = rest.split("\\s+");
				key(args.length > 1 ? args[0] : null, args[args.length - 1]);
			}
			case "inventory" -> inventory(words[1].equals("open"));
			case "pvp" -> pvp(words[1].equals("on"));
			case "console" -> {
				CommandManager.get().handle(null, rest);
				tick(0f);
			}
			default -> System.out.println("[Console] unknown line: " + trimmed);
		}
		return true;
	}

	/** Disconnects every player (firing their disconnect events), then shuts the plugin down. */
	public void stop() {
		for (PlayerRef player : Universe.get().getPlayers()) {
			Universe.get().leave(player);
		}
		HytaleServer.get().getPluginManager().shutdownAll();
		Universe.get().reset();
	}

	public PlayerRef getCurrentPlayer() {
		return current;
	}

	/** The plugins named by {@link #PLUGINS_PROPERTY}, constructed on the data dir (unknown names are reported). */
	private List<JavaPlugin> otherPlugins() {
		List<JavaPlugin> others = new ArrayList<>();
		for (String id : System.getProperty(PLUGINS_PROPERTY, "").split(",")) {
			String[] named = id.strip().split("@", 2);
			BiFunction<Path, String, JavaPlugin> plugin = OTHER_PLUGINS.get(named[0]);
			if (plugin != null) others.add(plugin.apply(dataDirectory, named.length > 1 ? named[1] : null));
			else if (!id.isBlank()) System.out.println("[Server] no plugin " + id.strip() + " to install; known: " + OTHER_PLUGINS.keySet());
		}
		return others;
	}

	/**
	 * The built plugin jar ({@code <name>-<version>.jar} beside the class directory the main class
	 * comes from), or null when there is none: when it exists it is the plugin's installed file.
	 */
	private static Path builtJar(Class<?> mainClass, PluginManifest manifest) {
		try {
			Path classes = Path.of(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path jar = classes.resolveSibling(manifest.getName().toLowerCase(Locale.ROOT) + "-" + manifest.getVersion() + ".jar");
			return Files.isDirectory(classes) && Files.isRegularFile(jar) ? jar : null;
		} catch (URISyntaxException | NullPointerException e) {
			return null;
		}
	}

	/** {@code tp X Y Z}: the current player's position changes, as walking or a teleport changes it. */
	private void tp(String[] xyz) {
		Vector3d to = new Vector3d(Double.parseDouble(xyz[0]), Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2]));
		Ref<EntityStore> ref = current.getReference();
		ref.getStore().getComponent(ref, TransformComponent.getComponentType()).teleportPosition(to);
		System.out.println("[Console] " + current.getUsername() + " is at " + to.x + " " + to.y + " " + to.z);
		tick(0f);
	}

	/** {@code chat TEXT}: fires the chat event to every player and prints the line that goes out. */
	private void chat(String text) {
		PlayerChatEvent event = EventBus.dispatch(new PlayerChatEvent(current, Universe.get().getPlayers(), text));
		System.out.println(event.isCancelled() ? "[Chat] (cancelled)" : "[Chat] " + current.getUsername() + ": " + event.getContent());
		tick(0f);
	}

	/**
	 * {@code place BLOCK_ID X Y Z}, {@code break X Y Z}, {@code useblock X Y Z}, {@code blast X Y Z}: the
	 * block event from the current player (block damage also to the world's systems), then the block
	 * world changes unless it was cancelled. A block is placed only into an empty spot, as the item
	 * in hand; the others hold what the player holds.
	 */
	private void block(String kind, String[] args) {
		boolean place = kind.equals("place");
		int at = place ? 1 : 0;
		Vector3i pos = new Vector3i(Integer.parseInt(args[at]), Integer.parseInt(args[at + 1]), Integer.parseInt(args[at + 2]));
		Ref<EntityStore> ref = current.getReference();
		Store<EntityStore> store = ref.getStore();
		World here = current.getWorld();
		BlockType type = place ? BlockType.getAssetMap().getAsset(args[0]) : here.getBlockType(pos.x, pos.y, pos.z);
		if (type == null || type.getId().equals(BlockType.EMPTY_ID)) {
			System.out.println("[Console] no block at " + pos.x + " " + pos.y + " " + pos.z);
			return;
		}
		if (place && here.getBlock(pos.x, pos.y, pos.z) != 0) {
			System.out.println("[Console] " + pos.x + " " + pos.y + " " + pos.z + " is taken by " + here.getBlockType(pos.x, pos.y, pos.z).getId());
			return;
		}
		ItemStack held = place ? new ItemStack(args[0])
				: store.getComponent(ref, InventoryComponent.Hotbar.getComponentType()).getActiveItem();
		CancellableEcsEvent event = switch (kind) {
			case "place" -> new PlaceBlockEvent(held, pos, type);
			case "break" -> new BreakBlockEvent(held, pos, type);
			case "useblock" -> new UseBlockEvent.Pre(held, pos, type);
			default -> new DamageBlockEvent(held, pos, type);
		};
		store.invoke(ref, event);
		if (event instanceof DamageBlockEvent) store.invoke(event);
		if (!event.isCancelled()) {
			placing = true;
			try {
				if (place) here.setBlock(pos.x, pos.y, pos.z, type.getId());
				else if (!kind.equals("useblock")) here.breakBlock(pos.x, pos.y, pos.z);
			} finally {
				placing = false;
			}
		}
		System.out.println("[Console] " + kind + " " + type.getId() + " at " + pos.x + " " + pos.y + " " + pos.z
				+ (event.isCancelled() ? " (cancelled)" : ""));
		tick(0f);
	}

	/** {@code spawn ROLE [X Y Z]}: an NPC of the role appears, two blocks beside the current player by default. */
	private void spawn(String[] args) {
		Vector3d at;
		if (args.length >= 4) {
			at = new Vector3d(Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
		} else {
			Ref<EntityStore> ref = current.getReference();
			at = new Vector3d(ref.getStore().getComponent(ref, TransformComponent.getComponentType()).getPosition()).add(2, 0, 0);
		}
		if (NPCPlugin.get().spawnNPC(current.getWorld().getEntityStore().getStore(), args[0], null, at, new Rotation3f()) == null) {
			System.out.println("[Console] no NPC of role " + args[0] + " could spawn");
		}
		tick(0f);
	}

	/** {@code talk ACTION_ID npc[:ROLE]}: the current player interacts with the nearest such NPC, which runs the action. */
	private void talk(String actionId, String target) {
		Ref<EntityStore> player = current.getReference();
		Store<EntityStore> here = player.getStore();
		Vector3d from = here.getComponent(player, TransformComponent.getComponentType()).getPosition();
		Ref<EntityStore> npc = npcs(target)
				.min(Comparator.comparingDouble(r -> here.getComponent(r, TransformComponent.getComponentType()).getPosition().distance(from)))
				.orElse(null);
		if (npc == null) {
			System.out.println("[Console] nobody to talk to: " + target);
			return;
		}
		if (!NPCPlugin.get().getCoreComponentTypeNames().contains(actionId)) {
			System.out.println("[Console] no NPC action " + actionId);
			return;
		}
		String with = here.getComponent(npc, NPCEntity.getComponentType()).getRoleName();
		boolean done = NPCPlugin.get().runInteractionAction(actionId, npc, player, here);
		System.out.println("[Console] " + actionId + " with " + with + (done ? "" : " (refused)"));
		tick(0f);
	}

	/** Prints the blocks the world took since the last call (besides the console's own), or their count when many. */
	private void printPlacedBlocks() {
		synchronized (placed) {
			if (placed.size() > 10) {
				System.out.println("[World] placed " + placed.size() + " blocks, first " + placed.get(0));
			} else {
				placed.forEach(line -> System.out.println("[World] placed " + line));
			}
			placed.clear();
		}
	}

	/** Advances the clock and ticks every world, a second at a time. */
	private void tick(float seconds) {
		float left = seconds;
		do {
			float step = Math.min(1f, left);
			HytaleServer.SCHEDULED_EXECUTOR.advance((long) (step * 1000f), TimeUnit.MILLISECONDS);
			Universe.get().tick(step);
			left -= step;
		} while (left > 0f);
		printPlacedBlocks();
	}

	/** {@code use INTERACTION_ID [ITEM_ID] [Key=value...]}: the settings stand for the item asset's interaction keys. */
	private void use(String interactionId, String itemId, JsonObject settings) {
		Ref<EntityStore> ref = current.getReference();
		if (itemId != null) {
			InventoryComponent.Hotbar hotbar = ref.getStore().getComponent(ref, InventoryComponent.Hotbar.getComponentType());
			hotbar.getInventory().setItemStackForSlot(hotbar.getActiveSlot(), new ItemStack(itemId));
		}
		CooldownHandler cooldown = cooldowns.computeIfAbsent(current.getUuid(), uuid -> new CooldownHandler());
		if (!Interaction.runForEntity(interactionId, settings, InteractionType.Primary, ref, cooldown)) {
			System.out.println("[Console] no interaction " + interactionId);
		}
		tick(0f);
	}

	private void give(String itemId, int count, boolean weapon) {
		if (weapon && Item.getAssetMap().getAsset(itemId).getWeapon() == null) {
			// The item's asset is a weapon, as a sword's is.
			Item.getAssetMap().put(itemId, new Item(itemId, 1, new Item.Weapon(), Item.getAssetMap().getAsset(itemId).getCategories()));
		}
		Ref<EntityStore> ref = current.getReference();
		ItemStack left = InventoryComponent.give(ref.getStore(), ref, new ItemStack(itemId, count));
		System.out.println("[Console] gave " + current.getUsername() + " " + (left == null ? count : count - left.getQuantity())
				+ " " + itemId);
	}

	private void hit(String target, float amount, String source) {
		Ref<EntityStore> targetRef;
		if (target.equals("npc") || target.startsWith("npc:")) {
			targetRef = npc(target);
		} else {
			PlayerRef player = Universe.get().getPlayerByUsername(target);
			targetRef = player == null ? null : player.getReference();
		}
		if (targetRef == null || !targetRef.isValid()) {
			System.out.println("[Console] nothing to hit: " + target);
			return;
		}
		Ref<EntityStore> attacker = source == null ? current.getReference() : npc(source);
		if (attacker == null) {
			System.out.println("[Console] nothing to hit with: " + source);
			return;
		}
		Store<EntityStore> store = targetRef.getStore();
		Damage damage = new Damage(new Damage.EntitySource(attacker), DamageCause.PHYSICAL, amount);
		damage.putMetaObject(Damage.CAN_BE_PREDICTED, true);
		DamageSystems.executeDamage(targetRef, store, damage);
		EntityStatMap stats = store.getComponent(targetRef, EntityStatMap.getComponentType());
		System.out.println("[Console] hit " + target + " for " + amount + (source == null ? "" : " by " + source)
				+ (damage.isCancelled() ? " (cancelled)" : "")
				+ (stats == null ? "" : ", health " + stats.get(DefaultEntityStatTypes.getHealth()).get()));
		tick(0f);
	}

	/** The oldest living NPC (of the role after "npc:", if given) in the current player's world, or null. */
	private Ref<EntityStore> npc(String word) {
		return npcs(word).findFirst().orElse(null);
	}

	/** The living NPCs (of the role after "npc:", if given) in the current player's world, oldest first. */
	private Stream<Ref<EntityStore>> npcs(String word) {
		Store<EntityStore> here = current.getReference().getStore();
		String role = word.length() > 4 ? word.substring(4) : null;
		return NPCPlugin.get().getSpawnedNpcs().stream()
				.filter(r -> r.getStore() == here && here.getComponent(r, DeathComponent.getComponentType()) == null)
				.filter(r -> role == null || role.equals(here.getComponent(r, NPCEntity.getComponentType()).getRoleName()));
	}

	/**
	 * {@code key [alt|ctrl|shift] KEY}: the client reports the movement state the modifier drives
	 * (walking, crouching, sprinting), then sends the interaction chain of the key (a hotbar swap
	 * to slot 1-9, or Drop, Use and SwapSet for Q, E and R) through the inbound packet filters; a
	 * swap no filter took selects the slot. The modifier is let go afterwards.
	 */
	private void key(String modifier, String key) {
		Ref<EntityStore> ref = current.getReference();
		Store<EntityStore> store = ref.getStore();
		InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
		SyncInteractionChain chain;
		if (key.equalsIgnoreCase("Q") || key.equalsIgnoreCase("E") || key.equalsIgnoreCase("R")) {
			chain = new SyncInteractionChain(1, 0, hotbar.getActiveSlot(), key.equalsIgnoreCase("Q") ? InteractionType.Drop
					: key.equalsIgnoreCase("E") ? InteractionType.Use : InteractionType.SwapSet, null);
		} else if (key.matches("[1-9]")) {
			chain = new SyncInteractionChain(1, 0, hotbar.getActiveSlot(), InteractionType.SwapFrom,
					new InteractionChainData(Integer.parseInt(key) - 1));
		} else {
			System.out.println("[Console] no such key: " + key + " (1-9, Q, E or R)");
			return;
		}
		MovementManager movement = store.getComponent(ref, MovementManager.getComponentType());
		if (modifier != null) {
			movement.setMovementState(modifier.equals("alt"), modifier.equals("ctrl"), modifier.equals("shift"));
			tick(0f);
		}
		SyncInteractionChains packet = new SyncInteractionChains(new SyncInteractionChain[] { chain });
		boolean consumed = current.getPacketHandler().receive(packet);
		for (SyncInteractionChain left : consumed ? new SyncInteractionChain[0] : packet.updates) {
			if (left.interactionType == InteractionType.SwapFrom) hotbar.setActiveSlot((byte) left.data.targetSlot);
		}
		System.out.println("[Console] " + current.getUsername() + " pressed " + (modifier == null ? "" : modifier + "+") + key
				+ (packet.updates.length == 0 ? " (taken by a packet filter)" : ""));
		tick(0f);
		if (modifier != null) {
			movement.setMovementState(false, false, false);
			tick(0f);
		}
	}

	/** {@code inventory open|close}: the player opens or closes their inventory screen. */
	private void inventory(boolean open) {
		Ref<EntityStore> ref = current.getReference();
		ref.getStore().getComponent(ref, Player.getComponentType()).getPageManager().setInventoryOpen(open);
		tick(0f);
	}

	/** {@code pvp on|off}: the PvP setting of the current player's world. */
	private void pvp(boolean on) {
		World here = current.getReference().getStore().getExternalData().getWorld();
		here.getWorldConfig().setPvpEnabled(on);
		System.out.println("[Console] PvP " + (on ? "on" : "off") + " in world " + here.getName());
	}
}
