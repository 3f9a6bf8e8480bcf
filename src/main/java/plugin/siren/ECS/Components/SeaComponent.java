package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;

/**
 * A player's Sea of Consciousness bookkeeping: where to send them back to when they leave their
 * Sea, when they last entered it, the weather their Sea was last stamped with, and which realm
 * stages of its landmark geometry have been carved (one bit per realm ordinal).
 */
public class SeaComponent implements Component<EntityStore> {
	/**
	 * Everything is persisted, so a player who logs out inside their Sea still has a return point
	 * and their Sea keeps its carved stages across restarts.
	 */
	public static final BuilderCodec<SeaComponent> CODEC = BuilderCodec.builder(SeaComponent.class, SeaComponent::new)
		.append(new KeyedCodec<>("ReturnWorldUuid", Codec.STRING), (c, v) -> c.returnWorldUuid = v, c -> c.returnWorldUuid).add()
		.append(new KeyedCodec<>("ReturnX", Codec.DOUBLE), (c, v) -> c.returnX = v, c -> c.returnX).add()
		.append(new KeyedCodec<>("ReturnY", Codec.DOUBLE), (c, v) -> c.returnY = v, c -> c.returnY).add()
		.append(new KeyedCodec<>("ReturnZ", Codec.DOUBLE), (c, v) -> c.returnZ = v, c -> c.returnZ).add()
		.append(new KeyedCodec<>("ReturnYaw", Codec.FLOAT), (c, v) -> c.returnYaw = v, c -> c.returnYaw).add()
		.append(new KeyedCodec<>("ReturnPitch", Codec.FLOAT), (c, v) -> c.returnPitch = v, c -> c.returnPitch).add()
		.append(new KeyedCodec<>("LastEnteredMillis", Codec.LONG), (c, v) -> c.lastEnteredMillis = v, c -> c.lastEnteredMillis).add()
		.append(new KeyedCodec<>("WeatherElement", Codec.STRING), (c, v) -> c.weatherElement = v, c -> c.weatherElement).add()
		.append(new KeyedCodec<>("CarvedStageMask", Codec.INTEGER), (c, v) -> c.carvedStageMask = v, c -> c.carvedStageMask).add()
		.append(new KeyedCodec<>("GeometryVersion", Codec.INTEGER), (c, v) -> c.geometryVersion = v, c -> c.geometryVersion).add()
		.build();

	/** Config UUID string of the world the player entered from; empty when none was recorded. */
	private String returnWorldUuid = "";
	private double returnX;
	private double returnY;
	private double returnZ;
	private float returnYaw;
	private float returnPitch;
	private long lastEnteredMillis;
	/** Weather id last stamped on the player's Sea world, e.g. "Cultivation_Sea_Default". */
	private String weatherElement = "";
	/** Bit n set means the stage for realm ordinal n has been carved. */
	private int carvedStageMask;
	/** Geometry layout version the carved bits were made under; 0 for data older than versioning. */
	private int geometryVersion;

	@Nonnull
	public static ComponentType<EntityStore, SeaComponent> getComponentType() {
		return Cultivation.get().getSeaComponentType();
	}

	public SeaComponent() {}

	public SeaComponent(@Nonnull SeaComponent other) {
		this.returnWorldUuid = other.returnWorldUuid;
		this.returnX = other.returnX;
		this.returnY = other.returnY;
		this.returnZ = other.returnZ;
		this.returnYaw = other.returnYaw;
		this.returnPitch = other.returnPitch;
		this.lastEnteredMillis = other.lastEnteredMillis;
		this.weatherElement = other.weatherElement;
		this.carvedStageMask = other.carvedStageMask;
		this.geometryVersion = other.geometryVersion;
	}

	@Nonnull
	@Override
	public Component<EntityStore> clone() {
		return new SeaComponent(this);
	}

	/** Never null; an empty string means no return world is recorded. */
	@Nonnull
	public String getReturnWorldUuid() {
		return this.returnWorldUuid == null ? "" : this.returnWorldUuid;
	}

	/** Records the world (by config UUID string) and the spot the player left from. */
	public void setReturnPoint(@Nonnull String worldUuid, @Nonnull Transform transform) {
		this.returnWorldUuid = worldUuid;
		Vector3d pos = transform.getPosition();
		this.returnX = pos.x;
		this.returnY = pos.y;
		this.returnZ = pos.z;
		this.returnYaw = transform.getRotation().getYaw();
		this.returnPitch = transform.getRotation().getPitch();
	}

	/** The recorded return spot, or null while no return world is recorded. */
	@Nullable
	public Transform toReturnTransform() {
		if (getReturnWorldUuid().isEmpty()) {
			return null;
		}
		return new Transform(this.returnX, this.returnY, this.returnZ, this.returnYaw, this.returnPitch, 0f);
	}

	public long getLastEnteredMillis() {
		return this.lastEnteredMillis;
	}

	public void setLastEnteredMillis(long lastEnteredMillis) {
		this.lastEnteredMillis = lastEnteredMillis;
	}

	@Nonnull
	public String getWeatherElement() {
		return this.weatherElement == null ? "" : this.weatherElement;
	}

	public void setWeatherElement(@Nonnull String weatherElement) {
		this.weatherElement = weatherElement;
	}

	public int getCarvedStageMask() {
		return this.carvedStageMask;
	}

	public void setCarvedStageMask(int carvedStageMask) {
		this.carvedStageMask = carvedStageMask;
	}

	/** Ordinals outside 0..31 have no bit and never count as carved. */
	public boolean isStageCarved(int stageOrdinal) {
		if (stageOrdinal < 0 || stageOrdinal >= Integer.SIZE) {
			return false;
		}
		return (this.carvedStageMask & (1 << stageOrdinal)) != 0;
	}

	public void markStageCarved(int stageOrdinal) {
		if (stageOrdinal < 0 || stageOrdinal >= Integer.SIZE) {
			return;
		}
		this.carvedStageMask |= 1 << stageOrdinal;
	}

	public int getGeometryVersion() {
		return this.geometryVersion;
	}

	public void setGeometryVersion(int geometryVersion) {
		this.geometryVersion = geometryVersion;
	}
}
