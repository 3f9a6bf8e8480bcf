/*
 * holds five timed technique effects for an entity, each an expiry in milliseconds plus one value:
 * a damage reduction percent, a damage bonus percent, a speed multiplier, a barrier pool and a
 * health bonus. an activate method writes both fields of one effect, an isActive check compares a
 * caller-supplied now against its expiry, and clear methods, where present, reset both. clone
 * copies all ten fields.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

public class TechniqueBuffComponent implements Component<EntityStore> {
	public static ComponentType<EntityStore, TechniqueBuffComponent> getComponentType() {
		return Cultivation.get().getTechniqueBuffComponentType();
	}

	/**
	 * expiries default to 0, so every effect starts inactive for any non-negative now; iron body
	 * and qi infusion have no clear method and lapse only by time.
	 */
	private long ironBodyExpiresAtMillis;
	private float ironBodyReductionPercent;
	private long qiInfusionExpiresAtMillis;
	private float qiInfusionDamageBonusPercent;
	private long cloudStepExpiresAtMillis;
	/**
	 * starts at 1.0 rather than 0 so an unset or cleared cloud step reads as normal speed.
	 */
	private float cloudStepSpeedMultiplier = 1.0f;
	private long qiBarrierExpiresAtMillis;
	private float qiBarrierRemaining;
	private long hundredTrialsExpiresAtMillis;
	private float hundredTrialsHealthBonus;

	public boolean isIronBodyActive(long nowMillis) {
		// the expiry instant itself counts as inactive; every effect uses this same strict check.
		return nowMillis < this.ironBodyExpiresAtMillis;
	}

	public float getIronBodyReductionPercent() {
		return this.ironBodyReductionPercent;
	}

	/**
	 * reactivation overwrites both fields, so a weaker or shorter cast replaces a stronger one.
	 */
	public void activateIronBody(long expiresAtMillis, float reductionPercent) {
		this.ironBodyExpiresAtMillis = expiresAtMillis;
		this.ironBodyReductionPercent = reductionPercent;
	}

	public boolean isQiInfusionActive(long nowMillis) {
		return nowMillis < this.qiInfusionExpiresAtMillis;
	}

	public float getQiInfusionDamageBonusPercent() {
		return this.qiInfusionDamageBonusPercent;
	}

	public void activateQiInfusion(long expiresAtMillis, float damageBonusPercent) {
		this.qiInfusionExpiresAtMillis = expiresAtMillis;
		this.qiInfusionDamageBonusPercent = damageBonusPercent;
	}

	public long getCloudStepExpiresAtMillis() {
		return this.cloudStepExpiresAtMillis;
	}

	public boolean isCloudStepActive(long nowMillis) {
		return nowMillis < this.cloudStepExpiresAtMillis;
	}

	public float getCloudStepSpeedMultiplier() {
		return this.cloudStepSpeedMultiplier;
	}

	public void activateCloudStep(long expiresAtMillis, float speedMultiplier) {
		this.cloudStepExpiresAtMillis = expiresAtMillis;
		this.cloudStepSpeedMultiplier = speedMultiplier;
	}

	public void clearCloudStep() {
		this.cloudStepExpiresAtMillis = 0L;
		this.cloudStepSpeedMultiplier = 1.0f;
	}

	public long getQiBarrierExpiresAtMillis() {
		return this.qiBarrierExpiresAtMillis;
	}

	public boolean isQiBarrierActive(long nowMillis) {
		// a barrier ends by time or once its whole pool is absorbed, whichever comes first.
		return nowMillis < this.qiBarrierExpiresAtMillis && this.qiBarrierRemaining > 0f;
	}

	public float getQiBarrierRemaining() {
		return this.qiBarrierRemaining;
	}

	public void activateQiBarrier(long expiresAtMillis, float amount) {
		this.qiBarrierExpiresAtMillis = expiresAtMillis;
		this.qiBarrierRemaining = amount;
	}

	// absorb up to amount damage, return how much was soaked
	public float absorbQiBarrier(float amount) {
		// example: remaining 30 and incoming 50 absorbs 30 and leaves 0, so the barrier turns
		// inactive and 20 stays unabsorbed for the caller; expiry is not checked here, so a
		// timed-out barrier with pool left still absorbs unless isQiBarrierActive is tested first.
		float absorbed = Math.min(this.qiBarrierRemaining, amount);
		this.qiBarrierRemaining -= absorbed;
		return absorbed;
	}

	public void clearQiBarrier() {
		this.qiBarrierExpiresAtMillis = 0L;
		this.qiBarrierRemaining = 0f;
	}

	public long getHundredTrialsExpiresAtMillis() {
		return this.hundredTrialsExpiresAtMillis;
	}

	public boolean isHundredTrialsActive(long nowMillis) {
		return nowMillis < this.hundredTrialsExpiresAtMillis;
	}

	public float getHundredTrialsHealthBonus() {
		return this.hundredTrialsHealthBonus;
	}

	public void activateHundredTrials(long expiresAtMillis, float healthBonus) {
		this.hundredTrialsExpiresAtMillis = expiresAtMillis;
		this.hundredTrialsHealthBonus = healthBonus;
	}

	public void clearHundredTrials() {
		this.hundredTrialsExpiresAtMillis = 0L;
		this.hundredTrialsHealthBonus = 0f;
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		TechniqueBuffComponent copy = new TechniqueBuffComponent();
		copy.ironBodyExpiresAtMillis = this.ironBodyExpiresAtMillis;
		copy.ironBodyReductionPercent = this.ironBodyReductionPercent;
		copy.qiInfusionExpiresAtMillis = this.qiInfusionExpiresAtMillis;
		copy.qiInfusionDamageBonusPercent = this.qiInfusionDamageBonusPercent;
		copy.cloudStepExpiresAtMillis = this.cloudStepExpiresAtMillis;
		copy.cloudStepSpeedMultiplier = this.cloudStepSpeedMultiplier;
		copy.qiBarrierExpiresAtMillis = this.qiBarrierExpiresAtMillis;
		copy.qiBarrierRemaining = this.qiBarrierRemaining;
		copy.hundredTrialsExpiresAtMillis = this.hundredTrialsExpiresAtMillis;
		copy.hundredTrialsHealthBonus = this.hundredTrialsHealthBonus;
		return copy;
	}
}
