/*
 * Offers four fixed activity types as rows of a selection list, each title drawn in its type's
 * colour. The constructor reads titles and colours once. getPosition turns a type code back into a
 * row index, and getView refills recycled rows.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.allalix.moves.R;

/**
 * The activity types a move can be corrected to, one checkable row each, in the colour of the
 * activity.
 */
public class ActivityAdapter extends BaseAdapter {

	/**
	 * One selectable activity type.
	 */
	public static class ActivityEntry {
		public final String type;
		public final String title;
		public final int color;

		ActivityEntry(String type, String title, int color) {
			this.type = type;
			this.title = title;
			this.color = color;
		}
	}

	private final ActivityEntry[] entries;
	private final LayoutInflater inflater;

	public ActivityAdapter(Context context) {
		Resources res = context.getResources();
		inflater = LayoutInflater.from(context);
		// This order fixes each type's position, shared by getPosition, getItem and getItemId; for
		// example, "cyc" is at index 2.
		entries = new ActivityEntry[] {
				new ActivityEntry("wlk", res.getString(R.string.m_activity_title_walking_long), res.getColor(R.color.m_activity_wlk_color)),
				new ActivityEntry("run", res.getString(R.string.m_activity_title_running_long), res.getColor(R.color.m_activity_run_color)),
				new ActivityEntry("cyc", res.getString(R.string.m_activity_title_cycling_long), res.getColor(R.color.m_activity_cyc_color)),
				new ActivityEntry("trp", res.getString(R.string.m_activity_title_transport_long), res.getColor(R.color.m_activity_trp_color)) };
	}

	/**
	 * Position of the given activity type, or -1 if it is not offered.
	 */
	public int getPosition(String type) {
		// A linear scan is enough for four entries. A null or unknown type matches nothing,
		// because equals(null) is false, so -1 comes back.
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].type.equals(type)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getCount() {
		return entries.length;
	}

	@Override
	public Object getItem(int position) {
		return entries[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id; it stays stable because the entries never change after
		// construction.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row still holds the previous entry's text and colour, so both are set again
		// below.
		if (view == null) {
			view = inflater.inflate(R.layout.m_snippet_activity_option_item, parent, false);
		}
		ActivityEntry entry = entries[position];
		CheckedTextView title = (CheckedTextView) view.findViewById(R.id.m_title);
		title.setText(entry.title);
		title.setTextColor(entry.color);
		return view;
	}

}
