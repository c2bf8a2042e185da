/*
 * A full-screen overlay that plays a copier-style scan. On creation it inflates its layout, sizes
 * its top and bottom parts to the screen height and adds itself to the given container. Starting
 * runs the xerox view animation, a scanner sound and, when the given content is taller than the
 * screen, a scroll of that content down and back. If layout has not happened yet, the start waits
 * for onLayout and is then posted. Whichever end callback brings mAnimationCount to zero marks the
 * run done and notifies the listener, and the xerox end also removes the view from its container.
 */
package com.allalix.moves.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.AnimationEndListener;

import java.util.concurrent.atomic.AtomicInteger;

public class XeroxView extends LinearLayout {

	/**
	 * Told when the copy animation has finished.
	 */
	public interface OnXeroxMachineListener {
		void onCopyFinished();
	}

	private static final String TAG = Logger.tagFor(XeroxView.class);
	private static final boolean LOCAL_LOGD = DeepLinks.debugMode;

	/**
	 * A single stateless interpolator shared by all instances for the content scroll.
	 */
	private static final AccelerateDecelerateInterpolator sContentInterpolator =
			new AccelerateDecelerateInterpolator();

	/**
	 * At most one player is kept; it is released on completion, on restart or on cancel.
	 */
	private MediaPlayer mMediaPlayer;

	/**
	 * Becomes null after the view removes itself at the first xerox animation end.
	 */
	ViewGroup mContainer;

	/**
	 * The xerox end and the content animator end each decrement this; whichever brings it to 0
	 * runs fireOnDone. Set per run to the number of animations started.
	 */
	AtomicInteger mAnimationCount = new AtomicInteger(2);

	/**
	 * Lock that isDone takes while reading mIsDone.
	 */
	private final Object mMux = new Object();
	private boolean mIsDone;
	private OnXeroxMachineListener mListener;
	/**
	 * Set by the first onLayout and never cleared; from then on startAnimation starts at once.
	 */
	private boolean mLayoutCompleted;
	/**
	 * Set when a start is requested before layout; onLayout clears it and then starts the run.
	 */
	private boolean mShouldStartAnimation;
	private int mDisplayHeight;
	private AnimationSet mXeroxAnimation;
	private View mContent;
	/**
	 * Built only when the content is taller than the screen, and set back to null when it ends, so
	 * the next startAnimation(View) builds it again.
	 */
	private AnimatorSet mContentAnimator;

	public XeroxView(Context context, ViewGroup container) {
		super(context);
		mContainer = container;
		init(context);
	}

