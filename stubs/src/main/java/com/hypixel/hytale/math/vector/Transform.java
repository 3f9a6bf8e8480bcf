/*
 * Keeps a position and rotation; the position is copied on construction and set in place, and the
 * getters return the held objects, not copies.
 */
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

// Stand-in for the game server class of this name (see stubs/README.md).
/** A position with a rotation. */
public class Transform {

	private final Vector3d position;
	private final Rotation3f rotation;

	public Transform() {
		this(new Vector3d(), new Rotation3f());
	}

	public Transform(double x, double y, double z) {
		this(new Vector3d(x, y, z), new Rotation3f());
	}

	public Transform(double x, double y, double z, float yaw, float pitch, float roll) {
		this(new Vector3d(x, y, z), new Rotation3f(yaw, pitch, roll));
	}

	public Transform(Vector3d position) {
		this(new Vector3d(position), new Rotation3f());
	}

	public Transform(Vector3d position, Rotation3f rotation) {
		this.position = new Vector3d(position);
		this.rotation = new Rotation3f(rotation);
	}

	/** Copy. */
	public Transform(Transform other) {
		this(other.position, other.rotation);
	}

	/** The live position vector. */
	public Vector3d getPosition() {
		return position;
	}

	/** The live rotation. */
	public Rotation3f getRotation() {
		return rotation;
	}

	public void setPosition(Vector3d position) {
		this.position.set(position);
	}

	public void setRotation(Rotation3f rotation) {
		this.rotation.set(rotation);
	}

	@Override
	public String toString() {
		return "Transform[" + position.x + ", " + position.y + ", " + position.z + " rot " + rotation + "]";
	}
}
