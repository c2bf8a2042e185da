package com.allalix.moves.ui.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.allalix.moves.R;
import com.allalix.moves.ui.campaigns.SimpleTextWatcher;

/**
 * Search field of the map screen's action bar, filtering the place options. Each change of the
 * text is passed to the listener.
 */
public class PlaceSearchView extends FrameLayout {

	/**
	 * Told the whole text after each change.
	 */
	public interface OnTextChangeListener {
		void onTextChange(String text);
	}

	private final EditText editText;
	private OnTextChangeListener listener;

	/**
	 * False while setUserText changes the text without telling the listener.
	 */
	private boolean notifyChanges = true;

	public PlaceSearchView(Context context) {
		this(context, null);
	}

	public PlaceSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.m_view_place_search, this, true);
		editText = (EditText) findViewById(R.id.m_search_text);
		editText.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (notifyChanges && listener != null) {
					listener.onTextChange(s.toString());
				}
			}
		});
	}

	/**
	 * The menu restores the saved text into a new search view each time it is rebuilt; that is not
	 * a change by the user, so the listener is not told.
	 */
	@Override
	protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
		notifyChanges = false;
		try {
			super.dispatchRestoreInstanceState(container);
		} finally {
			notifyChanges = true;
		}
	}

	public void setOnTextChangeListener(OnTextChangeListener listener) {
		this.listener = listener;
	}

	public EditText getEditText() {
		return editText;
	}

	/**
	 * The text the user entered; empty when there is none.
	 */
	public String getUserText() {
		return editText.getText().toString();
	}

	/**
	 * Replaces the text (null clears it); the listener hears of it only when notify is true.
	 */
	public void setUserText(String text, boolean notify) {
		notifyChanges = notify;
		try {
			editText.setText(text);
			if (text != null) {
				editText.setSelection(text.length());
			}
		} finally {
			notifyChanges = true;
		}
	}

}
