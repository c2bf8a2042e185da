package com.allalix.moves.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public class BitmapUtils {

	/**
	 * Colour matrix that turns each colour channel into 255 - value and keeps alpha.
	 */
	private static final float[] INVERT_MATRIX = new float[] {
		-1f, 0f, 0f, 0f, 255f,
		0f, -1f, 0f, 0f, 255f,
		0f, 0f, -1f, 0f, 255f,
		0f, 0f, 0f, 1f, 0f
	};

	/**
	 * Returns a copy with the colours inverted and the alpha kept, e.g. a dark category icon
	 * becomes a light one. A null bitmap (not loaded yet) gives null.
	 */
	public static Bitmap invert(Bitmap source) {
		if (source == null) {
			return null;
		}
		Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(INVERT_MATRIX)));
		canvas.drawBitmap(source, 0, 0, paint);
		return result;
	}

	/**
	 * Scales the bitmap to the given size in density independent pixels. Returns the same bitmap
	 * when it already has that pixel size, and null for null.
	 */
	public static Bitmap scaleForDensity(Bitmap source, int widthDip, int heightDip, DisplayMetrics metrics) {
		if (source == null) {
			return null;
		}
		int width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, widthDip, metrics));
		int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDip, metrics));
		if (source.getWidth() == width && source.getHeight() == height) {
			return source;
		}
		return Bitmap.createScaledBitmap(source, Math.max(1, width), Math.max(1, height), true);
	}

	/**
	 * Returns a width x height bitmap with rounded corners of the given radius, filled with the
	 * source scaled to cover it and centred (the overflow is cropped).
	 */
	public static Bitmap createRoundedBitmap(Bitmap source, int width, int height, int cornerRadius) {
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((width - source.getWidth() * scale) / 2f, (height - source.getHeight() * scale) / 2f);

		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(shader);
		canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);
		return result;
	}

	/**
	 * Returns a copy of base with overlay drawn on it, scaled into the width x height box at x, y
	 * (offsets may be negative; what falls outside base is cut off).
	 */
	public static Bitmap drawOverlay(Resources resources, Bitmap base, Bitmap overlay, int x, int y, int width, int height) {
		Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
		result.setDensity(resources.getDisplayMetrics().densityDpi);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(base, 0, 0, paint);
		canvas.drawBitmap(overlay, null, new Rect(x, y, x + width, y + height), paint);
		return result;
	}

}
