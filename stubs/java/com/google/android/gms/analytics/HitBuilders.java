/*
 * Stand-in for Play services analytics' HitBuilders: ScreenViewBuilder builds a screen view hit,
 * EventBuilder an event hit, as the parameter maps a Tracker sends.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class HitBuilders {
	private HitBuilders() {
	}

	/**
	 * ScreenViewBuilder: build() builds the hit.
	 */
	public static class ScreenViewBuilder {
		/** build */
		public Map<String, String> build() {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("&t", "screenview");
			return hit;
		}
	}

	/**
	 * EventBuilder: setCategory, setAction, setLabel, setValue; build() builds the hit.
	 */
	public static class EventBuilder {
		private final Map<String, String> hit = new HashMap<String, String>();

		public EventBuilder() {
			hit.put("&t", "event");
		}

		/** setCategory */
		public EventBuilder setCategory(String category) {
			hit.put("&ec", category);
			return this;
		}

		/** setAction */
		public EventBuilder setAction(String action) {
			hit.put("&ea", action);
			return this;
		}

		/** setLabel */
		public EventBuilder setLabel(String label) {
			hit.put("&el", label);
			return this;
		}

		/** setValue */
		public EventBuilder setValue(long value) {
			hit.put("&ev", Long.toString(value));
			return this;
		}

		/** build */
		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}
}
