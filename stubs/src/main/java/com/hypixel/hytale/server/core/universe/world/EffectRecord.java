package com.hypixel.hytale.server.core.universe.world;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

// Part of the game server stand-in (see stubs/README.md): the log behind ParticleUtil / SoundUtil.
/** A bounded log of the particles and sounds the plugin asked for (nothing is rendered or played). */
public final class EffectRecord {

	private static final int MAX = 500;
	private static final Deque<String> RECORDED = new ArrayDeque<>();

	private EffectRecord() {
	}

	static synchronized void record(String entry) {
		if (RECORDED.size() >= MAX) RECORDED.removeFirst();
		RECORDED.addLast(entry);
	}

	/** The last recorded entries, oldest first. */
	public static synchronized List<String> getRecorded() {
		return new ArrayList<>(RECORDED);
	}

	public static synchronized void clear() {
		RECORDED.clear();
	}
}
