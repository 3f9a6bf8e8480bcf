package com.hypixel.hytale.server.core.universe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Part of the game server stand-in (see stubs/README.md): a player's connection.
/** Records the packets the server sends one player (there is no network in the stand-in). */
public class PacketHandler {

	private static final int MAX_RECORDED = 1000;

	/** Looks at a packet a player sent before the server handles it; returns true to consume it. */
	@FunctionalInterface
	public interface InboundFilter {
		boolean filter(PacketHandler handler, Object packet);
	}

	/** Filters every connection runs inbound packets through, in registration order. */
	private static final List<InboundFilter> INBOUND_FILTERS = new CopyOnWriteArrayList<>();

	public static void registerInboundFilter(InboundFilter filter) {
		INBOUND_FILTERS.add(filter);
	}

	private final String playerName;
	private final List<Object> sent = new ArrayList<>();

	public PacketHandler(String playerName) {
		this.playerName = playerName;
	}

	/**
	 * A packet the player sent: run through the inbound filters until one consumes it. Returns
	 * whether one did (a consumed packet is not handled any further).
	 */
	public boolean receive(Object packet) {
		for (InboundFilter filter : INBOUND_FILTERS) {
			if (filter.filter(this, packet)) {
				return true;
			}
		}
		return false;
	}

	public synchronized void write(Object packet) {
		if (sent.size() >= MAX_RECORDED) {
			sent.remove(0);
		}
		sent.add(packet);
	}

	/** Sends without the packet cache; recorded the same way. */
	public void writeNoCache(Object packet) {
		write(packet);
	}

	/** The packets sent so far (the last {@value #MAX_RECORDED}). */
	public synchronized List<Object> getSentPackets() {
		return Collections.unmodifiableList(new ArrayList<>(sent));
	}

	public synchronized void clearSentPackets() {
		sent.clear();
	}

	public String getPlayerName() {
		return playerName;
	}
}
