package com.allalix.moves.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The options list of the map screen. Its header is a transparent spacer over the map: touches
 * below the last row, where the list shows nothing, are not taken by the list.
 */
public class MapOptionsListView extends ListView {

	public MapOptionsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch that starts below the last row finds nothing to take it.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getChildCount() > 0
				&& getLastVisiblePosition() == getCount() - 1
				&& event.getY() > getChildAt(getChildCount() - 1).getBottom()) {
			return false;
		}
		return super.onTouchEvent(event);
	}

}
