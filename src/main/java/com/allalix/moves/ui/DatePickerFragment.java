/*
 * Shows a date picker dialog limited by optional earliest and latest dates and reports the chosen
 * date to the host activity. newInstance stores the dates, cut to their day starts, and the view
 * options as arguments. onCreate reads them back, and onCreateDialog builds the dialog from them.
 * onDateSet passes the first selection to the listener captured in onAttach, and a flag reset in
 * onResume keeps one selection from being delivered twice.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import com.allalix.moves.log.Logger;
import com.allalix.moves.util.DateHelper;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	
	private static final String TAG = Logger.tagFor(DatePickerFragment.class);
	
	/**
	 * Set once a selection is delivered and cleared in onResume, so a later showing can deliver
	 * again.
	 */
	private boolean dateSetHandled;
	/**
	 * Start-of-day epoch millis; a min or max of 0 or less means that side has no limit.
	 */
	private long minDate, maxDate, initDate;
	private boolean showCalendar = false, showSpinners = true;
	private OnDatePickerListener listener;
	
	/**
	 * All three dates are cut to the start of their day before being stored, so callers may pass
	 * any time within the day.
	 */
	public static DatePickerFragment newInstance(long minDate, long maxDate,
			long initDate, boolean showCalendar, boolean showSpinners) {
		
		DatePickerFragment me = new DatePickerFragment();
	    Bundle args = new Bundle();
	    args.putLong("minDate", DateHelper.startOfDayMillis(minDate));
	    args.putLong("maxDate", DateHelper.startOfDayMillis(maxDate));
	    args.putLong("initDate", DateHelper.startOfDayMillis(initDate));
	    args.putBoolean("showCalendar", showCalendar);
	    args.putBoolean("showSpinners", showSpinners);
	    me.setArguments(args);
	    return me;
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		minDate = args.getLong("minDate", 0);
		maxDate = args.getLong("maxDate", 0);
		// With no initDate argument the picker opens on the current time.
		initDate = args.getLong("initDate", System.currentTimeMillis());
		showCalendar = args.getBoolean("showCalendar", false);
		showSpinners = args.getBoolean("showSpinners", true);
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the host activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            this.listener = (OnDatePickerListener) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException("activity must implement OnDatePickerListener");
        }
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// allow the next date selection to be delivered again
		this.dateSetHandled = false;
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// initDate is split into year, zero-based month and day in the default calendar and time
		// zone, the form that DatePickerDialog takes.
		final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(initDate);
        final int year = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);

        // Create a date picker dialog
        DatePickerDialog dialog = new DatePickerDialog(getActivity(),
            this, year, month, day);
        
        DatePicker picker = dialog.getDatePicker();
        // Limits are applied only when positive, so a missing argument, read as 0, leaves that
        // side open.
        if (minDate > 0) {
        	picker.setMinDate(minDate);
        }
        if (maxDate > 0) {
        	picker.setMaxDate(maxDate);
        }
        picker.setCalendarViewShown(showCalendar);
        picker.setSpinnersShown(showSpinners);
        
        return dialog;
	    
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {

		// Nothing is delivered when no listener was attached.
		if (listener != null) {
		
			// we need to track this in case we get double fired onDateSet events
			// from DatePickerDialog
			if (!this.dateSetHandled) {
				// month comes from the picker zero-based and is passed on unchanged.
				listener.onDateSelected(year, month, day);
				this.dateSetHandled = true;
			} else {
				Logger.logWarning(TAG, "double fired onDateSet event for " + year + "-" + month + "-" + day);
			}
		
		}
		
	}
	
}
