/*
 * Stores, as the tag of a summary card view, the card's activity views and a count of how many
 * have been handled, so CardPageTransformer can animate each activity view once.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

import com.allalix.moves.R;
import com.allalix.moves.ui.widget.ActivityView;
import com.allalix.moves.ui.widget.SummaryView;

class ActivityViewTag {

    int shownCount;

    int activityCount;

    ActivityView[] activityViews;

    static ActivityViewTag of(View summaryCardView) {
        // The tag is built on the first call and saved with setTag, so later calls for the same
        // card reuse one array and one set of counters.
        ActivityViewTag tag = (ActivityViewTag) summaryCardView.getTag();
        if (tag == null) {
            tag = new ActivityViewTag();
            tag.activityViews = ((SummaryView) summaryCardView.findViewById(R.id.m_summary)).getAllActivityViews();
            tag.activityCount = tag.activityViews.length;
            summaryCardView.setTag(tag);
        }
        return tag;
    }

    public void resetShownCount() {
        // Setting shownCount to activityCount makes allShown true, so nothing animates on this
        // card until clearTags sets the count back to zero.
        this.shownCount = activityCount;
    }

    public boolean allShown() {
        return shownCount >= activityCount;
    }

    public void clearTags() {

        if (shownCount > 0) { // dont loop through card views redundantly
            for (int i = 0; i < activityCount; i++) {
                // Removing each view's Boolean.TRUE mark lets CardPageTransformer animate that
                // view again the next time the card comes on screen.
                activityViews[i].setTag(null);
            }
            shownCount = 0;
        }
    }
}
