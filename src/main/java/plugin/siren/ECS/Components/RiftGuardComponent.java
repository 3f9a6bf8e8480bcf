/*
 * marks an entity as tied to a rift by an id string, with a flag for whether it is the warden. it
 * holds only these two values, set through the constructor or setters, and clone copies both.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

public class RiftGuardComponent implements Component<EntityStore> {
	private String riftId = "";
	private boolean warden;

	@Nonnull
	public static ComponentType<EntityStore, RiftGuardComponent> getComponentType() {
		return Cultivation.get().getRiftGuardComponentType();
	}

	public RiftGuardComponent() {}

	public RiftGuardComponent(@Nonnull String riftId, boolean warden) {
		this.riftId = riftId;
		this.warden = warden;
	}

	@Nonnull
	public String getRiftId() {
		return this.riftId;
	}

	public void setRiftId(@Nonnull String riftId) {
		this.riftId = riftId;
	}

	public boolean isWarden() {
		return this.warden;
	}

	public void setWarden(boolean warden) {
		this.warden = warden;
	}

	@Nonnull
	@Override
	public Component<EntityStore> clone() {
		RiftGuardComponent copy = new RiftGuardComponent();
		copy.riftId = this.riftId;
		copy.warden = this.warden;
		return copy;
	}
}
