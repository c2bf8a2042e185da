/*
 * Long-click listener that reports every long click as consumed, so the view takes no further
 * action.
 */
package com.allalix.moves.ui.campaigns;

import android.view.View;

public class ConsumeLongClickListener implements View.OnLongClickListener {

	public static ConsumeLongClickListener INSTANCE = new ConsumeLongClickListener();
	
	private ConsumeLongClickListener() {}
	
	@Override
	public boolean onLongClick(View v) {
		return true;
	}

}
