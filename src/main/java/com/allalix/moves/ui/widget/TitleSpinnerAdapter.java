package com.allalix.moves.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allalix.moves.R;

/**
 * Spinner adapter for the action bar's list navigation. The closed spinner always shows the title
 * set with {@link #setTitle(String)}; the drop-down rows are bound by the subclass. A click on a
 * drop-down row is also reported to the listener set with
 * {@link #setOnItemClickListener(AdapterView.OnItemClickListener)}, so picking the row that is
 * already selected still fires.
 */
public abstract class TitleSpinnerAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    private String mTitle;

    AdapterView.OnItemClickListener mOnItemClickListener;

    /**
     * The drop-down list's own click listener, taken over when its rows are built.
     */
    AdapterView.OnItemClickListener mWrappedClickListener;

    private final AdapterView.OnItemClickListener mClickWrapper = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(parent, v, position, id);
            }

            // Always called without a null check, so a wrapped listener must be set before each click.
            // It is cleared after one use, so it fires once.
            mWrappedClickListener.onItemClick(parent, v, position, id);
            mWrappedClickListener = null;
        }
    };

    public TitleSpinnerAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Sets the text shown in the closed spinner.
     */
    public void setTitle(String title) {
        mTitle = title;
        notifyDataSetChanged();
    }

    protected abstract void bindDropDownView(int index, View itemView);

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        final TextView view = (TextView) (convertView != null ? convertView
                : mInflater.inflate(R.layout.m_snippet_title_spinner_item, parent, false));
        view.setText(mTitle);
        return view;
    }

    @Override
    public View getDropDownView(int index, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView
                : mInflater.inflate(R.layout.m_snippet_title_spinner_dropdown_item, parent, false);
        bindDropDownView(index, view);

        // The popup builds a new list each time it opens: take over its click listener once.
        if (parent instanceof ListView) {
            final ListView list = (ListView) parent;
            final AdapterView.OnItemClickListener current = list.getOnItemClickListener();
            if (current != mClickWrapper) {
                mWrappedClickListener = current;
                list.setOnItemClickListener(mClickWrapper);
            }
        }
        return view;
    }
}
