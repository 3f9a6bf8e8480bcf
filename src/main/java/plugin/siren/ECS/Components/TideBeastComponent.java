package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Marks an entity as part of a beast tide: a wave beast, the wave's Tide Lord, or the tide's
 * beacon. It carries the id of the assault it belongs to and the beast's size scale, which sets
 * how much integrity a breach by it costs.
 *
 * <p>Never persisted: the spawn tag also adds the non-serialized marker, so no tide entity
 * outlives a restart detached from its assault.
 */
public class TideBeastComponent implements Component<EntityStore> {
	/** What the tagged entity is within its assault. */
	public enum Role {
		/** An ordinary wave beast. */
		BEAST,
		/** The final wave's scaled-up leader. */
		LORD,
		/** The tide's rallying beacon; defenders break it to end the tide early. */
		BEACON
	}

	private String assaultId = "";
	private Role role = Role.BEAST;
	private float scale = 1.0f;

	@Nonnull
	public static ComponentType<EntityStore, TideBeastComponent> getComponentType() {
		return Cultivation.get().getTideBeastComponentType();
	}

	/**
	 * Leaves the assault id empty; the registry uses this to build the component.
	 */
	public TideBeastComponent() {}

	public TideBeastComponent(@Nonnull String assaultId, @Nonnull Role role, float scale) {
		this.assaultId = assaultId;
		this.role = role;
		this.scale = scale;
	}

	@Nonnull
	public String getAssaultId() {
		return this.assaultId;
	}

	/** True for the beacon, false for wave beasts and the lord. */
	public boolean isBeacon() {
		return this.role == Role.BEACON;
	}

	public float getScale() {
		return this.scale;
	}

	@Nonnull
	@Override
	public Component<EntityStore> clone() {
		return new TideBeastComponent(this.assaultId, this.role, this.scale);
	}
}
