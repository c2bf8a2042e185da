package com.allalix.moves.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allalix.moves.R;

/**
 * Body of a map info window: the title, the snippet (the times) and a hint that a tap edits the
 * item.
 */
public class MarkerInfoContentView {

	private MarkerInfoContentView() {
	}

	/**
	 * Builds the info window body; a null or empty snippet is left out.
	 */
	public static View newEditView(Context context, String title, String snippet) {
		LinearLayout view = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.m_view_marker_info, null, false);
		((TextView) view.findViewById(R.id.m_title)).setText(title);
		TextView snippetView = (TextView) view.findViewById(R.id.m_snippet);
		if (TextUtils.isEmpty(snippet)) {
			snippetView.setVisibility(View.GONE);
		} else {
			snippetView.setText(snippet);
		}
		return view;
	}

}
