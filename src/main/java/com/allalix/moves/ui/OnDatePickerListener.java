/*
 * Callback through which DatePickerFragment hands the chosen date to its host activity.
 */
package com.allalix.moves.ui;

public interface OnDatePickerListener {
	public void onDateSelected(int year, int month, int day);
}
