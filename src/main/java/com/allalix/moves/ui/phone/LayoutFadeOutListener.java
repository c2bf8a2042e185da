/*
 * Reacts to the end of the tutorial's exit fade by hiding the dialog view and only then starting
 * the tutorial's animations; the start callback does nothing.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.AnimationEndListener;

class LayoutFadeOutListener extends AnimationEndListener {

	final MiniTutorialLayoutListener owner;
	
	LayoutFadeOutListener(MiniTutorialLayoutListener owner) {
		this.owner = owner;
	}
	
	@Override
	public void onAnimationStart (Animation animation) {
	}
	
	@Override
	public void onAnimationEnd (Animation animation) {
		// hide the dialog and start the animations
		owner.tutorial.dialogView.setVisibility(View.INVISIBLE);
		owner.tutorial.startAnimations();
	}
}
