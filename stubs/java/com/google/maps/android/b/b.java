/*
 * Stand-in for the maps utility library's geometry Point under its obfuscated name (called members
 * only).
 */
package com.google.maps.android.b;

/**
 * A point in the plane, as the project's quad tree (com.google.maps.android.d.a) locates its items.
 */
public class b {
	/** The x coordinate. */
	public final double a;
	/** The y coordinate. */
	public final double b;

	public b(double x, double y) {
		this.a = x;
		this.b = y;
	}
}
