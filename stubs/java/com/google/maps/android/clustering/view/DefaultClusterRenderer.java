/*
 * Stand-in for the maps utility library's DefaultClusterRenderer: shows what the cluster manager
 * computed as one marker per cluster, or per item of a cluster shouldRenderAsCluster says to show
 * as single items (by default clusters of 4 or fewer). Hooks: onBeforeClusterItemRendered before
 * an item's marker is added, onClusterItemRendered after, onBeforeClusterRendered before a
 * cluster's. It remembers which marker stands for which item or cluster, to route taps to the
 * manager's click listeners. Each render replaces all of its markers.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultClusterRenderer<T extends ClusterItem> {
	/** Clusters larger than this show as a cluster marker. */
	private static final int MIN_CLUSTER_SIZE = 4;
	/** Hue of the default cluster pin (azure). */
	private static final float CLUSTER_HUE = 210.0F;

	private final GoogleMap map;
	private final MarkerManager markerManager;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final Map<Marker, T> markerToItem = new HashMap<Marker, T>();
	private final Map<Marker, Cluster<T>> markerToCluster = new HashMap<Marker, Cluster<T>>();
	private ClusterManager.OnClusterClickListener<T> clusterClickListener;
	private ClusterManager.OnClusterItemClickListener<T> itemClickListener;

	/** Sends taps on this renderer's markers to the manager's listeners. */
	private final GoogleMap.OnMarkerClickListener markerListener = new GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			T item = markerToItem.get(marker);
			if (item != null) {
				return itemClickListener != null && itemClickListener.onClusterItemClick(item);
			}
			Cluster<T> cluster = markerToCluster.get(marker);
			return cluster != null && clusterClickListener != null
					&& clusterClickListener.onClusterClick(cluster);
		}
	};

	public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
		this.map = map;
		this.markerManager = clusterManager.getMarkerManager();
	}

	public void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener) {
		clusterClickListener = listener;
	}

	public void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener) {
		itemClickListener = listener;
	}

	protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
		return cluster.getSize() > MIN_CLUSTER_SIZE;
	}

	/** The options already hold the item's position. */
	protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
	}

	/** The options already hold the cluster's position. */
	protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
		markerOptions.icon(BitmapDescriptorFactory.defaultMarker(CLUSTER_HUE));
	}

	/** The item's marker is on the map. */
	protected void onClusterItemRendered(T item, Marker marker) {
	}

	/**
	 * Replaces the markers on the map with those of the given clusters.
	 */
	public void render(Collection<? extends Cluster<T>> clusters) {
		clear();
		for (Cluster<T> cluster : clusters) {
			if (shouldRenderAsCluster(cluster)) {
				MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
				onBeforeClusterRendered(cluster, options);
				Marker marker = map.addMarker(options);
				add(marker);
				markerToCluster.put(marker, cluster);
			} else {
				for (T item : cluster.getItems()) {
					MarkerOptions options = new MarkerOptions().position(item.getPosition());
					onBeforeClusterItemRendered(item, options);
					Marker marker = map.addMarker(options);
					add(marker);
					markerToItem.put(marker, item);
					onClusterItemRendered(item, marker);
				}
			}
		}
	}

	/** Takes this renderer's markers off the map. */
	public void clear() {
		for (Marker marker : markers) {
			markerManager.unregister(marker);
			marker.remove();
		}
		markers.clear();
		markerToItem.clear();
		markerToCluster.clear();
	}

	private void add(Marker marker) {
		markers.add(marker);
		markerManager.register(marker, markerListener);
	}
}
