package helpchat.placeholderapi;

// Stand-in for the API of the optional HelpChat:PlaceholderAPI plugin (see stubs/README.md): the
// registration the Cultivation bridge makes, plus setPlaceholders() as a chat or scoreboard mod
// would use it.

import com.hypixel.hytale.server.core.universe.PlayerRef;

import helpchat.placeholderapi.expansion.PlaceholderExpansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The registered expansions, by identifier, and the replacement of {@code %identifier_params%}. */
public final class PlaceholderAPI {

	private static final Pattern PLACEHOLDER = Pattern.compile("%([a-zA-Z0-9]+)_([^%]+)%");
	private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

	private PlaceholderAPI() {
	}

	/** Registers an expansion; false when another already claims its identifier. */
	public static boolean registerExpansion(PlaceholderExpansion expansion) {
		return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
	}

	/** Replaces every placeholder an expansion answers; the others are left as written. */
	public static String setPlaceholders(PlayerRef player, String text) {
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
			String value = expansion == null ? null : expansion.onPlaceholderRequest(player, matcher.group(2));
			matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(out);
		return out.toString();
	}
}
