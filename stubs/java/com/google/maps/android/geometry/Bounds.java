/*
 * Stand-in for the maps utility library's geometry Bounds (called members only).
 */
package com.google.maps.android.geometry;

/**
 * An axis-aligned rectangle: the area of a quad tree node, or a search area. Written beside the
 * project's quad tree (com.google.maps.android.quadtree.PointQuadTree), which reads its fields
 * directly.
 */
public class Bounds {
	public final double minX;
	public final double minY;
	public final double maxX;
	public final double maxY;
	public final double midX;
	public final double midY;

	public Bounds(double minX, double maxX, double minY, double maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
		this.midX = (minX + maxX) / 2;
		this.midY = (minY + maxY) / 2;
	}

	/** True when the point (x, y) lies inside or on the edge. */
	public boolean contains(double x, double y) {
		return minX <= x && x <= maxX && minY <= y && y <= maxY;
	}

	/** True when the point lies inside or on the edge. */
	public boolean contains(Point point) {
		return contains(point.x, point.y);
	}

	/** True when the two rectangles share any area or edge. */
	public boolean intersects(Bounds bounds) {
		return bounds.minX <= maxX && minX <= bounds.maxX
				&& bounds.minY <= maxY && minY <= bounds.maxY;
	}

	/** True when the whole of the given rectangle lies inside this one. */
	public boolean contains(Bounds bounds) {
		return bounds.minX >= minX && bounds.maxX <= maxX
				&& bounds.minY >= minY && bounds.maxY <= maxY;
	}
}
