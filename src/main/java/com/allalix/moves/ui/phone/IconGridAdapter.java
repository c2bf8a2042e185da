/*
 * Backs a grid of icon-and-title cells with a list of IconGridItem entries that only grows, and
 * highlights the cell whose key matches the selected key. Cells are recycled through
 * IconGridViewHolder tags. Icons come either from a drawable resource or from a URL loaded through
 * Volley's ImageLoader.
 */
package com.allalix.moves.ui.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.allalix.moves.R;
import com.allalix.moves.ui.widget.VolleyImageView;

import java.util.ArrayList;

class IconGridAdapter extends BaseAdapter {

	private ArrayList<IconGridItem> items;
	private Context context;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private String selectedKey;
	private int iconSizeDip;

	public IconGridAdapter(Context context, ImageLoader imageLoader) {
		super();
		this.items = new ArrayList<IconGridItem>();
		// Default icon size, applied only to URL icons; a later setIconSizeDip affects only cells
		// bound after the call.
		this.iconSizeDip = 44;
		this.context = context;
		this.imageLoader = imageLoader;
		this.inflater = LayoutInflater.from(this.context);
	}

	/**
	 * With refresh false the new key shows only on the next redraw of the grid.
	 */
	public void setSelectedKey(String selectedKey, boolean refresh) {
		this.selectedKey = selectedKey;
		if (refresh) {
			notifyDataSetChanged();
		}
	}

	public void setIconSizeDip(int iconSizeDip) {
		this.iconSizeDip = iconSizeDip;
	}

	public void addItems(IconGridItem... items) {
		for (IconGridItem item : items) {
			this.items.add(item);
		}
		// A single notify is sent after the whole batch has been added.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items != null ? this.items.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		IconGridViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.m_snippet_grid_item_image_with_text, null, false);
			holder = new IconGridViewHolder();
			holder.icon = (VolleyImageView) view.findViewById(R.id.m_icon);
			holder.title = (TextView) view.findViewById(R.id.m_title);
			view.setTag(holder);
		} else {
			holder = (IconGridViewHolder) view.getTag();
		}

		IconGridItem item = items.get(pos);
		holder.title.setText(item.title);
		// Integer icons are resource ids; any other value is cast to String and loaded as a URL,
		// so other icon types would throw ClassCastException.
		if (item.icon instanceof Integer) {
			holder.icon.setImageResource((Integer) item.icon);
		} else {
			String url = (String) item.icon;
			holder.icon.setImageUrl(url, imageLoader);
			holder.icon.setIconsSizeDip(iconSizeDip);
		}
		// item.key must be non-null. A null selectedKey matches nothing, and 0 clears any
		// highlight a recycled cell may still carry.
		view.setBackgroundResource(item.key.equals(this.selectedKey) ?
			R.drawable.m_grid_selector_background_pressed : 0);
		return view;
	}

}
