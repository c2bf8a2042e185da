package com.allalix.moves.ui.phone;

import android.view.View;
import android.widget.AdapterView;

import com.allalix.moves.ui.DatePickerFragment;

class DatePickerItemListener implements AdapterView.OnItemClickListener {

    final SummaryActivity activity;

    DatePickerItemListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Every pick comes here before the spinner takes it. Ids 0 and 1 go to today and yesterday
        // when the row is still selected, a pick the spinner does not report; SummaryNavigationListener
        // handles the others. Id 2 opens a date picker bounded by the first tracked date and now,
        // starting at the selected date.
        switch ((int) id) {
            case 0:
            case 1:
                if (position == activity.getSupportActionBar().getSelectedNavigationIndex()) {
                    activity.navigateToDaysAgo((int) id);
                }
                break;
            case 2:

                long startDate = activity.pagerAdapter.getFirstDate().getTime();
                long currentDate = System.currentTimeMillis();
                long showingDate = activity.getSelectedDate().getTimeInMillis();

                DatePickerFragment.newInstance(startDate, currentDate, showingDate, false, true)
                        .show(activity.getSupportFragmentManager(), "datePickerTag");

                break;
        }
    }
}
