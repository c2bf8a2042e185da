/*
 * Exposes a shared LruCache of bitmaps keyed by arbitrary objects.
 */
package com.allalix.moves.ui;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public interface BitmapCacheProvider {
	public LruCache<Object, Bitmap> getBitmapCache();
}
