/*
 * When an animation ends, makes the given view invisible and, if finishOnEnd was set, finishes the
 * activity; INVISIBLE keeps the view's layout space, unlike GONE.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.AnimationEndListener;

class HideViewOnEndListener extends AnimationEndListener {

	final View view;
	final MiniTutorialActivity activity;
	final boolean finishOnEnd;
	
	HideViewOnEndListener(MiniTutorialActivity activity, View view, boolean finishOnEnd) {
		this.activity = activity;
		this.view = view;
		this.finishOnEnd = finishOnEnd;
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		this.view.setVisibility(View.INVISIBLE);
		if (finishOnEnd) {
			activity.finish();
		}
	}
}
