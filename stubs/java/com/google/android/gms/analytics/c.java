/*
 * Stand-in for Play services analytics' HitBuilders under its obfuscated name: c.a builds a screen
 * view hit, c.b an event hit, as the parameter maps a Tracker sends.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class c {
	private c() {
	}

	/**
	 * ScreenViewBuilder: a() builds the hit.
	 */
	public static class a {
		/** build */
		public Map<String, String> a() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}

	/**
	 * EventBuilder: a(String) category, b(String) action, c(String) label, a(long) value, a()
	 * builds the hit.
	 */
	public static class b {
		private final Map<String, String> hit = new HashMap<String, String>();

		public b() {
			hit.put("&t", "event");
		}

		/** setCategory */
		public b a(String category) {
			hit.put("&ec", category);
			return this;
		}

		/** setAction */
		public b b(String action) {
			hit.put("&ea", action);
			return this;
		}

		/** setLabel */
		public b c(String label) {
			hit.put("&el", label);
			return this;
		}

		/** setValue */
		public b a(long value) {
			hit.put("&ev", Long.toString(value));
			return this;
		}

		/** build */
		public Map<String, String> a() {
			return new HashMap<String, String>(hit);
		}
	}
}
