/*
 * Orders ActivityView objects by their current height, tallest first, through the raw Comparator
 * interface by casting both arguments.
 */
package com.allalix.moves.ui.phone;

import com.allalix.moves.ui.widget.ActivityView;

import java.util.Comparator;

class ActivityHeightComparator implements Comparator {
	
	final MiniTutorialLayoutListener owner;
	
	ActivityHeightComparator(MiniTutorialLayoutListener owner) {
		this.owner = owner;
	}
	
	@Override
	public int compare(Object obj1, Object obj2) {
		return compareHeights((ActivityView) obj1, (ActivityView) obj2);
	}

	/**
	 * Returns 1 when the first view is shorter, so a sort puts greater heights earlier; e.g.
	 * heights 50 and 80 give 1, placing the 80 view first, and equal heights give 0.
	 */
	public int compareHeights(ActivityView one, ActivityView two) {
		int yOne = one.getHeight();
		int yTwo = two.getHeight();
		if (yOne < yTwo) {
			return 1;
		} else if (yOne > yTwo) {
			return -1;
		} else {
			return 0;
		}
	}
}
