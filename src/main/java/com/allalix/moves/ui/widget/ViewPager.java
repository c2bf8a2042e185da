/*
 * Subclass of the support-library ViewPager that adds only its two constructors and a log tag,
 * leaving paging behaviour unchanged.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.allalix.moves.log.Logger;

public class ViewPager extends android.support.v4.view.ViewPager {
	
	private static final String TAG = Logger.tagFor(ViewPager.class);

	public ViewPager(Context context) {
		super(context);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
