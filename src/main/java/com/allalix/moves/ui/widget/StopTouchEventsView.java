package com.allalix.moves.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent view laid over other views to keep touches away from them: it consumes every touch
 * event it gets.
 */
public class StopTouchEventsView extends View {

	public StopTouchEventsView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
}
