package com.hypixel.hytale.server.core.modules.entitystats.modifier;

// Stand-in for the game server class of this name (see stubs/README.md).
/**
 * A fixed modifier. On a bound, every ADDITIVE amount is added to the base first, then the sum is
 * multiplied by every MULTIPLICATIVE amount.
 */
public class StaticModifier extends Modifier {
	private final CalculationType calculationType;
	private final float amount;

	public StaticModifier(ModifierTarget target, CalculationType calculationType, float amount) {
		super(target);
		this.calculationType = calculationType;
		this.amount = amount;
	}

	public CalculationType getCalculationType() {
		return this.calculationType;
	}

	public float getAmount() {
		return this.amount;
	}

	@Override
	public String toString() {
		return "StaticModifier[" + this.getTarget() + " " + this.calculationType + " " + this.amount + "]";
	}

	public enum CalculationType {
		ADDITIVE, MULTIPLICATIVE
	}
}
