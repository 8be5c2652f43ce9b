/*
 * Stand-in for the maps utility library's DefaultClusterRenderer under its obfuscated name: shows
 * what the cluster manager computed as one marker per cluster, or per item of a cluster b(cluster)
 * says to show as single items (by default clusters of 4 or fewer). Hooks: a(T,MarkerOptions)
 * before an item's marker is added, a(T,Marker) after, a(a_2,MarkerOptions) before a cluster's. It remembers which marker stands for
 * which item or cluster, to route taps to the manager's click listeners. Each render replaces all
 * of its markers.
 */
package com.google.maps.android.a.b;

import android.content.Context;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.a.a_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class b<T extends com.google.maps.android.a.b_2> {
	/** Clusters larger than this show as a cluster marker. */
	private static final int MIN_CLUSTER_SIZE = 4;
	/** Hue of the default cluster pin (azure). */
	private static final float CLUSTER_HUE = 210.0F;

	private final com.google.android.gms.maps.GoogleMap map;
	private final com.google.maps.android.a_2 markerManager;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final Map<Marker, T> markerToItem = new HashMap<Marker, T>();
	private final Map<Marker, a_2<T>> markerToCluster = new HashMap<Marker, a_2<T>>();
	private com.google.maps.android.a.c.b<T> clusterClickListener;
	private com.google.maps.android.a.c.d<T> itemClickListener;

	/** Sends taps on this renderer's markers to the manager's listeners. */
	private final com.google.android.gms.maps.GoogleMap.OnMarkerClickListener markerListener = new com.google.android.gms.maps.GoogleMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			T item = markerToItem.get(marker);
			if (item != null) {
				return itemClickListener != null && itemClickListener.a(item);
			}
			a_2<T> cluster = markerToCluster.get(marker);
			return cluster != null && clusterClickListener != null && clusterClickListener.a(cluster);
		}
	};

	public b(Context context, com.google.android.gms.maps.GoogleMap map, com.google.maps.android.a.c<T> clusterManager) {
		this.map = map;
		this.markerManager = clusterManager.getMarkerManager();
	}

	public void setOnClusterClickListener(com.google.maps.android.a.c.b<T> listener) {
		clusterClickListener = listener;
	}

	public void setOnClusterItemClickListener(com.google.maps.android.a.c.d<T> listener) {
		itemClickListener = listener;
	}

	/** shouldRenderAsCluster */
	protected boolean b(a_2<T> cluster) {
		return cluster.c() > MIN_CLUSTER_SIZE;
	}

	/** onBeforeClusterItemRendered: the options already hold the item's position. */
	protected void a(T item, MarkerOptions markerOptions) {
	}

	/** onBeforeClusterRendered: the options already hold the cluster's position. */
	protected void a(a_2<T> cluster, MarkerOptions markerOptions) {
		markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(CLUSTER_HUE));
	}

	/** onClusterItemRendered: the item's marker is on the map. */
	protected void a(T item, Marker marker) {
	}

	/**
	 * Replaces the markers on the map with those of the given clusters.
	 */
	public void render(Collection<? extends a_2<T>> clusters) {
		clear();
		for (a_2<T> cluster : clusters) {
			if (b(cluster)) {
				MarkerOptions options = new MarkerOptions().position(cluster.a());
				a(cluster, options);
				Marker marker = map.addMarker(options);
				add(marker);
				markerToCluster.put(marker, cluster);
			} else {
				for (T item : cluster.b()) {
					MarkerOptions options = new MarkerOptions().position(item.getPosition());
					a(item, options);
					Marker marker = map.addMarker(options);
					add(marker);
					markerToItem.put(marker, item);
					a(item, marker);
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
