/*
 * Supplies one DaySummaryFragment per day in the profile's range, with the last index showing
 * today. updateDates reads the start date and computes dayCount, which sets the page count and is
 * used by getItem, isOnLastPage and the date/index conversions. It runs in the constructor and
 * must run again, followed by notifyDataSetChanged, when the range changes. setPrimaryItem tracks
 * which fragment is shown.
 */
package com.allalix.moves.ui.phone;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.Date;

import com.allalix.moves.ui.DaySummaryFragment;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.log.Logger;

class SummaryPagerAdapter extends FragmentStatePagerAdapter {

    final SummaryActivity activity;

    private Date firstDate;
    private Calendar calendar;
    /**
     * The page count; getItem maps its last index, dayCount - 1, to today.
     */
    int dayCount;

    private DaySummaryFragment currentFragment;

    public SummaryPagerAdapter(SummaryActivity activity, FragmentManager fragmentManager) {

        super(fragmentManager);
        this.activity = activity;
        updateDates();
    }

    public final void updateDates() {

        firstDate = activity.settings.getProfileStartDate();
        // This calendar is captured at update time and is what getCalendar returns until the next
        // updateDates.
        calendar = Calendar.getInstance();
        dayCount = DateHelper.daysBetween(firstDate.getTime(), calendar.getTimeInMillis());

        if (SummaryActivity.debug) {
            Logger.logDebug(SummaryActivity.logTag, "initialized summary pager adapter with startDate: " + firstDate + " and N days: " + dayCount);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        // The reference comparison calls refreshShare only when a different fragment becomes
        // primary, not on repeated calls for the same one.
        if (currentFragment != object) {
            currentFragment = (DaySummaryFragment) object;
            activity.refreshShare(currentFragment);
        }

        super.setPrimaryItem(container, position, object);
    }

    public DaySummaryFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public Fragment getItem(int i) {

        Calendar dayCal = Calendar.getInstance();
        // Index i lies dayCount - (i + 1) days before today. With dayCount 10, index 9 is today
        // and index 0 is nine days ago.
        dayCal.add(Calendar.DAY_OF_YEAR, -(dayCount - (i + 1)));

        DaySummaryFragment fragment = DaySummaryFragment.newInstance(dayCal.getTime(), i, dayCount);

        return fragment;
    }

    public boolean isOnLastPage() {
        return activity.viewPager.getCurrentItem() == dayCount - 1;
    }

    public Date getFirstDate() {
        return firstDate;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    @Override
    public int getCount() {
        return dayCount;
    }

    public Date getDateForIndex(int index) {

        Date date = null;

        // Counts forward from firstDate: index 0 is firstDate itself and index 2 is two days
        // later. Indices outside 0 to dayCount - 1 give null.
        if (index >= 0 && index < dayCount) {

            Calendar cal = Calendar.getInstance();
            cal.setTime(firstDate);
            cal.add(Calendar.DAY_OF_YEAR, index);
            date = cal.getTime();
        }

        return date;
    }

    public int getIndexForDate(Date date) {

        // Subtracts 1 from daysBetween. Any resulting index outside the page range comes back as
        // -1, which callers must check for.
        int index = DateHelper.daysBetween(firstDate.getTime(), date.getTime()) - 1;

        if (SummaryActivity.debug) {
            Logger.logDebug(SummaryActivity.logTag, "dateToIndex, date: " + date + ", mFirstDate: " + firstDate + ", mNumDays: " + dayCount + ", index: " + index);
        }

        return (index < 0 || index >= dayCount) ? -1 : index;
    }
}
