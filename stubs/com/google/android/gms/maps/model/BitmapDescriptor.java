// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps Android API v2,
// play-services-maps): the image of a marker, from a bitmap or a drawable resource. The real class is opaque;
// the stand-in map reads the image through toBitmap to draw the marker and work out its tap area.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

	private final int resourceId;
	private Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.resourceId = 0;
		this.bitmap = bitmap;
	}

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/**
	 * The image, made from the resource on first use: decoded if it is a bitmap, otherwise the drawable drawn at
	 * its intrinsic size (at least 1 x 1 pixel).
	 */
	public synchronized Bitmap toBitmap(Resources resources) {
		if (bitmap == null && resourceId != 0) {
			bitmap = BitmapFactory.decodeResource(resources, resourceId);
			if (bitmap == null) {
				Drawable drawable = resources.getDrawable(resourceId);
				int width = Math.max(1, drawable.getIntrinsicWidth());
				int height = Math.max(1, drawable.getIntrinsicHeight());
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				drawable.setBounds(0, 0, width, height);
				drawable.draw(new Canvas(bitmap));
			}
		}
		return bitmap;
	}
}
