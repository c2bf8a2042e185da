/*
 * Turns a tap in the activity-type list into a type change for the storyline segment in model. The
 * tapped position is shifted down by one to index activityAdapter, so position 1 reads item 0, and
 * that entry's type goes to changeActivityType.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.widget.AdapterView;

import com.allalix.moves.ui.widget.ActivityAdapter.ActivityEntry;

class ActivityItemClickListener implements AdapterView.OnItemClickListener {

    final MapActivity activity;

    final StorylineSegmentMap model;

    ActivityItemClickListener(MapActivity activity, StorylineSegmentMap model) {
        this.activity = activity;
        this.model = model;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // selected a different activity type
        ActivityEntry entry = (ActivityEntry) activity.activityAdapter.getItem(position - 1);
        activity.changeActivityType(model, entry.type);
    }

}
