package com.melmevel.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static defaults (e.g. "MONOSPACE") with a font from the assets.
 */
public class FontsOverride {

	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		try {
			Typeface font = Typeface.createFromAsset(context.getAssets(), fontAssetName);
			// Sets a private static field by reflection. On any failure, such as a missing asset
			// or field name, the error is printed and Typeface keeps its old value.
			Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			field.setAccessible(true);
			field.set(null, font);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
