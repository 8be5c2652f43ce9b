/*
 * Stand-in for the maps utility library's PolyUtil (called members only): decode(String) decodes
 * Google's encoded polyline format.
 */
package com.google.maps.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PolyUtil {
	private PolyUtil() {
	}

	/**
	 * Each point is the difference from the one before, latitude then longitude, in
	 * 1e-5 degrees. A value is zig-zag signed and written in 5-bit groups, low bits first, each
	 * plus 63, with 0x20 set on every group but the last.
	 */
	public static List<LatLng> decode(String encoded) {
		List<LatLng> path = new ArrayList<LatLng>();
		int index = 0;
		int lat = 0;
		int lng = 0;
		while (index < encoded.length()) {
			int[] delta = new int[2];
			for (int k = 0; k < 2; k++) {
				int result = 0;
				int shift = 0;
				int group;
				do {
					group = encoded.charAt(index++) - 63;
					result |= (group & 0x1f) << shift;
					shift += 5;
				} while (group >= 0x20);
				delta[k] = (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
			}
			lat += delta[0];
			lng += delta[1];
			path.add(new LatLng(lat * 1e-5, lng * 1e-5));
		}
		return path;
	}
}
