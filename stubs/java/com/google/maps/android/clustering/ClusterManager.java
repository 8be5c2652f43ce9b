/*
 * Stand-in for the maps utility library's ClusterManager: it keeps the items and, at the map's
 * zoom, groups those within 100 dp of each other (at 256 * 2^zoom dp for the world) into clusters,
 * finding neighbours through the project's quad tree
 * (com.google.maps.android.quadtree.PointQuadTree) on the Mercator square 0..1. Its renderer puts
 * them on the map. onCameraChange reclusters when the zoom changed. Clustering runs at once on the
 * calling thread.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem>
		implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

	/**
	 * Told of a tap on a cluster marker; true when handled.
	 */
	public interface OnClusterClickListener<T extends ClusterItem> {
		boolean onClusterClick(Cluster<T> cluster);
	}

	/**
	 * Told of a tap on a single item's marker; true when handled.
	 */
	public interface OnClusterItemClickListener<T extends ClusterItem> {
		boolean onClusterItemClick(T item);
	}

	/** Items closer than this on screen, in dp, share a cluster. */
	private static final double MAX_DISTANCE_DP = 100.0;

	private final GoogleMap map;
	private final MarkerManager markerManager;
	private final Set<QuadItem<T>> items = new LinkedHashSet<QuadItem<T>>();
	private final PointQuadTree<QuadItem<T>> quadTree = new PointQuadTree<QuadItem<T>>(0, 1, 0, 1);
	private DefaultClusterRenderer<T> renderer;
	private OnClusterClickListener<T> clusterClickListener;
	private OnClusterItemClickListener<T> itemClickListener;
	private CameraPosition previousPosition;

	public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
		this.map = map;
		this.markerManager = markerManager;
		this.renderer = new DefaultClusterRenderer<T>(context, map, this);
	}

	public MarkerManager getMarkerManager() {
		return markerManager;
	}

	/** The old renderer's markers leave the map, and the items are clustered anew. */
	public void setRenderer(DefaultClusterRenderer<T> renderer) {
		this.renderer.clear();
		this.renderer = renderer;
		renderer.setOnClusterClickListener(clusterClickListener);
		renderer.setOnClusterItemClickListener(itemClickListener);
		cluster();
	}

	/** It shows after the next cluster(). */
	public void addItem(T item) {
		QuadItem<T> quadItem = new QuadItem<T>(item);
		items.add(quadItem);
		quadTree.add(quadItem);
	}

	/** The markers go at the next cluster(). */
	public void clearItems() {
		items.clear();
		quadTree.clear();
	}

	/** Groups the items at the map's zoom and has the renderer show the result. */
	public void cluster() {
		renderer.render(clusters(map.getCameraPosition().zoom));
	}

	public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
		clusterClickListener = listener;
		renderer.setOnClusterClickListener(listener);
	}

	public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
		itemClickListener = listener;
		renderer.setOnClusterItemClickListener(listener);
	}

	/** Reclusters when the zoom changed. */
	@Override
	public void onCameraChange(CameraPosition position) {
		if (previousPosition != null && previousPosition.zoom == position.zoom) {
			return;
		}
		previousPosition = position;
		cluster();
	}

	/** Handed to the marker manager. */
	@Override
	public boolean onMarkerClick(Marker marker) {
		return markerManager.onMarkerClick(marker);
	}

	/**
	 * Takes each item not yet clustered as the center of a new cluster of the items around it, in
	 * a square MAX_DISTANCE_DP wide at the whole zoom level. An item in reach of two centers goes
	 * to the nearer one. An item with nothing around stands as a cluster of one.
	 */
	private Set<Cluster<T>> clusters(float zoom) {
		double span = MAX_DISTANCE_DP / (256.0 * Math.pow(2.0, (int) zoom));
		Set<Cluster<T>> results = new LinkedHashSet<Cluster<T>>();
		Set<QuadItem<T>> visited = new HashSet<QuadItem<T>>();
		Map<QuadItem<T>, Double> distanceToCluster = new HashMap<QuadItem<T>, Double>();
		Map<QuadItem<T>, StaticCluster<T>> itemToCluster = new HashMap<QuadItem<T>, StaticCluster<T>>();
		for (QuadItem<T> candidate : items) {
			if (visited.contains(candidate)) {
				continue;
			}
			Point center = candidate.getPoint();
			Collection<QuadItem<T>> near = quadTree.search(new Bounds(center.x - span / 2,
					center.x + span / 2, center.y - span / 2, center.y + span / 2));
			if (near.size() == 1) {
				results.add(candidate);
				visited.add(candidate);
				distanceToCluster.put(candidate, 0.0);
				continue;
			}
			StaticCluster<T> cluster = new StaticCluster<T>(candidate.item.getPosition());
			results.add(cluster);
			for (QuadItem<T> item : near) {
				Double existing = distanceToCluster.get(item);
				double dx = item.getPoint().x - center.x;
				double dy = item.getPoint().y - center.y;
				double distance = dx * dx + dy * dy;
				if (existing != null) {
					if (existing < distance) {
						continue;
					}
					itemToCluster.get(item).items.remove(item.item);
				}
				distanceToCluster.put(item, distance);
				cluster.items.add(item.item);
				itemToCluster.put(item, cluster);
			}
			visited.addAll(near);
		}
		return results;
	}

	/**
	 * An item placed on the Mercator square; alone, it is a cluster of one.
	 */
	private static class QuadItem<T extends ClusterItem> implements PointQuadTree.Item, Cluster<T> {
		private final T item;
		private final Point point;

		QuadItem(T item) {
			this.item = item;
			LatLng position = item.getPosition();
			double sin = Math.sin(Math.toRadians(position.latitude));
			double y = 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
			this.point = new Point(position.longitude / 360.0 + 0.5,
					Math.max(0.0, Math.min(1.0, y)));
		}

		@Override
		public Point getPoint() {
			return point;
		}

		@Override
		public LatLng getPosition() {
			return item.getPosition();
		}

		@Override
		public Collection<T> getItems() {
			List<T> one = new ArrayList<T>(1);
			one.add(item);
			return one;
		}

		@Override
		public int getSize() {
			return 1;
		}
	}

	/**
	 * A cluster at a fixed position, the position of its first item.
	 */
	private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
		private final LatLng position;
		private final List<T> items = new ArrayList<T>();

		StaticCluster(LatLng position) {
			this.position = position;
		}

		@Override
		public LatLng getPosition() {
			return position;
		}

		@Override
		public Collection<T> getItems() {
			return items;
		}

		@Override
		public int getSize() {
			return items.size();
		}
	}
}
