package com.hypixel.hytale.server.core.ui;

// Stand-in for the game server class of this name (see stubs/README.md).

import java.util.StringJoiner;

/** Size and edge offsets that place a UI element; unset edges stay null. */
public class Anchor {

	private Value<Integer> width;
	private Value<Integer> height;
	private Value<Integer> top;
	private Value<Integer> left;
	private Value<Integer> right;
	private Value<Integer> bottom;

	public void setWidth(Value<Integer> width) {
		this.width = width;
	}

	public void setHeight(Value<Integer> height) {
		this.height = height;
	}

	public void setTop(Value<Integer> top) {
		this.top = top;
	}

	public void setLeft(Value<Integer> left) {
		this.left = left;
	}

	public void setRight(Value<Integer> right) {
		this.right = right;
	}

	public void setBottom(Value<Integer> bottom) {
		this.bottom = bottom;
	}

	@Override
	public String toString() {
		StringJoiner out = new StringJoiner(", ", "(", ")");
		if (width != null) out.add("Width: " + width);
		if (height != null) out.add("Height: " + height);
		if (top != null) out.add("Top: " + top);
		if (left != null) out.add("Left: " + left);
		if (right != null) out.add("Right: " + right);
		if (bottom != null) out.add("Bottom: " + bottom);
		return out.toString();
	}
}
