package com.allalix.moves.util;

import android.graphics.Bitmap;

/**
 * Used to cache a bitmap in a downloaded queue
 */
class CacheCallback implements ImageDownloadListener {

	String url;
	ImageLoader2 loader;
	
	@Override
	public void onImageDownloadCompleted(String id, Bitmap bitmap) {
		loader.putBitmap(url, bitmap);
	}
	
	@Override
	public void onImageDownloadFailed(String url) {
		// nothing to do
	}
}
