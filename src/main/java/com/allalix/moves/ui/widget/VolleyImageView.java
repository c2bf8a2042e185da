package com.allalix.moves.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.allalix.moves.util.BitmapUtils;

/**
 * A Volley NetworkImageView that can show downloaded icons at a fixed size in dip, whatever the
 * pixel size of the downloaded bitmap.
 */
public class VolleyImageView extends NetworkImageView {

	/**
	 * Side of downloaded icons in dip; 0 shows them at their own size.
	 */
	private int iconSizeDip;

	public VolleyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the side of downloaded icons in dip. An icon already shown is scaled at once.
	 */
	public void setIconsSizeDip(int iconSizeDip) {
		this.iconSizeDip = iconSizeDip;
		Drawable drawable = getDrawable();
		if (iconSizeDip > 0 && drawable instanceof BitmapDrawable) {
			setImageBitmap(((BitmapDrawable) drawable).getBitmap());
		}
	}

	/**
	 * The image is kept as the default image too: with no URL, Volley's layout pass shows the default
	 * image, or clears the view when there is none.
	 */
	@Override
	public void setImageResource(int resId) {
		setDefaultImageResId(resId);
		super.setImageResource(resId);
	}

	/**
	 * Volley hands downloaded bitmaps in here; they are scaled to the icon size.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		if (iconSizeDip > 0 && bitmap != null) {
			bitmap = BitmapUtils.scaleForDensity(bitmap, iconSizeDip, iconSizeDip, getResources().getDisplayMetrics());
		}
		super.setImageBitmap(bitmap);
	}

}
