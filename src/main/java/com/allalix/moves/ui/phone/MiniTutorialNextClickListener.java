/*
 * Forwards every click on its view to advanceState on the tutorial activity.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

class MiniTutorialNextClickListener implements View.OnClickListener {
	
	final MiniTutorialActivity activity;
	
	MiniTutorialNextClickListener(MiniTutorialActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View view) {
		activity.advanceState();
	}
}
