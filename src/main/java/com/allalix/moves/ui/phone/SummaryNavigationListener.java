package com.allalix.moves.ui.phone;

import android.support.v7.app.ActionBar;

class SummaryNavigationListener implements ActionBar.OnNavigationListener {

    final SummaryActivity activity;

    private boolean initialReported;

    SummaryNavigationListener(SummaryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {

        // The spinner reports its first item once it is laid out: no pick by the user, so the
        // day restorePage chose (deep link, last viewed day) is kept.
        if (!initialReported) {
            initialReported = true;
            return true;
        }

        boolean consumed = true;

        // Ids 0 and 1 navigate to 0 and 1 days ago and are reported consumed; any other id returns
        // false.
        switch ((int) itemId) {

            case 0:
                consumed = true;
                activity.navigateToDaysAgo(0);
                break;
            case 1:
                consumed = true;
                activity.navigateToDaysAgo(1);
                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }
}
