package com.hypixel.hytale.server.core.universe.world;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.FlatWorldGenProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A world's settings, kept as {@value #FILE_NAME} in the world's save directory. A new config
 * has a random uuid and seed, flat ground and a spawn point on it.
 */
public class WorldConfig {

	public static final String FILE_NAME = "config.json";

	private static final ArrayCodec<String> STRINGS = new ArrayCodec<>(Codec.STRING, String[]::new);

	public static final BuilderCodec<WorldConfig> CODEC = BuilderCodec.builder(WorldConfig.class, WorldConfig::new)
			.append(new KeyedCodec<>("Uuid", Codec.UUID_BINARY), (c, v) -> c.uuid = v, c -> c.uuid).add()
			.append(new KeyedCodec<>("Seed", Codec.LONG), (c, v) -> c.seed = v, c -> c.seed).add()
			.append(new KeyedCodec<>("DisplayName", Codec.STRING), (c, v) -> c.displayName = v, c -> c.displayName).add()
			.append(new KeyedCodec<>("WorldGen", IWorldGenProvider.CODEC), (c, v) -> c.worldGenProvider = v, c -> c.worldGenProvider).add()
			.append(new KeyedCodec<>("SpawnProvider", ISpawnProvider.CODEC), (c, v) -> c.spawnProvider = v, c -> c.spawnProvider).add()
			.append(new KeyedCodec<>("ForcedWeather", Codec.STRING), (c, v) -> c.forcedWeather = v, c -> c.forcedWeather).add()
			.append(new KeyedCodec<>("DisabledFluidTickers", STRINGS),
					(c, v) -> c.disabledFluidTickers = new LinkedHashSet<>(Arrays.asList(v)),
					c -> c.disabledFluidTickers.toArray(new String[0])).add()
			.append(new KeyedCodec<>("GameplayConfig", Codec.STRING), (c, v) -> c.gameplayConfig = v, c -> c.gameplayConfig).add()
			.append(new KeyedCodec<>("IsPvpEnabled", Codec.BOOLEAN), (c, v) -> c.pvpEnabled = v, c -> c.pvpEnabled).add()
			.append(new KeyedCodec<>("IsSpawningNPC", Codec.BOOLEAN), (c, v) -> c.spawningNPC = v, c -> c.spawningNPC).add()
			.append(new KeyedCodec<>("DeleteOnRemove", Codec.BOOLEAN), (c, v) -> c.deleteOnRemove = v, c -> c.deleteOnRemove).add()
			.append(new KeyedCodec<>("DeleteOnUniverseStart", Codec.BOOLEAN), (c, v) -> c.deleteOnUniverseStart = v,
					c -> c.deleteOnUniverseStart).add()
			.append(new KeyedCodec<>("CanSaveChunks", Codec.BOOLEAN), (c, v) -> c.canSaveChunks = v, c -> c.canSaveChunks).add()
			.append(new KeyedCodec<>("SaveNewChunks", Codec.BOOLEAN), (c, v) -> c.saveNewChunks = v, c -> c.saveNewChunks).add()
			.append(new KeyedCodec<>("IsSavingPlayers", Codec.BOOLEAN), (c, v) -> c.savingPlayers = v, c -> c.savingPlayers).add()
			.build();

	private UUID uuid = UUID.randomUUID();
	private long seed = ThreadLocalRandom.current().nextLong();
	@Nullable
	private String displayName;
	@Nullable
	private IWorldGenProvider worldGenProvider = new FlatWorldGenProvider();
	@Nullable
	private ISpawnProvider spawnProvider = new GlobalSpawnProvider(new Transform(0.5, 64.0, 0.5));
	@Nullable
	private String forcedWeather;
	private Set<String> disabledFluidTickers = new LinkedHashSet<>();
	private String gameplayConfig = GameplayConfig.DEFAULT_ID;
	private boolean pvpEnabled;
	private boolean spawningNPC = true;
	private boolean deleteOnRemove;
	private boolean deleteOnUniverseStart;
	private boolean canSaveChunks = true;
	private boolean saveNewChunks = true;
	private boolean savingPlayers = true;
	/** Settings other server modules keep with the world, by key. */
	private final Map<String, Object> pluginConfig = new ConcurrentHashMap<>();
	private volatile boolean changed;

