/*
 * Returns a typeface for a font file, looking it up by path in a static map before creating one
 * from the file.
 */
package com.garralix.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.util.HashMap;

public class TypefaceCache {

	static final HashMap<String, Typeface> typefaceCache = new HashMap<>();

	public static Typeface loadTypeface(Context context, File file) {
		Typeface typeface = typefaceCache.get(file.getPath());
		if (typeface == null) {
			typeface = Typeface.createFromFile(file);
		}
		return typeface;
	}

}
