package helpchat.placeholderapi.expansion;

// Stand-in for the expansion type of the optional HelpChat:PlaceholderAPI plugin (see
// stubs/README.md).

import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A set of placeholders {@code %identifier_params%} answered by one mod. */
public abstract class PlaceholderExpansion {

	/** The part before the first underscore, e.g. "cultivation". */
	public abstract String getIdentifier();

	/** The value of {@code %identifier_params%} for the player, or null when unknown. */
	public abstract String onPlaceholderRequest(PlayerRef player, String params);
}
