package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Mastery of each technique a cultivator has used: its rung on the ladder, the XP it has banked
 * and the extra manuals studied into it. The ladder's rules live in TechniqueMasteryManager.
 */
public class TechniqueMasteryComponent implements Component<EntityStore> {

	/**
	 * Saved as "techniqueId=stage:xp:manuals" entries; a malformed entry is dropped and that art
	 * starts over at the first rung.
	 */
	public static final BuilderCodec<TechniqueMasteryComponent> CODEC = BuilderCodec.builder(TechniqueMasteryComponent.class, TechniqueMasteryComponent::new)
		.append(new KeyedCodec<>("Progress", new ArrayCodec<>(Codec.STRING, String[]::new)),
			(c, v) -> c.setEntries(v), TechniqueMasteryComponent::getEntries).add()
		.build();

	/** One art's climb up the mastery ladder. */
	public static final class Progress {
		private int stage;
		private float xp;
		private int manuals;

		private Progress() {
		}

		private Progress(@Nonnull Progress other) {
			this.stage = other.stage;
			this.xp = other.xp;
			this.manuals = other.manuals;
		}

		public int getStage() {
			return this.stage;
		}

		/** Negative stages are stored as 0. */
		public void setStage(int stage) {
			this.stage = Math.max(0, stage);
		}

		public float getXp() {
			return this.xp;
		}

		/** XP never drops below 0, whatever a negative gain asks. */
		public void addXp(float amount) {
			this.xp = Math.max(0f, this.xp + amount);
		}

		public int getManuals() {
			return this.manuals;
		}

		public void addManual() {
			this.manuals++;
		}
	}

	private final Map<String, Progress> progress = new LinkedHashMap<>();

	public static ComponentType<EntityStore, TechniqueMasteryComponent> getComponentType() {
		return Cultivation.get().getTechniqueMasteryComponentType();
	}

	public TechniqueMasteryComponent() {
	}

	/** A deep copy; each Progress is copied, never shared. */
	public TechniqueMasteryComponent(@Nonnull TechniqueMasteryComponent other) {
		for (Map.Entry<String, Progress> entry : other.progress.entrySet()) {
			this.progress.put(entry.getKey(), new Progress(entry.getValue()));
		}
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		return new TechniqueMasteryComponent(this);
	}

	/** The art's progress, created at the first rung when it has none yet. */
	@Nonnull
	public Progress getOrCreate(@Nonnull String techniqueId) {
		return this.progress.computeIfAbsent(techniqueId, id -> new Progress());
	}

	/** The art's stored rung; 0 for an art never used. */
	public int getStage(@Nonnull String techniqueId) {
		Progress entry = this.progress.get(techniqueId);
		return entry == null ? 0 : entry.stage;
	}

	private String[] getEntries() {
		String[] entries = new String[this.progress.size()];
		int index = 0;
		for (Map.Entry<String, Progress> entry : this.progress.entrySet()) {
			Progress value = entry.getValue();
			entries[index++] = entry.getKey() + "=" + value.stage + ":" + value.xp + ":" + value.manuals;
		}
		return entries;
	}

	private void setEntries(@Nullable String[] entries) {
		this.progress.clear();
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
			String[] parts = entry.substring(split + 1).split(":", -1);
			if (parts.length < 3) {
				continue;
			}
			try {
				Progress value = new Progress();
				value.setStage(Integer.parseInt(parts[0].trim()));
				value.addXp(Float.parseFloat(parts[1].trim()));
				value.manuals = Math.max(0, Integer.parseInt(parts[2].trim()));
				this.progress.put(entry.substring(0, split).trim(), value);
			} catch (NumberFormatException ignored) {
				// An unreadable entry drops just that art's progress.
			}
		}
	}
}
