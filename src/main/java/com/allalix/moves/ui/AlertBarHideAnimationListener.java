/*
 * Chains the alert bar's hide sequence: when the animation it listens to ends, the switcher
 * becomes invisible and the container starts the fragment's slide-out animation.
 */
package com.allalix.moves.ui;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.AnimationEndListener;

class AlertBarHideAnimationListener extends AnimationEndListener {
	final AlertBarFragment fragment;
	
	AlertBarHideAnimationListener(AlertBarFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		fragment.switcher.setVisibility(View.INVISIBLE);
		fragment.alertBarContainer.startAnimation(fragment.slideOutAnimation);
	}
}
