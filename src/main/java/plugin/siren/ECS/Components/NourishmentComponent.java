/*
 * holds four timed multipliers for an entity (qi gain, meditation qi, damage taken, damage dealt),
 * each a float paired with a millisecond expiry. a setter writes a multiplier and its expiry
 * together, and the matching getActive method compares them against a caller-supplied now, falling
 * back to 1.0 once the expiry is reached. CODEC saves and loads all eight fields, and clone goes
 * through the copy constructor, so both carry the same state.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

public class NourishmentComponent implements Component<EntityStore> {
	/**
	 * every multiplier and every expiry is written under its own key, so a loaded component
	 * resumes with its buffs and their expiry times intact.
	 */
	public static final BuilderCodec<NourishmentComponent> CODEC = BuilderCodec.builder(NourishmentComponent.class, NourishmentComponent::new)
		.append(new KeyedCodec<>("QiGainMultiplier", Codec.FLOAT), (c, v) -> c.qiGainMultiplier = v, c -> c.qiGainMultiplier).add()
		.append(new KeyedCodec<>("QiGainExpiresAtMillis", Codec.LONG), (c, v) -> c.qiGainExpiresAtMillis = v, c -> c.qiGainExpiresAtMillis).add()
		.append(new KeyedCodec<>("MeditationQiMultiplier", Codec.FLOAT), (c, v) -> c.meditationQiMultiplier = v, c -> c.meditationQiMultiplier).add()
		.append(new KeyedCodec<>("MeditationQiExpiresAtMillis", Codec.LONG), (c, v) -> c.meditationQiExpiresAtMillis = v, c -> c.meditationQiExpiresAtMillis).add()
		.append(new KeyedCodec<>("DamageTakenMultiplier", Codec.FLOAT), (c, v) -> c.damageTakenMultiplier = v, c -> c.damageTakenMultiplier).add()
		.append(new KeyedCodec<>("DamageTakenExpiresAtMillis", Codec.LONG), (c, v) -> c.damageTakenExpiresAtMillis = v, c -> c.damageTakenExpiresAtMillis).add()
		.append(new KeyedCodec<>("DamageDealtMultiplier", Codec.FLOAT), (c, v) -> c.damageDealtMultiplier = v, c -> c.damageDealtMultiplier).add()
		.append(new KeyedCodec<>("DamageDealtExpiresAtMillis", Codec.LONG), (c, v) -> c.damageDealtExpiresAtMillis = v, c -> c.damageDealtExpiresAtMillis).add()
		.build();

	/**
	 * stored multipliers stay in place after expiry; only the getters ignore them once now reaches
	 * the matching expiry.
	 */
	private float qiGainMultiplier;
	private long qiGainExpiresAtMillis;
	private float meditationQiMultiplier;
	private long meditationQiExpiresAtMillis;
	private float damageTakenMultiplier;
	private long damageTakenExpiresAtMillis;
	private float damageDealtMultiplier;
	private long damageDealtExpiresAtMillis;

	public static ComponentType<EntityStore, NourishmentComponent> getComponentType() {
		return Cultivation.get().getNourishmentComponentType();
	}

	/**
	 * multipliers start neutral at 1.0 and expiries at 0, so for any non-negative now every getter
	 * returns 1.0 until a setter runs.
	 */
	public NourishmentComponent() {
		this.qiGainMultiplier = 1.0f;
		this.meditationQiMultiplier = 1.0f;
		this.damageTakenMultiplier = 1.0f;
		this.damageDealtMultiplier = 1.0f;
	}

	public NourishmentComponent(NourishmentComponent other) {
		this.qiGainMultiplier = other.qiGainMultiplier;
		this.qiGainExpiresAtMillis = other.qiGainExpiresAtMillis;
		this.meditationQiMultiplier = other.meditationQiMultiplier;
		this.meditationQiExpiresAtMillis = other.meditationQiExpiresAtMillis;
		this.damageTakenMultiplier = other.damageTakenMultiplier;
		this.damageTakenExpiresAtMillis = other.damageTakenExpiresAtMillis;
		this.damageDealtMultiplier = other.damageDealtMultiplier;
		this.damageDealtExpiresAtMillis = other.damageDealtExpiresAtMillis;
	}

	@Nullable
	@Override
	public Component<EntityStore> clone() {
		return new NourishmentComponent(this);
	}

	/**
	 * example: multiplier 1.5 expiring at 10000 gives 1.5 at now 9999 and 1.0 at now 10000, since
	 * the expiry instant counts as expired; a stored -0.2 while active yields 0.0, so the result
	 * is never negative.
	 */
	public float getActiveQiGainMultiplier(long nowMillis) {
		if (nowMillis >= this.qiGainExpiresAtMillis) {
			return 1.0f;
		}
		return Math.max(0.0f, this.qiGainMultiplier);
	}

	/**
	 * overwrites rather than stacks: a new buff replaces both multiplier and expiry, even if the
	 * old one was stronger or longer.
	 */
	public void setQiGainBuff(float multiplier, long expiresAtMillis) {
		this.qiGainMultiplier = multiplier;
		this.qiGainExpiresAtMillis = expiresAtMillis;
	}

	/**
	 * same rule as the qi gain getter: 1.0 at or after expiry, otherwise the stored value clamped
	 * to at least 0.
	 */
	public float getActiveMeditationQiMultiplier(long nowMillis) {
		if (nowMillis >= this.meditationQiExpiresAtMillis) {
			return 1.0f;
		}
		return Math.max(0.0f, this.meditationQiMultiplier);
	}

	public void setMeditationQiBuff(float multiplier, long expiresAtMillis) {
		this.meditationQiMultiplier = multiplier;
		this.meditationQiExpiresAtMillis = expiresAtMillis;
	}

	/**
	 * same expiry and clamp rule; a value of 0 while active is the lowest this can return.
	 */
	public float getActiveDamageTakenMultiplier(long nowMillis) {
		if (nowMillis >= this.damageTakenExpiresAtMillis) {
			return 1.0f;
		}
		return Math.max(0.0f, this.damageTakenMultiplier);
	}

	public void setDamageTakenBuff(float multiplier, long expiresAtMillis) {
		this.damageTakenMultiplier = multiplier;
		this.damageTakenExpiresAtMillis = expiresAtMillis;
	}

	/**
	 * same expiry and clamp rule as the other three getters.
	 */
	public float getActiveDamageDealtMultiplier(long nowMillis) {
		if (nowMillis >= this.damageDealtExpiresAtMillis) {
			return 1.0f;
		}
		return Math.max(0.0f, this.damageDealtMultiplier);
	}

	public void setDamageDealtBuff(float multiplier, long expiresAtMillis) {
		this.damageDealtMultiplier = multiplier;
		this.damageDealtExpiresAtMillis = expiresAtMillis;
	}
}
