/*
 * A rounded-corner banner that shows a record label and can sweep a reflection image across
 * itself. setRecord picks the label text from the record type or hides the view, and can post
 * animateReflection after a delay. onSizeChanged rebuilds the rounded clip path that onDraw clips
 * to. On hardware-accelerated canvases below API 18, onDraw instead switches the view to a
 * software layer once and draws that frame unclipped. mText is only looked up in onFinishInflate,
 * so setText and setRecord need the view inflated from XML with a child whose id is m_text.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.model.RecordsModel.ActivityRecord;
import com.allalix.moves.util.AnimationEndListener;

public class RecordView extends FrameLayout {

	private static final String TAG = Logger.tagFor(RecordView.class);
	private static final boolean LOCAL_LOGD = DeepLinks.debugMode;

	/**
	 * Passed to setLayerType, where a null paint means the layer is drawn with no extra paint.
	 */
	private static final Paint NO_PAINT = null;

	/**
	 * Becomes true once onDraw has switched to a software layer; after that every draw takes the
	 * clipping branch.
	 */
	private boolean mIsHardwareAccelerationDisabled;

	/**
	 * Corner radius in pixels, read once in init; it is used for both the x and y radius of the
	 * clip path.
	 */
	private float mCornerRadius;
	private Path mClipPath;

	private TextView mText;
	/**
	 * Created on the first animateReflection call, then added and removed around each run of the
	 * animation.
	 */
	ImageView mReflectionImage;
	/**
	 * Null until the first animateReflection call; non-null means mReflectionImage has already
	 * been built.
	 */
	private Animation mAnimation;

	public RecordView(Context context) {
		super(context);
		init();
	}

	public RecordView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  init();
	}

	public RecordView(Context context, AttributeSet attrs, int defStyle) {
	  super(context, attrs, defStyle);
	  init();
	}

	private void init() {
		mClipPath = new Path();
	  mCornerRadius = getResources().getDimensionPixelSize(
	  		R.dimen.m_record_corner_radius);
	}

	public void setText(String text) {
		mText.setText(text);
	}

	public void setRecord(ActivityRecord record) {
		// A delay of -1 means the reflection is not animated.
		setRecord(record, -1);
	}

	public void setRecord(ActivityRecord record, long delay) {
		if (LOCAL_LOGD) Logger.logDebug(TAG, "setRecords: " + record);
		// Type 1 gets the all-time text, type 2 the monthly text, and any other type hides the
		// view; the delay below is honoured whatever the type.
		if (record.type == 1) {
			mText.setText(R.string.m_record_text_all_time);
		} else if (record.type == 2) {
			mText.setText(R.string.m_record_text_monthly);
		} else {
			// hide the ui
			setVisibility(View.GONE);
		}
		// Any other value, 0 included, posts animateReflection after that many milliseconds.
		if (delay != -1) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					animateReflection();
				}
			}, delay);
		}
	}

	@Override
	protected void onFinishInflate() {
	  super.onFinishInflate();
	  mText = (TextView) findViewById(R.id.m_text);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	  super.onSizeChanged(w, h, oldw, oldh);

	  // The path is reset so it holds a single rounded rect matching the new size.
	  mClipPath.reset();
	  mClipPath.addRoundRect(new RectF(0, 0, w, h),
	  		mCornerRadius, mCornerRadius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (LOCAL_LOGD) Logger.logDebug(TAG,
		  		"onDraw, canvas is hw accel: " + canvas.isHardwareAccelerated()
		  		+ ", mIsHardwareAccelerationDisabled: "
		  		+ mIsHardwareAccelerationDisabled);
		// Clipping to a path is not supported on hardware canvases before API 18, so such a frame
		// is drawn without clipping and the view moves to a software layer for later draws.
		if (!mIsHardwareAccelerationDisabled && canvas.isHardwareAccelerated()
		    && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
		  if (LOCAL_LOGD) Logger.logDebug(TAG,
		  		"disabling hardware acceleration and drawing without clipping");
		  super.onDraw(canvas);
		  setLayerType(View.LAYER_TYPE_SOFTWARE, NO_PAINT);
		  mIsHardwareAccelerationDisabled = true;
		} else {
		  if (LOCAL_LOGD) Logger.logDebug(TAG,
		  		"clipping, canvas is hardware accel: "
		  		+ canvas.isHardwareAccelerated());
		  // REPLACE drops any clip the canvas already had and uses only the rounded rect.
		  canvas.clipPath(mClipPath, Region.Op.REPLACE);
		  super.onDraw(canvas);
		}
	}

	public void animateReflection() {
		Context c = getContext();
		// The image is sized to the view's size at the first call; later size changes do not
		// resize it.
		if (mAnimation == null) {
			mReflectionImage = new ImageView(c);
			mReflectionImage.setImageResource(R.drawable.m_record_banner_reflection);
			mReflectionImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getWidth(), getHeight());
			mReflectionImage.setLayoutParams(params);
			mAnimation =  AnimationUtils.loadAnimation(c, R.anim.m_record_animation);
			mAnimation.setAnimationListener(new AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// Removing the image at the end lets the check below add it again on the next
					// call.
					removeView(mReflectionImage);
				}
			});
		}
		// Guards against adding the image twice when a new run starts before the previous one has
		// ended, because addView rejects a child that already has a parent.
		if (mReflectionImage.getParent() == null) {
			addView(mReflectionImage);
		}
		mReflectionImage.setVisibility(View.VISIBLE);
		mReflectionImage.startAnimation(mAnimation);
	}
}
