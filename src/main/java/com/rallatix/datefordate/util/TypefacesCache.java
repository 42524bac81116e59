package com.rallatix.datefordate.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces from the app's assets, each file loaded once for the life of the process.
 */
public class TypefacesCache {
    private static final Map<String, Typeface> sCache = new HashMap<>();

    /**
     * asset is the path inside assets, e.g. "opensans_regular.ttf". A missing file throws, as
     * Typeface.createFromAsset does, and nothing is cached for it.
     */
    public static Typeface get(Context context, String asset) {
        synchronized (sCache) {
            Typeface typeface = sCache.get(asset);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), asset);
                sCache.put(asset, typeface);
            }
            return typeface;
        }
    }
}
