/*
 * Stand-in for the maps utility library's geometry Bounds under its obfuscated name (called members
 * only).
 */
package com.google.maps.android.b;

/**
 * An axis-aligned rectangle: the area of a quad tree node, or a search area. Written beside the
 * project's quad tree (com.google.maps.android.d.a), which reads its fields directly.
 */
public class a {
	/** Minimum x. */
	public final double a;
	/** Minimum y. */
	public final double b;
	/** Maximum x. */
	public final double c;
	/** Maximum y. */
	public final double d;
	/** Middle x. */
	public final double e;
	/** Middle y. */
	public final double f;

	public a(double minX, double maxX, double minY, double maxY) {
		this.a = minX;
		this.b = minY;
		this.c = maxX;
		this.d = maxY;
		this.e = (minX + maxX) / 2;
		this.f = (minY + maxY) / 2;
	}

	/** True when the point (x, y) lies inside or on the edge. */
	public boolean a(double x, double y) {
		return a <= x && x <= c && b <= y && y <= d;
	}

	/** True when the point lies inside or on the edge. */
	public boolean a(b point) {
		return a(point.a, point.b);
	}

	/** True when the two rectangles share any area or edge. */
	public boolean a(a bounds) {
		return bounds.a <= c && a <= bounds.c && bounds.b <= d && b <= bounds.d;
	}

	/** True when the whole of the given rectangle lies inside this one. */
	public boolean b(a bounds) {
		return bounds.a >= a && bounds.c <= c && bounds.b >= b && bounds.d <= d;
	}
}
