package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;

/**
 * A cultivator's Dao: the chosen spiritual root, the affinity gathered toward every element, the
 * Yin/Yang balance, PK karma, and the path last announced to them. The rules that change these
 * values live in DaoManager; this class only holds and clamps them.
 */
public class DaoComponent implements Component<EntityStore> {

	/**
	 * The root and the path are saved by constant name, so a name that no longer resolves reads
	 * back as no root / unaligned. Affinities are saved as "ELEMENT=amount" entries; malformed
	 * entries are skipped.
	 */
	public static final BuilderCodec<DaoComponent> CODEC = BuilderCodec.builder(DaoComponent.class, DaoComponent::new)
		.append(new KeyedCodec<>("ChosenElement", Codec.STRING), (c, v) -> c.chosenElement = DaoElement.fromName(v),
			c -> c.chosenElement == null ? "" : c.chosenElement.name()).add()
		.append(new KeyedCodec<>("Affinities", new ArrayCodec<>(Codec.STRING, String[]::new)), (c, v) -> c.setAffinityEntries(v),
			DaoComponent::getAffinityEntries).add()
		.append(new KeyedCodec<>("YinPercent", Codec.FLOAT), (c, v) -> c.setYinPercent(v), c -> c.yinPercent).add()
		.append(new KeyedCodec<>("Karma", Codec.FLOAT), (c, v) -> c.karma = Math.max(0f, v), c -> c.karma).add()
		.append(new KeyedCodec<>("KarmaUpdatedAtMillis", Codec.LONG), (c, v) -> c.karmaUpdatedAtMillis = v, c -> c.karmaUpdatedAtMillis).add()
		.append(new KeyedCodec<>("LastSwitchMillis", Codec.LONG), (c, v) -> c.lastSwitchMillis = v, c -> c.lastSwitchMillis).add()
		.append(new KeyedCodec<>("Path", Codec.STRING), (c, v) -> c.path = parsePath(v), c -> c.path.name()).add()
		.build();

	/** The centre of the Yin/Yang balance: 50 % Yin, 50 % Yang. */
	public static final float BALANCED_YIN_PERCENT = 50f;

	@Nullable
	private DaoElement chosenElement;
	private final Map<DaoElement, Float> affinities = new EnumMap<>(DaoElement.class);
	private float yinPercent = BALANCED_YIN_PERCENT;
	private float karma;
	/** When karma was last decayed or raised; the next decay counts the hours since. */
	private long karmaUpdatedAtMillis;
	/** When the root was last changed by choice; 0 means never, so the first switch is free of cooldown. */
	private long lastSwitchMillis;
	/** The path the cultivator was last told they walk, so a change is announced only once. */
	@Nonnull
	private CultivationPath path = CultivationPath.UNALIGNED;

	public static ComponentType<EntityStore, DaoComponent> getComponentType() {
		return Cultivation.get().getDaoComponentType();
	}

	public DaoComponent() {
	}

	/** A deep copy, so profiles never share the live affinity map. */
	public DaoComponent(@Nonnull DaoComponent other) {
		this.chosenElement = other.chosenElement;
		this.affinities.putAll(other.affinities);
		this.yinPercent = other.yinPercent;
		this.karma = other.karma;
		this.karmaUpdatedAtMillis = other.karmaUpdatedAtMillis;
		this.lastSwitchMillis = other.lastSwitchMillis;
		this.path = other.path;
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		return new DaoComponent(this);
	}

	/** The spiritual root, or null while none has been chosen. */
	@Nullable
	public DaoElement getChosenElement() {
		return this.chosenElement;
	}

	public void setChosenElement(@Nullable DaoElement element) {
		this.chosenElement = element;
	}

	/** Affinity gathered toward {@code element}; 0 when none. */
	public float getAffinity(@Nonnull DaoElement element) {
		return this.affinities.getOrDefault(element, 0f);
	}

	/** Adds {@code amount} (never below 0 in total) and returns the new affinity. */
	public float addAffinity(@Nonnull DaoElement element, float amount) {
		float value = Math.max(0f, getAffinity(element) + amount);
		this.affinities.put(element, value);
		return value;
	}

	/** Percent Yin, 0..100; 50 is balanced. */
	public float getYinPercent() {
		return this.yinPercent;
	}

	/** Stored clamped to 0..100; NaN is treated as balanced. */
	public void setYinPercent(float yinPercent) {
		this.yinPercent = Float.isNaN(yinPercent) ? BALANCED_YIN_PERCENT : Math.max(0f, Math.min(100f, yinPercent));
	}

	public float getKarma() {
		return this.karma;
	}

	/** Negative karma is stored as 0. */
	public void setKarma(float karma) {
		this.karma = Math.max(0f, karma);
	}

	public long getKarmaUpdatedAtMillis() {
		return this.karmaUpdatedAtMillis;
	}

	public void setKarmaUpdatedAtMillis(long karmaUpdatedAtMillis) {
		this.karmaUpdatedAtMillis = karmaUpdatedAtMillis;
	}

	public long getLastSwitchMillis() {
		return this.lastSwitchMillis;
	}

	public void setLastSwitchMillis(long lastSwitchMillis) {
		this.lastSwitchMillis = lastSwitchMillis;
	}

	@Nonnull
	public CultivationPath getPath() {
		return this.path;
	}

	public void setPath(@Nullable CultivationPath path) {
		this.path = path == null ? CultivationPath.UNALIGNED : path;
	}

	private String[] getAffinityEntries() {
		String[] entries = new String[this.affinities.size()];
		int index = 0;
		for (Map.Entry<DaoElement, Float> entry : this.affinities.entrySet()) {
			entries[index++] = entry.getKey().name() + "=" + entry.getValue();
		}
		return entries;
	}

	private void setAffinityEntries(@Nullable String[] entries) {
		this.affinities.clear();
		if (entries == null) {
			return;
		}
		for (String entry : entries) {
			if (entry == null) {
				continue;
			}
			int split = entry.indexOf('=');
			if (split <= 0) {
				continue;
			}
			DaoElement element = DaoElement.fromName(entry.substring(0, split));
			if (element == null) {
				continue;
			}
			try {
				float value = Float.parseFloat(entry.substring(split + 1).trim());
				if (value > 0f) {
					this.affinities.put(element, value);
				}
			} catch (NumberFormatException ignored) {
				// An unreadable amount drops just that entry.
			}
		}
	}

	@Nonnull
	private static CultivationPath parsePath(@Nullable String name) {
		if (name == null || name.isBlank()) {
			return CultivationPath.UNALIGNED;
		}
		for (CultivationPath candidate : CultivationPath.values()) {
			if (candidate.name().equalsIgnoreCase(name.trim())) {
				return candidate;
			}
		}
		return CultivationPath.UNALIGNED;
	}
}
