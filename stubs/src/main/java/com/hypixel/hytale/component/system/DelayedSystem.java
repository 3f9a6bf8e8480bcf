package com.hypixel.hytale.component.system;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.IntervalClock;
import com.hypixel.hytale.component.system.tick.TickingSystem;

/** Runs {@link #delayedTick} every intervalSec seconds of accumulated tick time (dt = intervalSec). */
public abstract class DelayedSystem<ECS_TYPE> extends TickingSystem<ECS_TYPE> {

	private final IntervalClock clock;

	protected DelayedSystem(float intervalSec) {
		this.clock = new IntervalClock(intervalSec);
	}

	@Override
	public final void tick(float dt, int systemIndex, Store<ECS_TYPE> store) {
		for (int runs = clock.advance(store, dt); runs > 0; runs--) {
			delayedTick(clock.runDt(dt), systemIndex, store);
		}
	}

	public abstract void delayedTick(float dt, int systemIndex, Store<ECS_TYPE> store);
}
