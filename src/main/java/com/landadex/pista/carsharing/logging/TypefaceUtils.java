package com.landadex.pista.carsharing.logging;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces the platform's default typefaces with a font from the app's assets.
 */
public final class TypefaceUtils {

	private TypefaceUtils() {
	}

	/**
	 * Sets the static Typeface field named staticTypefaceFieldName (e.g. "DEFAULT", "SERIF") to
	 * the font at assets/fontAssetName. Runs in Application.onCreate before any UI, so every
	 * failure (missing asset, or a field the platform keeps final) is logged and the platform font
	 * stays.
	 */
	public static void overrideFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		try {
			final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
			final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			staticField.setAccessible(true);
			staticField.set(null, regular);
		} catch (Exception e) {
			Logger.error("CarSharing", "Font " + fontAssetName + " not set as " + staticTypefaceFieldName + ": " + e);
		}
	}
}
