package com.hypixel.hytale.server.console;

// Stand-in for the outside servers the plugin calls (see stubs/README.md): the update manifest,
// the build manifest, the web store and the two metrics services, all on one local port. Point the
// plugin at it with -Dcultivation.remoteBase=http://127.0.0.1:<port>.

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One local HTTP server answering as the outside servers would:
 * <ul>
 * <li>{@code GET /api/get/version/<mod>.json}: {@code {"version": ...}}, the latest version given
 * with {@code --latest}, else the version of the plugin's manifest.json (up to date);</li>
 * <li>{@code GET /api/get/build/<mod>.json}: {@code {"builds": [{"version", "sha256"}]}}, one entry
 * per {@code --build VERSION=FILE}, hashed when asked; none without the option;</li>
 * <li>{@code GET /api/purchases/<uuid>}: {@code {"packages": []}} - nobody has paid;</li>
 * <li>{@code POST /api/v1/heartbeat} (hStats) and {@code POST /api/v1/projects/<slug>/analytics}
 * (Modifold): printed and answered 204.</li>
 * </ul>
 * Every request is printed as {@code [Outside] METHOD path -> status}.
 */
public final class OutsideServers {

	private OutsideServers() {
	}

	/** {@code OutsideServers [port] [--latest VERSION] [--build VERSION=FILE]...}; port 8765 by default. */
	public static void main(String[] args) throws IOException {
		int port = 8765;
		String latest = null;
		Map<String, Path> builds = new LinkedHashMap<>();
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--latest" -> latest = args[++i];
				case "--build" -> {
					String[] build = args[++i].split("=", 2);
					builds.put(build[0], Path.of(build[1]));
				}
				default -> port = Integer.parseInt(args[i]);
			}
		}
		HttpServer server = start(port, latest, builds);
		System.out.println("[Outside] listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on {@code port} (0 picks a free one); stop it with {@code stop(0)}. */
	public static HttpServer start(int port, String latest, Map<String, Path> builds) throws IOException {
		String latestVersion = latest != null ? latest
				: PluginManifest.fromClasspath(OutsideServers.class.getClassLoader(), "manifest.json").getVersion();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				answer(exchange, latestVersion, builds);
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, String latest, Map<String, Path> builds) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		byte[] request;
		try (InputStream in = exchange.getRequestBody()) {
			request = in.readAllBytes();
		}
		if (method.equals("GET") && path.startsWith("/api/get/version/")) {
			JsonObject body = new JsonObject();
			body.addProperty("version", latest);
			send(exchange, 200, body);
		} else if (method.equals("GET") && path.startsWith("/api/get/build/")) {
			JsonArray entries = new JsonArray();
			for (Map.Entry<String, Path> build : builds.entrySet()) {
				JsonObject entry = new JsonObject();
				entry.addProperty("version", build.getKey());
				entry.addProperty("sha256", sha256(build.getValue()));
				entries.add(entry);
			}
			JsonObject body = new JsonObject();
			body.add("builds", entries);
			send(exchange, 200, body);
		} else if (method.equals("GET") && path.startsWith("/api/purchases/")) {
			JsonObject body = new JsonObject();
			body.addProperty("player", path.substring("/api/purchases/".length()));
			body.add("packages", new JsonArray());
			send(exchange, 200, body);
		} else if (method.equals("POST") && (path.equals("/api/v1/heartbeat")
				|| path.startsWith("/api/v1/projects/") && path.endsWith("/analytics"))) {
			System.out.println("[Outside] " + (path.equals("/api/v1/heartbeat") ? "hStats" : "Modifold") + " "
					+ new String(request, StandardCharsets.UTF_8));
			send(exchange, 204, null);
		} else {
			send(exchange, 404, null);
		}
		System.out.println("[Outside] " + method + " " + path + " -> " + exchange.getResponseCode());
	}

	private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
		if (body == null) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String sha256(Path file) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
