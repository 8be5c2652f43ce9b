/*
 * Stand-in for the maps utility library's geometry Point (called members only).
 */
package com.google.maps.android.geometry;

/**
 * A point in the plane, as the project's quad tree (com.google.maps.android.quadtree.PointQuadTree)
 * locates its items.
 */
public class Point {
	public final double x;
	public final double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
