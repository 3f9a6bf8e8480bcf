package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;

/**
 * A cultivator's techniques: the arts learned, when each was last used and with which cooldown,
 * and the four technique hotkey binds. Cooldown stamps are kept only in memory; learned arts and
 * binds are saved.
 */
public class TechniqueComponent implements Component<EntityStore> {

	/**
	 * Learned ids are saved as a list in the order they were learned. Binds are saved as
	 * "modifier:key:technique" entries joined by ',' (an unbound slot leaves the third field
	 * empty); a missing or malformed entry keeps that slot's default.
	 */
	public static final BuilderCodec<TechniqueComponent> CODEC = BuilderCodec.builder(TechniqueComponent.class, TechniqueComponent::new)
		.append(new KeyedCodec<>("Learned", new ArrayCodec<>(Codec.STRING, String[]::new)),
			(c, v) -> c.learned.addAll(Arrays.asList(v)), c -> c.learned.toArray(new String[0])).add()
		.append(new KeyedCodec<>("Hotkey-Binds", Codec.STRING), (c, v) -> c.setBindsString(v), TechniqueComponent::getBindsString).add()
		.build();

	/** Number of technique hotkey slots. */
	public static final int BIND_COUNT = 4;
	/** Default keys of the four slots: ALT+6, ALT+7, ALT+8 and ALT+9. */
	private static final HotkeyKey[] DEFAULT_BIND_KEYS = {
		HotkeyKey.KEY_6, HotkeyKey.KEY_7, HotkeyKey.KEY_8, HotkeyKey.KEY_9
	};

	private final Set<String> learned = new LinkedHashSet<>();
	private final Map<String, Long> lastUsedMillis = new HashMap<>();
	private final Map<String, Float> lastCooldownSeconds = new HashMap<>();
	private final HotkeyModifier[] bindModifiers = new HotkeyModifier[BIND_COUNT];
	private final HotkeyKey[] bindKeys = DEFAULT_BIND_KEYS.clone();
	/** The technique id on each slot; null leaves the slot unbound. */
	private final String[] bindTechniques = new String[BIND_COUNT];

	public static ComponentType<EntityStore, TechniqueComponent> getComponentType() {
		return Cultivation.get().getTechniqueComponentType();
	}

	public TechniqueComponent() {
		Arrays.fill(this.bindModifiers, HotkeyModifier.ALT);
	}

	/** A deep copy; cooldown stamps are copied too, so switching profiles cannot reset them. */
	public TechniqueComponent(@Nonnull TechniqueComponent other) {
		this.learned.addAll(other.learned);
		this.lastUsedMillis.putAll(other.lastUsedMillis);
		this.lastCooldownSeconds.putAll(other.lastCooldownSeconds);
		System.arraycopy(other.bindModifiers, 0, this.bindModifiers, 0, BIND_COUNT);
		System.arraycopy(other.bindKeys, 0, this.bindKeys, 0, BIND_COUNT);
		System.arraycopy(other.bindTechniques, 0, this.bindTechniques, 0, BIND_COUNT);
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		return new TechniqueComponent(this);
	}

	// ── Learned arts ─────────────────────────────────────────────────────

	public boolean hasLearned(@Nonnull String techniqueId) {
		return this.learned.contains(techniqueId);
	}

	/** Returns false when the art was already known. */
	public boolean learn(@Nonnull String techniqueId) {
		return this.learned.add(techniqueId);
	}

	/** Returns false when the art was not known. A slot bound to it is cleared. */
	public boolean forget(@Nonnull String techniqueId) {
		if (!this.learned.remove(techniqueId)) {
			return false;
		}
		for (int index = 0; index < BIND_COUNT; index++) {
			if (techniqueId.equals(this.bindTechniques[index])) {
				this.bindTechniques[index] = null;
			}
		}
		return true;
	}

	/** The learned ids in the order they were learned, as a read-only view. */
	@Nonnull
	public Set<String> getLearnedTechniqueIds() {
		return Collections.unmodifiableSet(this.learned);
	}

	// ── Cooldown stamps ──────────────────────────────────────────────────

	/** When the art was last used; 0 when never. */
	public long getLastUsedMillis(@Nonnull String techniqueId) {
		return this.lastUsedMillis.getOrDefault(techniqueId, 0L);
	}

	public void setLastUsedMillis(@Nonnull String techniqueId, long millis) {
		this.lastUsedMillis.put(techniqueId, millis);
	}

	/** The cooldown stamped at the art's last use, or {@code fallback} when none was stamped. */
	public float getLastCooldownSeconds(@Nonnull String techniqueId, float fallback) {
		return this.lastCooldownSeconds.getOrDefault(techniqueId, fallback);
	}

