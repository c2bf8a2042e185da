/*
 * Maps a tapped grid position to its IconGridItem through the activity's iconAdapter and passes it
 * to selectIcon; pos must be a valid adapter index.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.widget.AdapterView;

class PlaceEditorItemClickListener implements AdapterView.OnItemClickListener {

	final PlaceEditorActivity activity;
	
	PlaceEditorItemClickListener(PlaceEditorActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		activity.selectIcon((IconGridItem) activity.iconAdapter.getItem(pos));
	}
}
