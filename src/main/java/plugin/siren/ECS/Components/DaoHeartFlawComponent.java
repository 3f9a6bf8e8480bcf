package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * A flaw in a cultivator's Dao heart, left by breaking a sworn oath: how long it still has to
 * heal, how badly it weakens its bearer, how much it adds to the risk of a Heart-Devil trial,
 * and when its bearer was last reminded of it. The flaw heals by the second; what makes it heal
 * faster (a companion nearby) is the oath rules' business.
 */
public class DaoHeartFlawComponent implements Component<EntityStore> {

	/** Every value persists, so a flaw survives leaving and rejoining. */
	public static final BuilderCodec<DaoHeartFlawComponent> CODEC = BuilderCodec.builder(DaoHeartFlawComponent.class, DaoHeartFlawComponent::new)
		.append(new KeyedCodec<>("RemainingSeconds", Codec.FLOAT), (c, v) -> c.setRemainingSeconds(v), c -> c.remainingSeconds).add()
		.append(new KeyedCodec<>("SeverityPercent", Codec.FLOAT), (c, v) -> c.setSeverityPercent(v), c -> c.severityPercent).add()
		.append(new KeyedCodec<>("HeartDevilRiskIncreasePercent", Codec.FLOAT), (c, v) -> c.setHeartDevilRiskIncreasePercent(v),
			c -> c.heartDevilRiskIncreasePercent).add()
		.append(new KeyedCodec<>("Cause", Codec.STRING), (c, v) -> c.cause = v == null ? "" : v, c -> c.cause).add()
		.append(new KeyedCodec<>("LastReminderMillis", Codec.LONG), (c, v) -> c.lastReminderMillis = v, c -> c.lastReminderMillis).add()
		.build();

	private float remainingSeconds;
	private float severityPercent;
	private float heartDevilRiskIncreasePercent;
	/** What left the flaw (e.g. the broken oath's type), shown to its bearer. */
	@Nonnull
	private String cause = "";
	private long lastReminderMillis;

	public static ComponentType<EntityStore, DaoHeartFlawComponent> getComponentType() {
		return Cultivation.get().getDaoHeartFlawComponentType();
	}

	public DaoHeartFlawComponent() {
	}

	public DaoHeartFlawComponent(@Nonnull DaoHeartFlawComponent other) {
		this.remainingSeconds = other.remainingSeconds;
		this.severityPercent = other.severityPercent;
		this.heartDevilRiskIncreasePercent = other.heartDevilRiskIncreasePercent;
		this.cause = other.cause;
		this.lastReminderMillis = other.lastReminderMillis;
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		return new DaoHeartFlawComponent(this);
	}

	/** A flaw is present while it still has time left to heal. */
	public boolean isActive() {
		return this.remainingSeconds > 0f;
	}

	public float getRemainingSeconds() {
		return this.remainingSeconds;
	}

	/** Stored never below 0. */
	public void setRemainingSeconds(float remainingSeconds) {
		this.remainingSeconds = Math.max(0f, remainingSeconds);
	}

	/**
	 * Heals {@code seconds} of the flaw; returns true on the call that heals it completely, which
	 * also clears its severity and risk.
	 */
	public boolean heal(float seconds) {
		if (!isActive() || seconds <= 0f) {
			return false;
		}
		setRemainingSeconds(this.remainingSeconds - seconds);
		if (isActive()) {
			return false;
		}
		this.severityPercent = 0f;
		this.heartDevilRiskIncreasePercent = 0f;
		return true;
	}

	public float getSeverityPercent() {
		return this.severityPercent;
	}

	/** Clamped to 0..100. */
	public void setSeverityPercent(float severityPercent) {
		this.severityPercent = Math.max(0f, Math.min(100f, severityPercent));
	}

	public float getHeartDevilRiskIncreasePercent() {
		return this.heartDevilRiskIncreasePercent;
	}

	/** Stored never below 0. */
	public void setHeartDevilRiskIncreasePercent(float heartDevilRiskIncreasePercent) {
		this.heartDevilRiskIncreasePercent = Math.max(0f, heartDevilRiskIncreasePercent);
	}

	@Nonnull
	public String getCause() {
		return this.cause;
	}

	public void setCause(@Nullable String cause) {
		this.cause = cause == null ? "" : cause;
	}

	public long getLastReminderMillis() {
		return this.lastReminderMillis;
	}

	public void setLastReminderMillis(long lastReminderMillis) {
		this.lastReminderMillis = lastReminderMillis;
	}
}
