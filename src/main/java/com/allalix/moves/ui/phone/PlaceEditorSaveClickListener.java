/*
 * Calls cancelAndFinish on the place editor activity whenever its view is clicked.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

class PlaceEditorSaveClickListener implements View.OnClickListener {
	
	final PlaceEditorActivity activity;
	
	PlaceEditorSaveClickListener(PlaceEditorActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View button) {
		activity.cancelAndFinish();
	}
}
