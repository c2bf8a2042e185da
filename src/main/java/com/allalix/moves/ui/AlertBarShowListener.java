/*
 * Second step of showing the alert bar: when the animation it listens to ends, any leftover
 * animation on the switcher is cleared, the fade-in starts and the switcher becomes visible.
 */
package com.allalix.moves.ui;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.AnimationEndListener;

class AlertBarShowListener extends AnimationEndListener {
	final AlertBarFragment fragment;
	
	AlertBarShowListener(AlertBarFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		fragment.switcher.clearAnimation();
		fragment.switcher.startAnimation(fragment.fadeInAnimation);
		fragment.switcher.setVisibility(View.VISIBLE);
	}
}
