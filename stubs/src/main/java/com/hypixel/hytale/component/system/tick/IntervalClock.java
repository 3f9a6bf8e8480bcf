package com.hypixel.hytale.component.system.tick;

// Stand-in for the game server class of this name (see stubs/README.md).

import com.hypixel.hytale.component.Store;

import java.util.Map;
import java.util.WeakHashMap;

/** Per-store accumulated tick time of a delayed system. */
public final class IntervalClock {

	private final float intervalSec;
	private final Map<Store<?>, Double> elapsed = new WeakHashMap<>();

	public IntervalClock(float intervalSec) {
		this.intervalSec = intervalSec;
	}

	/**
	 * Adds dt to the store's time and returns how many runs of one interval each are due (the rest
	 * carries over); with no positive interval every tick is one run.
	 */
	public int advance(Store<?> store, float dt) {
		if (intervalSec <= 0f) return 1;
		double time = elapsed.getOrDefault(store, 0.0) + dt;
		// The small slack keeps float steps that should add up to an interval (20 x 0.05) from missing it.
		int runs = (int) Math.floor(time / intervalSec + 1e-6);
		elapsed.put(store, Math.max(0.0, time - runs * (double) intervalSec));
		return runs;
	}

	/** The dt a due run is given. */
	public float runDt(float tickDt) {
		return intervalSec <= 0f ? tickDt : intervalSec;
	}
}
