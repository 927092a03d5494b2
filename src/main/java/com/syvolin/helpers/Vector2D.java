/*
 * A mutable 2D vector: normalizeSelf, mulSelf, addSelf and put change this object in place and
 * return nothing, so any code holding the same instance sees the change.
 */
package com.syvolin.helpers;

public class Vector2D {

	public static final Vector2D zero = new Vector2D(0, 0);

	public double x, y;

	public Vector2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getLength() {
		return Math.hypot(x, y);
	}

	public double getDist(Vector2D other) {
		return Math.hypot(other.x - x, other.y - y);
	}

	/**
	 * A zero vector stays zero.
	 */
	public void normalizeSelf() {
		double length = getLength();
		// The check avoids dividing by zero, which would make both parts NaN.
		if(length != 0) {
			x /= length;
			y /= length;
		}
	}

	public void mulSelf(double factor) {
		x *= factor;
		y *= factor;
	}

	public void addSelf(Vector2D other) {
		x += other.x;
		y += other.y;
	}

	public void put(Vector2D other) {
		x = other.x;
		y = other.y;
	}

}
