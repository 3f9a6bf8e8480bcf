package com.hypixel.hytale.server.npc.asset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// Part of the game server stand-in (see stubs/README.md): not a class of the game server.
/**
 * The id -> index -> asset table behind {@code getAssetMap()} of the spawning and builtin asset
 * types. The stand-in ships no assets, so a table holds only what the host registers (the asset
 * files of the plugins it loads).
 */
public final class NamedAssetMap<T> {
	/** The index returned for an id the table does not know. */
	public static final int UNKNOWN = Integer.MIN_VALUE;

	private final Map<String, Integer> indexes = new HashMap<>();
	private final List<T> assets = new ArrayList<>();

	/** Adds (or replaces) the asset under {@code id} and returns its index. */
	public synchronized int register(@Nonnull String id, @Nonnull T asset) {
		Integer index = indexes.get(id);
		if (index != null) {
			assets.set(index, asset);
			return index;
		}
		assets.add(asset);
		indexes.put(id, assets.size() - 1);
		return assets.size() - 1;
	}

	/** The index of {@code id}, or {@link #UNKNOWN}. */
	public synchronized int getIndex(@Nullable String id) {
		Integer index = id == null ? null : indexes.get(id);
		return index == null ? UNKNOWN : index;
	}

	@Nullable
	public synchronized T getAsset(@Nullable String id) {
		int index = getIndex(id);
		return index == UNKNOWN ? null : assets.get(index);
	}

	@Nullable
	public synchronized T getAsset(int index) {
		return index >= 0 && index < assets.size() ? assets.get(index) : null;
	}

	@Nonnull
	public synchronized Set<String> getIds() {
		return Set.copyOf(indexes.keySet());
	}

	public synchronized void clear() {
		indexes.clear();
		assets.clear();
	}
}
