/*
 * After the dialog's hide animation ends, hides the dialog, refreshes the action bar and then
 * fades the dialog back in with fadeInAnimation.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.AnimationEndListener;

class TutorialHideListener extends AnimationEndListener {
	
	final MiniTutorialActivity activity;
	
	TutorialHideListener(MiniTutorialActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		activity.dialogView.setVisibility(View.INVISIBLE);
		activity.updateActionBar();
		activity.dialogView.startAnimation(activity.fadeInAnimation);
	}
}
