package com.google.maps.android.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.Test;

import com.google.maps.android.b.b;

/**
 * The quad tree that the map's clustering rests on.
 */
public class QuadTreeTest {

	private static class Item implements a.a_2 {
		private final b point;

		Item(double x, double y) {
			point = new b(x, y);
		}

		@Override
		public b d() {
			return point;
		}
	}

	private static com.google.maps.android.b.a box(double minX, double maxX, double minY, double maxY) {
		return new com.google.maps.android.b.a(minX, maxX, minY, maxY);
	}

	@Test
	public void insertAndSearchKeepOnlyItemsInsideBounds() {
		a<Item> tree = new a<Item>(0, 1, 0, 1);
		Item inside = new Item(0.2, 0.3);
		tree.a(inside);
		tree.a(new Item(0.8, 0.9));
		tree.a(new Item(1.5, 0.5)); // outside the tree: ignored

		Collection<Item> found = tree.a(box(0.1, 0.4, 0.1, 0.4));
		assertEquals(1, found.size());
		assertTrue(found.contains(inside));
		assertEquals(2, tree.a(box(-10, 10, -10, 10)).size());

		tree.a();
		assertTrue(tree.a(box(0, 1, 0, 1)).isEmpty());
	}

	@Test
	public void fullLeafSplitsAndKeepsEveryItemFindable() {
		a<Item> tree = new a<Item>(0, 1, 0, 1);
		for (int i = 0; i < 60; i++) {
			tree.a(new Item((i % 10) / 10.0 + 0.01, (i / 10) / 10.0 + 0.01));
		}
		assertEquals(60, tree.a(box(0, 1, 0, 1)).size());
		// the lower-left quadrant after the split holds x and y below 0.5
		assertEquals(25, tree.a(box(0, 0.49, 0, 0.49)).size());
	}

	@Test
	public void pointOnSplitLineIsFoundAfterSplit() {
		a<Item> tree = new a<Item>(0, 1, 0, 1);
		Item onLine = new Item(0.5, 0.5);
		tree.a(onLine);
		for (int i = 0; i < 55; i++) {
			tree.a(new Item(0.1, 0.1));
		}
		Collection<Item> found = tree.a(box(0.5, 0.6, 0.5, 0.6));
		assertEquals(1, found.size());
		assertTrue(found.contains(onLine));
	}
}
