/*
 * Sums per-activity values from summaries into a map keyed by activity name, using the profile
 * store to pick which measure each activity counts. addSummary walks a summary's activities and
 * feeds each one to addActivity, which creates or updates the entry for that key.
 */
package com.allalix.moves.service;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.ui.model.SummaryModel;

import java.util.HashMap;

class SummaryAggregator {

    HashMap<String, ActivityTotal> totals = new HashMap<String, ActivityTotal>();
    ProfileStore resolver;

    public SummaryAggregator(ProfileStore resolver) {
        this.resolver = resolver;
    }

    public void addActivity(SummaryModel.Activity activity) {
        String activityKey = activity.activity;
        // Activities keyed "trp" are skipped and never appear in the totals.
        if ("trp".equals(activityKey)) {
            return;
        }
        // The order string picks the measure, and distance and duration are truncated to whole
        // units, so 812.9 adds 812; any other order throws before the map is touched.
        final String order = resolver.getPrimaryActivityOrder(activityKey);
        long value;
        if ("distance".equals(order)) {
            value = activity.distance.longValue();
        } else if ("duration".equals(order)) {
            value = activity.duration.longValue();
        } else if ("steps".equals(order)) {
            value = activity.steps;
        } else {
            throw new IllegalStateException("don't know how to handle activity: "
                    + activityKey);
        }
        ActivityTotal total = totals.get(activityKey);
        if (total == null) {
            total = new ActivityTotal();
            total.total = value;
            total.activity = activityKey;
            total.type = order;
            totals.put(activityKey, total);
        } else {
            total.total += value;
        }
    }

    public void addSummary(SummaryModel summary) {
        if (summary == null || summary.activities == null) {
            return;
        }
        for (SummaryModel.Activity activity : summary.activities) {
            addActivity(activity);
        }
    }
}
