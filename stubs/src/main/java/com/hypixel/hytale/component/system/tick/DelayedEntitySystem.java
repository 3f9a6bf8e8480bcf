package com.hypixel.hytale.component.system.tick;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.Store;

/** Runs per matching entity every intervalSec seconds of accumulated tick time (dt = intervalSec). */
public abstract class DelayedEntitySystem<ECS_TYPE> extends EntityTickingSystem<ECS_TYPE> {

	private final IntervalClock clock;

	protected DelayedEntitySystem(float intervalSec) {
		this.clock = new IntervalClock(intervalSec);
	}

	@Override
	public final void tick(float dt, int systemIndex, Store<ECS_TYPE> store) {
		for (int runs = clock.advance(store, dt); runs > 0; runs--) {
			super.tick(clock.runDt(dt), systemIndex, store);
		}
	}
}
