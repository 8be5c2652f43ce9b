package com.google.maps.android.quadtree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A quad tree of items located by a point. A leaf that holds more than 50 items is split into
 * four equal quadrants, down to a depth of 40.
 */
public class PointQuadTree<T extends PointQuadTree.Item> {
	/**
	 * An item stored in the tree, located by its point.
	 */
	public interface Item {
		com.google.maps.android.geometry.Point getPoint();
	}

	/** The area this quad tree covers. */
	private final com.google.maps.android.geometry.Bounds a;
	/** Depth of this node, 0 for the root. */
	private final int b;
	/** The four quadrants, or null while this node is a leaf. */
	private List<PointQuadTree<T>> d = null;
	/** The items of this node while it is a leaf. */
	private List<T> c;

	/**
	 * Creates a new quad tree with specified bounds.
	 *
	 * @param minX
	 *            The minimum x coordinate of the area this quad tree covers.
	 * @param maxX
	 *            The maximum x coordinate of the area this quad tree covers.
	 * @param minY
	 *            The minimum y coordinate of the area this quad tree covers.
	 * @param maxY
	 *            The maximum y coordinate of the area this quad tree covers.
	 */
	public PointQuadTree(double minX, double maxX, double minY, double maxY) {
		this(new com.google.maps.android.geometry.Bounds(minX, maxX, minY, maxY));
	}

	/**
	 * Creates a new quad tree with specified bounds.
	 *
	 * @param bounds
	 *            The area this quad tree represents.
	 */
	public PointQuadTree(com.google.maps.android.geometry.Bounds bounds) {
		this(bounds, 0);
	}

	private PointQuadTree(double minX, double maxX, double minY, double maxY, int depth) {
		this(new com.google.maps.android.geometry.Bounds(minX, maxX, minY, maxY), depth);
	}

	private PointQuadTree(com.google.maps.android.geometry.Bounds bounds, int depth) {
		this.a = bounds;
		this.b = depth;
	}

	/**
	 * Insert an item. Items whose point lies outside the bounds are ignored.
	 */
	public void add(T item) {
		com.google.maps.android.geometry.Point point = item.getPoint();
		if (this.a.contains(point.x, point.y))
			a(point.x, point.y, item);
	}

	/**
	 * Routes by midX and midY with a strict "<", so a point lying exactly on a split
	 * line goes to the higher-index quadrant (1, 2 or 3).
	 */
	private void a(double x, double y, T item) {
		if (this.d != null) {
			if (y < this.a.midY) {
				if (x < this.a.midX) {
					d.get(0).a(x, y, item);
				} else {
					d.get(1).a(x, y, item);
				}
			} else {
				if (x < this.a.midX) {
					d.get(2).a(x, y, item);
				} else {
					d.get(3).a(x, y, item);
				}
			}
		} else {
			if (c == null) {
				c = new ArrayList<T>();
			}
			c.add(item);

			// The depth cap of 40 stops endless splitting when more than 50 items share one point;
			// a leaf at depth 40 grows without limit.
			if (c.size() > 50 && b < 40) {
				b();
			}
		}
	}

	/**
	 * Splits this leaf into four quadrants and moves its items into them.
	 */
	private void b() {
		// The order must match the routing above: slot 0 takes x below midX and y below midY, 1
		// takes x from midX, 2 takes y from midY, and 3 takes both.
		d = new ArrayList<PointQuadTree<T>>(4);
		d.add(new PointQuadTree<T>(a.minX, a.midX, a.minY, a.midY, b + 1));
		d.add(new PointQuadTree<T>(a.midX, a.maxX, a.minY, a.midY, b + 1));
		d.add(new PointQuadTree<T>(a.minX, a.midX, a.midY, a.maxY, b + 1));
		d.add(new PointQuadTree<T>(a.midX, a.maxX, a.midY, a.maxY, b + 1));
		List<T> oldItems = c;
		// A node with quadrants keeps no items of its own, and searches read c only when d is
		// null.
		c = null;
		for (T item : oldItems) {
			// No bounds check is needed on reinsertion, since every item already passed it when
			// first inserted.
			a(item.getPoint().x, item.getPoint().y, item);
		}
	}

	/**
	 * Removes all points from the quadTree
	 */
	public void clear() {
		// After a split, c is already null, so only the quadrants need dropping.
		d = null;
		if (c != null) {
			c.clear();
		}
	}

	/**
	 * Search for all items within a given bounds.
	 */
	public Collection<T> search(com.google.maps.android.geometry.Bounds searchBounds) {
		final List<T> results = new ArrayList<T>();
		a(searchBounds, results);
		return results;
	}

	private void a(com.google.maps.android.geometry.Bounds searchBounds, Collection<T> results) {
		// A false result prunes this whole subtree, so no quadrant below is visited.
		if (!this.a.intersects(searchBounds))
			return;

		if (this.d != null) {
			for (PointQuadTree<T> quad : d) {
				quad.a(searchBounds, results);
			}
		} else if (c != null) {
			// When this test holds, every item of the leaf is taken without checking its point.
			if (searchBounds.contains(this.a)) {
				results.addAll(c);
			} else {
				for (T item : c) {
					if (searchBounds.contains(item.getPoint())) {
						results.add(item);
					}
				}
			}
		}
	}
}