	/** Reads {@value #FILE_NAME} from a world save directory, or gives a new config when there is none. */
	public static CompletableFuture<WorldConfig> load(Path saveDirectory) {
		Path file = saveDirectory.resolve(FILE_NAME);
		if (!Files.isRegularFile(file)) {
			return CompletableFuture.completedFuture(new WorldConfig());
		}
		try {
			String json = Files.readString(file, StandardCharsets.UTF_8);
			return CompletableFuture.completedFuture(CODEC.decode(JsonParser.parseString(json)));
		} catch (IOException | RuntimeException e) {
			return CompletableFuture.failedFuture(e);
		}
	}

	/** Writes the config to {@value #FILE_NAME} in the save directory and clears the changed flag. */
	public void save(Path saveDirectory) {
		try {
			Files.createDirectories(saveDirectory);
			Files.writeString(saveDirectory.resolve(FILE_NAME),
					new GsonBuilder().setPrettyPrinting().create().toJson(CODEC.encode(this)), StandardCharsets.UTF_8);
			changed = false;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	public long getSeed() {
		return seed;
	}

	public void setSeed(long seed) {
		this.seed = seed;
	}

	@Nullable
	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(@Nullable String displayName) {
		this.displayName = displayName;
	}

	@Nullable
	public IWorldGenProvider getWorldGenProvider() {
		return worldGenProvider;
	}

	public void setWorldGenProvider(@Nullable IWorldGenProvider worldGenProvider) {
		this.worldGenProvider = worldGenProvider;
	}

	@Nullable
	public ISpawnProvider getSpawnProvider() {
		return spawnProvider;
	}

	public void setSpawnProvider(@Nullable ISpawnProvider spawnProvider) {
		this.spawnProvider = spawnProvider;
	}

	@Nullable
	public String getForcedWeather() {
		return forcedWeather;
	}

	public void setForcedWeather(@Nullable String forcedWeather) {
		this.forcedWeather = forcedWeather;
	}

	public Set<String> getDisabledFluidTickers() {
		return Collections.unmodifiableSet(disabledFluidTickers);
	}

	public void setDisabledFluidTickers(Set<String> disabledFluidTickers) {
		this.disabledFluidTickers = new LinkedHashSet<>(disabledFluidTickers);
	}

	/** Id of the world's {@link GameplayConfig}. */
	public String getGameplayConfig() {
		return gameplayConfig;
	}

	public void setGameplayConfig(String gameplayConfig) {
		this.gameplayConfig = gameplayConfig;
	}

	public boolean isPvpEnabled() {
		return pvpEnabled;
	}

	public void setPvpEnabled(boolean pvpEnabled) {
		this.pvpEnabled = pvpEnabled;
	}

	public boolean isSpawningNPC() {
		return spawningNPC;
	}

	public void setSpawningNPC(boolean spawningNPC) {
		this.spawningNPC = spawningNPC;
	}

	public boolean isDeleteOnRemove() {
		return deleteOnRemove;
	}

	public void setDeleteOnRemove(boolean deleteOnRemove) {
		this.deleteOnRemove = deleteOnRemove;
	}

	public boolean isDeleteOnUniverseStart() {
		return deleteOnUniverseStart;
	}

	public void setDeleteOnUniverseStart(boolean deleteOnUniverseStart) {
		this.deleteOnUniverseStart = deleteOnUniverseStart;
	}

	public boolean canSaveChunks() {
		return canSaveChunks;
	}

	public void setCanSaveChunks(boolean canSaveChunks) {
		this.canSaveChunks = canSaveChunks;
	}

	public boolean shouldSaveNewChunks() {
		return saveNewChunks;
	}

	public void setSaveNewChunks(boolean saveNewChunks) {
		this.saveNewChunks = saveNewChunks;
	}

	public boolean isSavingPlayers() {
		return savingPlayers;
	}

	public void setSavingPlayers(boolean savingPlayers) {
		this.savingPlayers = savingPlayers;
	}

	/** Settings other server modules keep with this world (not written to the file). */
	public Map<String, Object> getPluginConfig() {
		return pluginConfig;
	}

	/** Flags the config for saving. */
	public void markChanged() {
		changed = true;
	}

	public boolean isChanged() {
		return changed;
	}
}
