/*
 * holds three percent values for weapon spirit perks: bonus to damage dealt, reduction of damage
 * taken and reduction of charge time. unlike the timed buff components, none of them has an
 * expiry.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

public class WeaponSpiritPerkComponent implements Component<EntityStore> {
	/**
	 * all three default to 0 and the setters store any value as given, with no clamping to a
	 * range.
	 */
	private float damageDealtBonusPercent;
	private float damageTakenReductionPercent;
	private float chargeTimeReductionPercent;

	@Nonnull
	public static ComponentType<EntityStore, WeaponSpiritPerkComponent> getComponentType() {
		return Cultivation.get().getWeaponSpiritPerkComponentType();
	}

	public float getDamageDealtBonusPercent() {
		return this.damageDealtBonusPercent;
	}

	public void setDamageDealtBonusPercent(float value) {
		this.damageDealtBonusPercent = value;
	}

	public float getDamageTakenReductionPercent() {
		return this.damageTakenReductionPercent;
	}

	public void setDamageTakenReductionPercent(float value) {
		this.damageTakenReductionPercent = value;
	}

	public float getChargeTimeReductionPercent() {
		return this.chargeTimeReductionPercent;
	}

	public void setChargeTimeReductionPercent(float value) {
		this.chargeTimeReductionPercent = value;
	}

	@Nonnull
	@Override
	public Component<EntityStore> clone() {
		// a fresh instance receives each field, so the copy and original change independently.
		WeaponSpiritPerkComponent copy = new WeaponSpiritPerkComponent();
		copy.damageDealtBonusPercent = this.damageDealtBonusPercent;
		copy.damageTakenReductionPercent = this.damageTakenReductionPercent;
		copy.chargeTimeReductionPercent = this.chargeTimeReductionPercent;
		return copy;
	}
}
