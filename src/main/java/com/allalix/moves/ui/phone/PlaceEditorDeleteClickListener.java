/*
 * Calls saveAndFinish on the place editor activity whenever its view is clicked.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

class PlaceEditorDeleteClickListener implements View.OnClickListener {
	
	final PlaceEditorActivity activity;
	
	PlaceEditorDeleteClickListener(PlaceEditorActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View button) {
		activity.saveAndFinish();
	}
}
