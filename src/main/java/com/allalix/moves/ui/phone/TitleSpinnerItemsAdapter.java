/*
 * Backs a title spinner with a list of SpinnerItem rows, each holding a title and an id. getItemId
 * reports the row's id, and drop-down rows show its title. setItems replaces the whole list from
 * title/id pairs. The spinner is taken from the parent passed to the first getView call.
 */
package com.allalix.moves.ui.phone;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.allalix.moves.ui.widget.TitleSpinnerAdapter;

import java.util.ArrayList;

class TitleSpinnerItemsAdapter extends TitleSpinnerAdapter {

    private Spinner spinner;
    private ArrayList<SpinnerItem> items = new ArrayList<SpinnerItem>();

    public TitleSpinnerItemsAdapter(Context context) {
        super(context);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    protected void bindDropDownView(int index, View itemView) {
        TextView label = (TextView) itemView;
        label.setText(items.get(index).title);
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).id;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        if (spinner == null) {
            // Assumes the parent is a Spinner, so the cast fails otherwise; only the first parent
            // seen is kept.
            spinner = (Spinner) parent;
        }
        return super.getView(index, convertView, parent);
    }

    /**
     * Each argument is a two-element array holding a String title and an Integer id, for example
     * {"Today", 0}. A wrong element type throws ClassCastException, and a null id throws
     * NullPointerException on unboxing. No change notification is sent here.
     */
    public void setItems(Object[]... data) {

        if (!items.isEmpty()) {
            items.clear();
        }

        for (int i = 0; i < data.length; i++) {
            items.add(new SpinnerItem((String) data[i][0], (Integer) data[i][1]));
        }
    }
}
