/*
 * Tests PointQuadTree over the unit square. Points outside the tree's bounds are dropped, and
 * searches return only the points inside the box. clear empties the tree, and items stay findable
 * after a crowded leaf splits.
 */
package com.google.maps.android.quadtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.Test;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

/**
 * The quad tree that the map's clustering rests on.
 */
public class PointQuadTreeTest {

	private static class Item implements PointQuadTree.Item {
		private final Point point;

		Item(double x, double y) {
			point = new Point(x, y);
		}

		@Override
		public Point getPoint() {
			return point;
		}
	}

	private static Bounds box(double minX, double maxX, double minY, double maxY) {
		return new Bounds(minX, maxX, minY, maxY);
	}

	@Test
	public void insertAndSearchKeepOnlyItemsInsideBounds() {
		PointQuadTree<Item> tree = new PointQuadTree<Item>(0, 1, 0, 1);
		Item inside = new Item(0.2, 0.3);
		tree.add(inside);
		tree.add(new Item(0.8, 0.9));
		tree.add(new Item(1.5, 0.5)); // outside the tree: ignored

		Collection<Item> found = tree.search(box(0.1, 0.4, 0.1, 0.4));
		assertEquals(1, found.size());
		assertTrue(found.contains(inside));
		// The wide box finds 2, not 3, which shows the out-of-range point was never stored.
		assertEquals(2, tree.search(box(-10, 10, -10, 10)).size());

		tree.clear();
		assertTrue(tree.search(box(0, 1, 0, 1)).isEmpty());
	}

	@Test
	public void fullLeafSplitsAndKeepsEveryItemFindable() {
		PointQuadTree<Item> tree = new PointQuadTree<Item>(0, 1, 0, 1);
		for (int i = 0; i < 60; i++) {
			// i % 10 picks the column and i / 10 the row. So x runs from 0.01 to 0.91, and y runs
			// from 0.01 to 0.51 over six rows. The lower-left box therefore keeps five columns by
			// five rows, 25 items.
			tree.add(new Item((i % 10) / 10.0 + 0.01, (i / 10) / 10.0 + 0.01));
		}
		assertEquals(60, tree.search(box(0, 1, 0, 1)).size());
		// the lower-left quadrant after the split holds x and y below 0.5
		assertEquals(25, tree.search(box(0, 0.49, 0, 0.49)).size());
	}

	@Test
	public void pointOnSplitLineIsFoundAfterSplit() {
		PointQuadTree<Item> tree = new PointQuadTree<Item>(0, 1, 0, 1);
		Item onLine = new Item(0.5, 0.5);
		tree.add(onLine);
		// The 55 points at one spot make the leaf split after the midline point is stored. The
		// search then shows that the point stays reachable from the quadrant starting at 0.5.
		for (int i = 0; i < 55; i++) {
			tree.add(new Item(0.1, 0.1));
		}
		Collection<Item> found = tree.search(box(0.5, 0.6, 0.5, 0.6));
		assertEquals(1, found.size());
		assertTrue(found.contains(onLine));
	}
}
