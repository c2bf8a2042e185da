/*
 * Parses a day's segment JSON away from the UI thread and hands the result to the host fragment's
 * adapter. doInBackground reads the JSON from column 1 of the cursor's current row and parses it
 * into storyline items. It then lets the host schedule an upload, sync stale segments and update
 * its activity summary. onPostExecute sets the list on the adapter.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.AsyncTask;

import com.allalix.moves.AppConfig;
import com.allalix.moves.ui.model.StorylineItemModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class SegmentsLoadTask extends AsyncTask<Void, Void, ArrayList<StorylineItemModel>> {
	final DaySummaryFragment host;
	final Cursor cursor;
	final Activity activity;
	final long rowId;
	
	SegmentsLoadTask(DaySummaryFragment host, Cursor cursor, Activity activity, long rowId) {
		this.host = host;
		this.cursor = cursor;
		this.activity = activity;
		this.rowId = rowId;
	}

	@Override
	protected ArrayList<StorylineItemModel> doInBackground(Void... params) {
		ArrayList<StorylineItemModel> list = null;
		try {
			// A closed cursor or a host without an activity skips all the work and leaves the list
			// null.
			if (!cursor.isClosed() && host.getActivity() != null) {
				JSONArray segmentsArray = new JSONArray(cursor.getString(1));
				list = StorylineItemModel.parseSegments(activity, segmentsArray, host.date, true);				

				// Upload scheduling happens only for today's day and only when logging is enabled
				// in AppConfig.DEFAULT.
				if (AppConfig.DEFAULT.isLoggingEnabled() && host.isToday) {
					host.scheduleUploadIfEmpty(list);
				}
				
				host.syncSegmentsIfStale(list, rowId);
				host.updateActivitySummary(list);
			}
		} catch (StaleDataException e) {
			list = null;
		} catch (JSONException e) {
			com.allalix.moves.log.Logger.logError(DaySummaryFragment.TAG, "failed to create json array from segments data", e);
			list = null;
		}
		return list;
	}
	
	@Override
	protected void onPostExecute(ArrayList<StorylineItemModel> result) {
		showSegments(result);
	}
	
	protected void showSegments(ArrayList<StorylineItemModel> segments) {
		host.adapter.setSegments(segments);
	}
}
