package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Technique.ChargedTechniqueEffect;

/**
 * The charge a cultivator is gathering for a charged technique, if any. It is never saved: a
 * charge does not survive leaving the world. TechniqueChargeManager starts, drains, releases and
 * ends it.
 */
public class TechniqueChargeComponent implements Component<EntityStore> {

	/** The technique being charged; null while idle. */
	@Nullable
	private String techniqueId;
	/** What runs on release; held alongside the id so the release needs no lookup. */
	@Nullable
	private ChargedTechniqueEffect effect;
	private long startedAtMillis;
	/** Where the gathering began; moving too far from it scatters the charge. */
	@Nullable
	private Vector3d anchor;
	/** Qi paid when the art was cast, reported with the perform event on release. */
	private float castQiCost;
	/** When the Qi drain was last charged. */
	private long lastDrainMillis;
	/** Whether the cultivator has already been told the charge reached its ceiling. */
	private boolean fullNotified;

	public static ComponentType<EntityStore, TechniqueChargeComponent> getComponentType() {
		return Cultivation.get().getTechniqueChargeComponentType();
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		TechniqueChargeComponent copy = new TechniqueChargeComponent();
		copy.techniqueId = this.techniqueId;
		copy.effect = this.effect;
		copy.startedAtMillis = this.startedAtMillis;
		copy.anchor = this.anchor == null ? null : new Vector3d(this.anchor);
		copy.castQiCost = this.castQiCost;
		copy.lastDrainMillis = this.lastDrainMillis;
		copy.fullNotified = this.fullNotified;
		return copy;
	}

	public boolean isCharging() {
		return this.techniqueId != null;
	}

	public boolean isCharging(@Nonnull String techniqueId) {
		return techniqueId.equals(this.techniqueId);
	}

	@Nullable
	public String getTechniqueId() {
		return this.techniqueId;
	}

	@Nullable
	public ChargedTechniqueEffect getEffect() {
		return this.effect;
	}

	/** Seconds held as of {@code nowMillis}; 0 while idle. */
	public float getChargeSeconds(long nowMillis) {
		if (!isCharging()) {
			return 0f;
		}
		return Math.max(0f, (nowMillis - this.startedAtMillis) / 1000f);
	}

	@Nullable
	public Vector3d getAnchor() {
		return this.anchor;
	}

	public float getCastQiCost() {
		return this.castQiCost;
	}

	public long getLastDrainMillis() {
		return this.lastDrainMillis;
	}

	public void setLastDrainMillis(long lastDrainMillis) {
		this.lastDrainMillis = lastDrainMillis;
	}

	public boolean isFullNotified() {
		return this.fullNotified;
	}

	public void setFullNotified(boolean fullNotified) {
		this.fullNotified = fullNotified;
	}

	/** Begins gathering {@code techniqueId} now, replacing any charge held before. */
	public void start(@Nonnull String techniqueId, @Nonnull ChargedTechniqueEffect effect, long nowMillis,
	                  @Nullable Vector3d anchor, float castQiCost) {
		this.techniqueId = techniqueId;
		this.effect = effect;
		this.startedAtMillis = nowMillis;
		this.anchor = anchor == null ? null : new Vector3d(anchor);
		this.castQiCost = castQiCost;
		this.lastDrainMillis = nowMillis;
		this.fullNotified = false;
	}

	/** Back to idle. */
	public void clear() {
		this.techniqueId = null;
		this.effect = null;
		this.startedAtMillis = 0L;
		this.anchor = null;
		this.castQiCost = 0f;
		this.lastDrainMillis = 0L;
		this.fullNotified = false;
	}
}
