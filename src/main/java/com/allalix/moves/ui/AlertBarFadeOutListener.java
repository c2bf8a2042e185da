/*
 * When the animation it is attached to ends, this makes the fragment's alert bar container
 * INVISIBLE, which still keeps its layout space, unlike GONE.
 */
package com.allalix.moves.ui;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.util.AnimationEndListener;

class AlertBarFadeOutListener extends AnimationEndListener {
	final AlertBarFragment fragment;

	AlertBarFadeOutListener(AlertBarFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		fragment.alertBarContainer.setVisibility(View.INVISIBLE);
	}
}
