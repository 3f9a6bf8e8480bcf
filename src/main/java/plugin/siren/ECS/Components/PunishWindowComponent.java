/*
 * tracks one timed window tied to a single player's UUID, with a bonus percent. callers open it
 * with an expiry and bonus, test it with isActive or isOpener against their own now, and clear it
 * with consume.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

// punish window credited to one player; active until it expires or is consumed

public class PunishWindowComponent implements Component<EntityStore> {

	/**
	 * a null opener means no window, so isActive is false whatever the expiry holds.
	 */
	@Nullable private UUID openerUuid;
	private long expiresAtMillis;
	private float bonusPercent;

	public static ComponentType<EntityStore, PunishWindowComponent> getComponentType() {
		return Cultivation.get().getPunishWindowComponentType();
	}

	public boolean isActive(long nowMillis) {
		return this.openerUuid != null && nowMillis < this.expiresAtMillis;
	}

	// true if this player owns the active window
	public boolean isOpener(long nowMillis, @Nullable UUID uuid) {
		// isActive runs before equals, so openerUuid is known non-null when it is dereferenced.
		return uuid != null && isActive(nowMillis) && this.openerUuid.equals(uuid);
	}

	public float getBonusPercent() {
		return this.bonusPercent;
	}

	// open or replace; re-opening by same player keeps max bonus
	public void open(@Nullable UUID openerUuid, long expiresAtMillis, float bonusPercent) {
		// the same-opener check reads the system clock, not the new expiry. example: A active with
		// 20, A reopens with 10 keeps 20 with the new expiry; B opening with 10 replaces it with
		// 10.
		if (openerUuid != null && isActive(System.currentTimeMillis()) && openerUuid.equals(this.openerUuid)) {
			bonusPercent = Math.max(bonusPercent, this.bonusPercent);
		}
		this.openerUuid = openerUuid;
		this.expiresAtMillis = expiresAtMillis;
		this.bonusPercent = bonusPercent;
	}

	public void consume() {
		this.openerUuid = null;
		this.expiresAtMillis = 0L;
		this.bonusPercent = 0f;
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		PunishWindowComponent copy = new PunishWindowComponent();
		copy.openerUuid = this.openerUuid;
		copy.expiresAtMillis = this.expiresAtMillis;
		copy.bonusPercent = this.bonusPercent;
		return copy;
	}
}
