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
	private final com.google.maps.android.geometry.Bounds bounds;
	/** Depth of this node, 0 for the root. */
	private final int depth;
	/** The four quadrants, or null while this node is a leaf. */
	private List<PointQuadTree<T>> children = null;
	/** The items of this node while it is a leaf. */
	private List<T> items;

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
		this.bounds = bounds;
		this.depth = depth;
	}

	/**
	 * Insert an item. Items whose point lies outside the bounds are ignored.
	 */
	public void add(T item) {
		com.google.maps.android.geometry.Point point = item.getPoint();
		if (this.bounds.contains(point.x, point.y))
			insert(point.x, point.y, item);
	}

	/**
	 * Routes by midX and midY with a strict "<", so a point lying exactly on a split
	 * line goes to the higher-index quadrant (1, 2 or 3).
	 */
	private void insert(double x, double y, T item) {
		if (this.children != null) {
			if (y < this.bounds.midY) {
				if (x < this.bounds.midX) {
					children.get(0).insert(x, y, item);
				} else {
					children.get(1).insert(x, y, item);
				}
			} else {
				if (x < this.bounds.midX) {
					children.get(2).insert(x, y, item);
				} else {
					children.get(3).insert(x, y, item);
				}
			}
		} else {
			if (items == null) {
				items = new ArrayList<T>();
			}
			items.add(item);

			// The depth cap of 40 stops endless splitting when more than 50 items share one point;
			// a leaf at depth 40 grows without limit.
			if (items.size() > 50 && depth < 40) {
				split();
			}
		}
	}

	/**
	 * Splits this leaf into four quadrants and moves its items into them.
	 */
	private void split() {
		// The order must match the routing above: slot 0 takes x below midX and y below midY, 1
		// takes x from midX, 2 takes y from midY, and 3 takes both.
		children = new ArrayList<PointQuadTree<T>>(4);
		children.add(new PointQuadTree<T>(bounds.minX, bounds.midX, bounds.minY, bounds.midY, depth + 1));
		children.add(new PointQuadTree<T>(bounds.midX, bounds.maxX, bounds.minY, bounds.midY, depth + 1));
		children.add(new PointQuadTree<T>(bounds.minX, bounds.midX, bounds.midY, bounds.maxY, depth + 1));
		children.add(new PointQuadTree<T>(bounds.midX, bounds.maxX, bounds.midY, bounds.maxY, depth + 1));
		List<T> oldItems = items;
		// A node with quadrants keeps no items of its own, and searches read items only when
		// children is null.
		items = null;
		for (T item : oldItems) {
			// No bounds check is needed on reinsertion, since every item already passed it when
			// first inserted.
			insert(item.getPoint().x, item.getPoint().y, item);
		}
	}

	/**
	 * Removes all points from the quadTree
	 */
	public void clear() {
		// After a split, items is already null, so only the quadrants need dropping.
		children = null;
		if (items != null) {
			items.clear();
		}
	}

	/**
	 * Search for all items within a given bounds.
	 */
	public Collection<T> search(com.google.maps.android.geometry.Bounds searchBounds) {
		final List<T> results = new ArrayList<T>();
		search(searchBounds, results);
		return results;
	}

	private void search(com.google.maps.android.geometry.Bounds searchBounds, Collection<T> results) {
		// A false result prunes this whole subtree, so no quadrant below is visited.
		if (!this.bounds.intersects(searchBounds))
			return;

		if (this.children != null) {
			for (PointQuadTree<T> quad : children) {
				quad.search(searchBounds, results);
			}
		} else if (items != null) {
			// When this test holds, every item of the leaf is taken without checking its point.
			if (searchBounds.contains(this.bounds)) {
				results.addAll(items);
			} else {
				for (T item : items) {
					if (searchBounds.contains(item.getPoint())) {
						results.add(item);
					}
				}
			}
		}
	}
}