	private void init(Context c) {
		LayoutInflater.from(c).inflate(R.layout.m_snippet_scanner, this, true);
		Resources res = getResources();
		View top = findViewById(R.id.m_top);
		View bottom = findViewById(R.id.m_bottom);
		mXeroxAnimation = (AnimationSet) AnimationUtils.loadAnimation(getContext(), R.anim.m_xerox_machine);
		mXeroxAnimation.setAnimationListener(mAnimationListener);

		mDisplayHeight = res.getDisplayMetrics().heightPixels;
		
		// Each half is one screen tall, so the view is two screens plus the bar; for example, a
		// 1920 px screen and a 20 px bar give 3860 px.
		top.getLayoutParams().height = mDisplayHeight;
		bottom.getLayoutParams().height = mDisplayHeight;

		int xeroxHeight = mDisplayHeight * 2
				+ res.getDimensionPixelSize(R.dimen.m_x_scanner_bar_height);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, xeroxHeight);
		setLayoutParams(params);
		// The view adds itself to the container during construction, so the container must not be
		// null.
		mContainer.addView(this);
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		mLayoutCompleted = true;
		if (mShouldStartAnimation) {
			mShouldStartAnimation = false;
			// The deferred start is posted so that it runs after the current layout pass instead
			// of inside it.
			startAnimation(true);
		}
	}

	public boolean isDone() {
		boolean isDone;
		synchronized (mMux) {
			isDone = mIsDone;
		}
		return isDone;
	}

	public void setListener(OnXeroxMachineListener listener) {
		mListener = listener;
	}

	private AnimationEndListener mAnimationListener = new AnimationEndListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			// Only the first end removes the view; the container is nulled so later ends skip this
			// step.
			if (mContainer != null) {
				mContainer.removeView(XeroxView.this);
				mContainer = null;
			}
			if (mAnimationCount.decrementAndGet() == 0) {
				fireOnDone();
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// swallow touches so views underneath don't receive them
		return true;
	}

	public void startAnimation() {
		// reset values
		mIsDone = false;
		if (mLayoutCompleted) {
			startAnimation(false);
		} else {
			mShouldStartAnimation = true;
		}
		
	}

	/**
	 * Starts the animation right away, or posts it to run later when it was requested before the view got laid out.
	 */
	private void startAnimation(boolean isDeferred){
		if (isDeferred) {
			post(new Runnable() {
				@Override
				public void run() {
					startInternal();
				}
			});			
		} else {
			startInternal();
		}		
	}

	/**
	 * All calls to start the Xerox animation go through here.
	 */
	final void startInternal() {
		// The count is 2 when a content scroll will run and 1 otherwise, so fireOnDone waits for
		// every started animation. It is set before anything starts, which overwrites any count
		// left from an earlier run.
		mAnimationCount.set(mContentAnimator != null ? 2 : 1);
		startSound();
		startContentAnimation();
		// This is View.startAnimation(Animation), not one of this class's overloads.
		startAnimation(mXeroxAnimation);
	}

	private void startSound() {
		// Any earlier player is released so that a restart does not leave two sounds playing.
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		mMediaPlayer = MediaPlayer.create(getContext(), R.raw.scanner_4s);
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				// The field is cleared only if it still points to this player, so a newer player
				// from a later restart is kept.
				if (mMediaPlayer == mp) {
					mMediaPlayer = null;
				}
			}
		});
		mMediaPlayer.start();
	}

	final void fireOnDone() {
		if (LOCAL_LOGD) Logger.logDebug(TAG, "xerox animation completed");
		mIsDone = true;
		if (mListener != null) mListener.onCopyFinished();		
	}

	private void initContentAnimation() {
		// Skipped when there is no content, or when an animator is already built and has not yet
		// ended.
		if (mContent == null || mContentAnimator != null) {
			return;
		}
		int contentHeight = mContent.getHeight();
		int displayHeight = getResources().getDisplayMetrics().heightPixels;
		// Only animate the content of the copier if it's larger than the screen
		if (contentHeight > displayHeight) {
			// The amount is negative, so the content moves up; for example, 2400 px of content on
			// a 1920 px screen moves up by 480 px and then back.
			int contentAnimationAmount = displayHeight - contentHeight;
			mContentAnimator = new AnimatorSet();
			ObjectAnimator animDown = new ObjectAnimator();
			// The timeline is a 1300 ms wait, 1500 ms down, a 500 ms wait and 1100 ms up, 4400 ms
			// in total.
			animDown.setStartDelay(1300);
			animDown.setPropertyName("translationY");
			animDown.setFloatValues(0, contentAnimationAmount);
			animDown.setDuration(1500);
			animDown.setInterpolator(sContentInterpolator);
			ObjectAnimator animUp = new ObjectAnimator();
			animUp.setPropertyName("translationY");
			animUp.setFloatValues(contentAnimationAmount, 0);
			animUp.setStartDelay(500);
			animUp.setDuration(1100);
			animUp.setInterpolator(sContentInterpolator);
			mContentAnimator.playSequentially(animDown, animUp);
			mContentAnimator.setTarget(mContent);
			mContentAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator anim) {
					// This also runs when the set is cancelled, because AnimatorSet calls
					// onAnimationEnd after cancel.
					if (mAnimationCount.decrementAndGet() == 0) {
						fireOnDone();
					}
					mContentAnimator = null;
				}
			});
		}
	}

	private void startContentAnimation() {
		if (mContentAnimator != null) {
			mContentAnimator.start();
		}
	}

	public void startAnimation(View content) {
		// The content is replaced on each call, but the animator is built only when none exists.
		mContent = content;
		initContentAnimation();
		startAnimation();
	}

	public void cancelAnimation() {
		if (mContentAnimator != null) {
			mContentAnimator.cancel();
		}
		// clearAnimation stops the xerox view animation, and the sound is then stopped and
		// released.
		clearAnimation();
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}
}
