/*
 * Makes the dialog view visible when an animation starts, so the dialog can be seen for the whole
 * animation.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.AnimationEndListener;

class TutorialShowListener extends AnimationEndListener {

	final MiniTutorialActivity activity;
	
	TutorialShowListener(MiniTutorialActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		activity.dialogView.setVisibility(View.VISIBLE);
	}
}
