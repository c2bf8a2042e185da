package com.allalix.moves.ui.phone;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;

import java.util.Arrays;

/**
 * Builds the tutorial animations once, after the first layout, when view sizes are known.
 */
class MiniTutorialLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	
	final MiniTutorialActivity tutorial;
	final View tutorialView;
	
	MiniTutorialLayoutListener (MiniTutorialActivity tutorial, View tutorialView) {
		this.tutorial = tutorial;
		this.tutorialView = tutorialView;
	}
	
	@Override
	public void onGlobalLayout() {
		// calculate center coordinates for animation
		final int xCenter = tutorial.summaryView.getLeft() + tutorial.summaryView.getWidth() / 2;
		final int yCenter = tutorial.summaryView.getTop() + tutorial.summaryView.getHeight() / 2;
		
		// sort activities by height in descending order (tallest first)
		Arrays.sort(tutorial.activityViews, new ActivityHeightComparator(this));
		
		// build scale animations
		tutorial.firstAnimation = tutorial.createScaleAnimation(
			xCenter, yCenter, tutorial.activityViews[0], MiniTutorialActivity.stepDelay);

		// The delays shrink down the order: a full step for the tallest, then half a step, then
		// 0.3 of a step.
		tutorial.secondAnimation = tutorial.createScaleAnimation(
			xCenter, yCenter, tutorial.activityViews[1], (int) (0.5f * MiniTutorialActivity.stepDelay));

		tutorial.thirdAnimation = tutorial.createScaleAnimation(
			xCenter, yCenter, tutorial.activityViews[2], (int) (0.3f * MiniTutorialActivity.stepDelay));
		
		// remove the observer
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			tutorialView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			tutorialView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}

		// load fade out animation
		tutorial.exitAnimation = AnimationUtils.loadAnimation(tutorial, android.R.anim.fade_out);
		tutorial.exitAnimation.setDuration(300);

		// hide the dialog and start the animations once the fade out ends
		tutorial.exitAnimation.setAnimationListener(new LayoutFadeOutListener(this));
	}
}
