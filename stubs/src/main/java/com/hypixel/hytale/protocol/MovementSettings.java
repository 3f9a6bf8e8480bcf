package com.hypixel.hytale.protocol;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Movement values sent to the client; the plugin writes the fields directly. */
public class MovementSettings {

	public FlyMode fly = FlyMode.Disabled;
	public float baseSpeed = 5.0f;
	public float horizontalFlySpeed = 10.0f;
	public float verticalFlySpeed = 6.0f;

	public MovementSettings() {
	}

	public MovementSettings(MovementSettings other) {
		this.fly = other.fly;
		this.baseSpeed = other.baseSpeed;
		this.horizontalFlySpeed = other.horizontalFlySpeed;
		this.verticalFlySpeed = other.verticalFlySpeed;
	}

	@Override
	public String toString() {
		return "MovementSettings[fly=" + fly + ", baseSpeed=" + baseSpeed + ", horizontalFlySpeed="
				+ horizontalFlySpeed + ", verticalFlySpeed=" + verticalFlySpeed + "]";
	}
}
