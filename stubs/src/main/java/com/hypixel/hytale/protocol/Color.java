package com.hypixel.hytale.protocol;

// Stand-in for the game server class of this name (see stubs/README.md).
/** An RGB colour as three (signed) bytes. */
public class Color {

	public byte red;
	public byte green;
	public byte blue;

	public Color() {
	}

	public Color(byte red, byte green, byte blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	/** The colour as 0xRRGGBB. */
	public int toRgb() {
		return ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
	}

	@Override
	public String toString() {
		return String.format("#%06X", toRgb());
	}
}
