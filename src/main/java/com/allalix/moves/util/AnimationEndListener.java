package com.allalix.moves.util;

import android.view.animation.Animation;

/**
 * Animation listener adapter: every callback does nothing, so subclasses override only the
 * callbacks they need (usually onAnimationEnd).
 */
public class AnimationEndListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
		// nothing to do by default
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// nothing to do by default
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		// nothing to do by default
	}

}
