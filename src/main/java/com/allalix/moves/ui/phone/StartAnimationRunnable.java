/*
 * Starts a fixed animation on a view when run, so whatever runs it can defer the start; the
 * activity is only stored.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

class StartAnimationRunnable implements Runnable {
	
	final View view;
	final MiniTutorialActivity activity;
	final Animation animation;

	StartAnimationRunnable(MiniTutorialActivity activity, View view, Animation animation) {
		this.activity = activity;
		this.view = view;
		this.animation = animation;
	}
	
	@Override
	public void run() {
		this.view.startAnimation(this.animation);
	}
}
