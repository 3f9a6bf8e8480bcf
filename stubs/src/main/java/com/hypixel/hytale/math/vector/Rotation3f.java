package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

// Stand-in for the game server class of this name (see stubs/README.md).
/** Yaw / pitch / roll in radians. */
public class Rotation3f {

	/** Shared zero rotation; treat as read-only. */
	public static final Rotation3f ZERO = new Rotation3f();

	private float yaw;
	private float pitch;
	private float roll;

	public Rotation3f() {
	}

	public Rotation3f(float yaw, float pitch, float roll) {
		this.yaw = yaw;
		this.pitch = pitch;
		this.roll = roll;
	}

	public Rotation3f(Rotation3f other) {
		this(other.yaw, other.pitch, other.roll);
	}

	public float getYaw() {
		return yaw;
	}

	public float getPitch() {
		return pitch;
	}

	public float getRoll() {
		return roll;
	}

	public Rotation3f set(float yaw, float pitch, float roll) {
		this.yaw = yaw;
		this.pitch = pitch;
		this.roll = roll;
		return this;
	}

	public Rotation3f set(Rotation3f other) {
		return set(other.yaw, other.pitch, other.roll);
	}

	/** Unit look vector: yaw 0 / pitch 0 looks along -Z, positive pitch looks up. */
	public Vector3d toDirection() {
		double cosPitch = Math.cos(pitch);
		return new Vector3d(-Math.sin(yaw) * cosPitch, Math.sin(pitch), -Math.cos(yaw) * cosPitch);
	}

	@Override
	public String toString() {
		return "(" + yaw + ", " + pitch + ", " + roll + ")";
	}
}
