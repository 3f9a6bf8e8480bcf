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
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * A cultivator's Dao comprehension: the Heavenly Dao, the comprehension of each Personal Dao
 * (Way) by key, which Ways are manifested or set aside, and the timers of the enlightenment and
 * set-aside cooldowns. The rules live in DaoComprehensionManager.
 */
public class DaoComprehensionComponent implements Component<EntityStore> {

	/**
	 * Comprehension is saved as "key=amount" entries; malformed entries are dropped. Manifested
	 * and set-aside keys are saved as plain lists in the order they happened.
	 */
	public static final BuilderCodec<DaoComprehensionComponent> CODEC = BuilderCodec.builder(DaoComprehensionComponent.class, DaoComprehensionComponent::new)
		.append(new KeyedCodec<>("Heavenly", Codec.FLOAT), (c, v) -> c.heavenly = Math.max(0f, v), c -> c.heavenly).add()
		.append(new KeyedCodec<>("Personal", new ArrayCodec<>(Codec.STRING, String[]::new)), (c, v) -> c.setPersonalEntries(v),
			DaoComprehensionComponent::getPersonalEntries).add()
		.append(new KeyedCodec<>("Manifested", new ArrayCodec<>(Codec.STRING, String[]::new)),
			(c, v) -> c.manifested.addAll(Arrays.asList(v)), c -> c.manifested.toArray(new String[0])).add()
		.append(new KeyedCodec<>("SetAside", new ArrayCodec<>(Codec.STRING, String[]::new)),
			(c, v) -> c.setAside.addAll(Arrays.asList(v)), c -> c.setAside.toArray(new String[0])).add()
		.append(new KeyedCodec<>("SetAsideCooldownUntilMillis", Codec.LONG), (c, v) -> c.setAsideCooldownUntilMillis = v,
			c -> c.setAsideCooldownUntilMillis).add()
		.append(new KeyedCodec<>("LastEnlightenmentMillis", Codec.LONG), (c, v) -> c.lastEnlightenmentMillis = v,
			c -> c.lastEnlightenmentMillis).add()
		.append(new KeyedCodec<>("DevilDecayCheckedMillis", Codec.LONG), (c, v) -> c.devilDecayCheckedMillis = v,
			c -> c.devilDecayCheckedMillis).add()
		.build();

	private float heavenly;
	/** Insertion order keeps the saved list in the order the Ways were first touched. */
	private final Map<String, Float> personal = new LinkedHashMap<>();
	private final Set<String> manifested = new LinkedHashSet<>();
	/** Ways the cultivator put down; they do not manifest again on their own. */
	private final Set<String> setAside = new LinkedHashSet<>();
	/** Until this moment no Way may manifest into a slot a set-aside freed. */
	private long setAsideCooldownUntilMillis;
	private long lastEnlightenmentMillis;
	/** When the Devil Dao's hunger was last charged. */
	private long devilDecayCheckedMillis;

	public static ComponentType<EntityStore, DaoComprehensionComponent> getComponentType() {
		return Cultivation.get().getDaoComprehensionComponentType();
	}

	public DaoComprehensionComponent() {
	}

	/** A deep copy; the copy's collections are its own. */
	public DaoComprehensionComponent(@Nonnull DaoComprehensionComponent other) {
		this.heavenly = other.heavenly;
		this.personal.putAll(other.personal);
		this.manifested.addAll(other.manifested);
		this.setAside.addAll(other.setAside);
		this.setAsideCooldownUntilMillis = other.setAsideCooldownUntilMillis;
		this.lastEnlightenmentMillis = other.lastEnlightenmentMillis;
		this.devilDecayCheckedMillis = other.devilDecayCheckedMillis;
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		return new DaoComprehensionComponent(this);
	}

	public float getHeavenly() {
		return this.heavenly;
	}

	public void setHeavenly(float heavenly) {
		this.heavenly = Math.max(0f, heavenly);
	}

	/** Comprehension of the Way {@code key}; 0 when never touched. */
	public float getPersonalComprehension(@Nonnull String key) {
		return this.personal.getOrDefault(key, 0f);
	}

	/** Stored never below 0. */
	public void setPersonalComprehension(@Nonnull String key, float value) {
		this.personal.put(key, Math.max(0f, value));
	}

	/** Every Way with any comprehension at all, as a read-only view. */
	@Nonnull
	public Set<String> getComprehendedKeys() {
		Set<String> keys = new LinkedHashSet<>();
		for (Map.Entry<String, Float> entry : this.personal.entrySet()) {
			if (entry.getValue() > 0f) {
				keys.add(entry.getKey());
			}
		}
		return Collections.unmodifiableSet(keys);
	}

	/** The manifested Ways, in the order they manifested, as a read-only view. */
	@Nonnull
	public Set<String> getManifestedKeys() {
		return Collections.unmodifiableSet(this.manifested);
	}

	public boolean isManifested(@Nonnull String key) {
		return this.manifested.contains(key);
	}

	/** Manifests {@code key}, lifting any set-aside mark it carried. */
	public void manifest(@Nonnull String key) {
		this.setAside.remove(key);
		this.manifested.add(key);
	}

	/** Unmanifests {@code key} without marking it set aside. Returns false when it was not manifested. */
	public boolean unmanifest(@Nonnull String key) {
		return this.manifested.remove(key);
	}

	/** Unmanifests {@code key} and marks it set aside. Returns false when it was not manifested. */
	public boolean setAside(@Nonnull String key) {
		if (!this.manifested.remove(key)) {
			return false;
		}
		this.setAside.add(key);
		return true;
	}

	public boolean isSetAside(@Nonnull String key) {
		return this.setAside.contains(key);
	}

	public long getSetAsideCooldownUntilMillis() {
		return this.setAsideCooldownUntilMillis;
	}

	public void setSetAsideCooldownUntilMillis(long setAsideCooldownUntilMillis) {
		this.setAsideCooldownUntilMillis = setAsideCooldownUntilMillis;
	}

	public long getLastEnlightenmentMillis() {
		return this.lastEnlightenmentMillis;
	}

	public void setLastEnlightenmentMillis(long lastEnlightenmentMillis) {
		this.lastEnlightenmentMillis = lastEnlightenmentMillis;
	}

	public long getDevilDecayCheckedMillis() {
		return this.devilDecayCheckedMillis;
	}

	public void setDevilDecayCheckedMillis(long devilDecayCheckedMillis) {
		this.devilDecayCheckedMillis = devilDecayCheckedMillis;
	}

	private String[] getPersonalEntries() {
		String[] entries = new String[this.personal.size()];
		int index = 0;
		for (Map.Entry<String, Float> entry : this.personal.entrySet()) {
			entries[index++] = entry.getKey() + "=" + entry.getValue();
		}
		return entries;
	}

	private void setPersonalEntries(@Nullable String[] entries) {
		this.personal.clear();
		if (entries == null) {
			return;
		}
		for (String entry : entries) {
			if (entry == null) {
				continue;
			}
			int split = entry.lastIndexOf('=');
			if (split <= 0) {
				continue;
			}
			try {
				float value = Float.parseFloat(entry.substring(split + 1).trim());
				this.personal.put(entry.substring(0, split).trim(), Math.max(0f, value));
			} catch (NumberFormatException ignored) {
				// An unreadable amount drops just that entry.
			}
		}
	}
}
