package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.TalismanConfig;

/**
 * The talisman desk registry: every placed desk.
 *
 * <p>State is persisted via a {@link Config}&lt;{@link TalismanDesksData}&gt;
 * handed in at startup. Every mutation re-snapshots the live list into the
 * data bean and flushes to disk.
 */
public final class TalismanDeskManager {

	private TalismanDeskManager() {}

	/**
	 * Copy-on-write lets getPersonal and all() iterate without the class lock while place()
	 * mutates under it.
	 */
	private static final List<TalismanDesk> DESKS = new CopyOnWriteArrayList<>();
	private static Config<TalismanDesksData> dataFile;

	/** Loads the desk store and hands over the file handle for future flushes. */
	public static void init(@Nonnull Config<TalismanDesksData> file) {
		dataFile = file;
		// Clearing first makes a repeated init replace the loaded desks rather than append to
		// them.
		DESKS.clear();
		// Desks are loaded as stored, and nothing here merges duplicate owners. getPersonal then
		// returns the first match.
		DESKS.addAll(Arrays.asList(file.get().getDesks()));
		Cultivation.LOGGER.atInfo().log("Loaded %d talisman desk(s).", DESKS.size());
	}

	public static boolean isEnabled() {
		return Cultivation.getTalismanConfig().get().isTalismanEnabled();
	}

	/** Outcome of a {@link #place} call, so the command can message the player precisely. */
	public enum Result {
		DISABLED,
		PLACED,
		MOVED
	}

	/**
	 * Places {@code owner}'s desk at the given world spot, or relocates their
	 * existing desk if they already own one. A player owns at most one desk; re-
	 * placing just moves it.
	 */
	@Nonnull
	public static synchronized Result place(@Nonnull UUID owner, @Nonnull String world, double x, double y, double z) {
		// Checked before the lookup, so disabling also blocks moving an existing desk.
		if (!isEnabled()) return Result.DISABLED;
		final long now = System.currentTimeMillis();
		final TalismanDesk existing = getPersonal(owner);
		if (existing != null) {
			existing.moveTo(world, x, y, z);
			persist();
			return Result.MOVED;
		}
		// The owner is stored as UUID.toString(), the form getPersonal compares against.
		DESKS.add(new TalismanDesk(owner.toString(), world, x, y, z, now));
		persist();
		return Result.PLACED;
	}

	/** The player's personal desk, or null if they haven't placed one. */
	@Nullable
	public static TalismanDesk getPersonal(@Nonnull UUID owner) {
		final String uuid = owner.toString();
		for (TalismanDesk desk : DESKS) {
			// Case-insensitive, so an owner string stored in upper case still matches the
			// lowercase UUID.toString().
			if (desk.getOwnerUuid().equalsIgnoreCase(uuid)) return desk;
		}
		return null;
	}

	/** Snapshot of all desks. */
	@Nonnull
	public static List<TalismanDesk> all() {
		return new ArrayList<>(DESKS);
	}

	/** Rewrites the data file from the live list. Called after every mutation. */
	private static void persist() {
		// Before init there is no file, so mutations stay in memory only.
		if (dataFile == null) return;
		// Hands the data bean a fresh array, so later list changes don't alter what was saved.
		dataFile.get().setDesks(DESKS.toArray(TalismanDesk[]::new));
		dataFile.save();
	}
}
