package com.hypixel.hytale.server.core.ui;

// Stand-in for the game server class of this name (see stubs/README.md).

/** One entry of a dropdown: the label shown and the value sent back when it is picked. */
public record DropdownEntryInfo(LocalizableString label, String value) {

	@Override
	public String toString() {
		return label + "=" + value;
	}
}
