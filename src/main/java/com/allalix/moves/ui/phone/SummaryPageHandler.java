/*
 * Handles message 1 by scrolling the pager, with animation, to its last page. It does this only if
 * the pager still shows the page given in arg1; for example, with 30 pages and arg1 27, it moves
 * from 27 to 29. If the user has moved away, the message does nothing.
 */
package com.allalix.moves.ui.phone;

import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;

class SummaryPageHandler extends Handler {

    final SummaryActivity activity;

    SummaryPageHandler(SummaryActivity activity) {
        // The no-argument Handler constructor binds to the looper of the thread that creates this
        // object.
        super();
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case 1:
                int last = activity.pagerAdapter.getCount() - 1;
                int autoScrollTo = msg.arg1;
                if (activity.viewPager.getCurrentItem() == autoScrollTo) {
                    ViewPager pager = activity.viewPager;
                    pager.setCurrentItem(last, true);
                }
        }
    }
}