	public void setLastCooldownSeconds(@Nonnull String techniqueId, float seconds) {
		this.lastCooldownSeconds.put(techniqueId, seconds);
	}

	// ── Hotkey binds ─────────────────────────────────────────────────────

	@Nonnull
	public HotkeyModifier getBindModifier(int index) {
		return isValidBindIndex(index) ? this.bindModifiers[index] : HotkeyModifier.ALT;
	}

	@Nonnull
	public HotkeyKey getBindKey(int index) {
		return isValidBindIndex(index) ? this.bindKeys[index] : DEFAULT_BIND_KEYS[0];
	}

	/** The technique id on slot {@code index}, or null when it is unbound. */
	@Nullable
	public String getBindTechnique(int index) {
		return isValidBindIndex(index) ? this.bindTechniques[index] : null;
	}

	/** A null modifier or an out-of-range index is ignored. */
	public void setBindModifier(int index, @Nullable HotkeyModifier modifier) {
		if (!isValidBindIndex(index) || modifier == null) {
			return;
		}
		swapAwayDuplicate(index, modifier, this.bindKeys[index]);
		this.bindModifiers[index] = modifier;
	}

	/** A null key or an out-of-range index is ignored. */
	public void setBindKey(int index, @Nullable HotkeyKey key) {
		if (!isValidBindIndex(index) || key == null) {
			return;
		}
		swapAwayDuplicate(index, this.bindModifiers[index], key);
		this.bindKeys[index] = key;
	}

	/** Blank or null unbinds the slot; an art bound here is removed from any other slot. */
	public void setBindTechnique(int index, @Nullable String techniqueId) {
		if (!isValidBindIndex(index)) {
			return;
		}
		String normalised = techniqueId == null || techniqueId.isBlank() ? null : techniqueId.trim();
		if (normalised != null) {
			for (int other = 0; other < BIND_COUNT; other++) {
				if (other != index && normalised.equals(this.bindTechniques[other])) {
					this.bindTechniques[other] = null;
				}
			}
		}
		this.bindTechniques[index] = normalised;
	}

	/**
	 * The art bound to this chord, or null. Disabled slots and unbound slots never match, so only
	 * chords a player actually bound are ever intercepted.
	 */
	@Nullable
	public String getTechniqueFor(@Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
		if (modifier.isDisabled()) {
			return null;
		}
		for (int index = 0; index < BIND_COUNT; index++) {
			if (this.bindModifiers[index] == modifier && this.bindKeys[index] == key && this.bindTechniques[index] != null) {
				return this.bindTechniques[index];
			}
		}
		return null;
	}

	/**
	 * Keeps each enabled chord on at most one slot: the slot already holding the requested chord
	 * takes the caller slot's current chord. Must run before the new value is written.
	 */
	private void swapAwayDuplicate(int index, @Nonnull HotkeyModifier modifier, @Nonnull HotkeyKey key) {
		if (modifier.isDisabled()) {
			return;
		}
		for (int other = 0; other < BIND_COUNT; other++) {
			if (other != index && this.bindModifiers[other] == modifier && this.bindKeys[other] == key) {
				this.bindModifiers[other] = this.bindModifiers[index];
				this.bindKeys[other] = this.bindKeys[index];
				return;
			}
		}
	}

	private static boolean isValidBindIndex(int index) {
		return index >= 0 && index < BIND_COUNT;
	}

	private String getBindsString() {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < BIND_COUNT; index++) {
			if (index > 0) {
				builder.append(',');
			}
			builder.append(this.bindModifiers[index].name()).append(':').append(this.bindKeys[index].name()).append(':');
			if (this.bindTechniques[index] != null) {
				builder.append(this.bindTechniques[index]);
			}
		}
		return builder.toString();
	}

	private void setBindsString(@Nullable String value) {
		Arrays.fill(this.bindModifiers, HotkeyModifier.ALT);
		System.arraycopy(DEFAULT_BIND_KEYS, 0, this.bindKeys, 0, BIND_COUNT);
		Arrays.fill(this.bindTechniques, null);
		if (value == null || value.isBlank()) {
			return;
		}
		String[] entries = value.split(",", -1);
		for (int index = 0; index < BIND_COUNT && index < entries.length; index++) {
			String[] parts = entries[index].split(":", -1);
			if (parts.length < 3) {
				continue;
			}
			this.bindModifiers[index] = HotkeyModifier.fromName(parts[0]);
			this.bindKeys[index] = HotkeyKey.fromName(parts[1], DEFAULT_BIND_KEYS[index]);
			String techniqueId = parts[2].trim();
			this.bindTechniques[index] = techniqueId.isEmpty() ? null : techniqueId;
		}
	}
}
