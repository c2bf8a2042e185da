/*
 * Caches a cell's icon and title views in the cell's tag for reuse.
 */
package com.allalix.moves.ui.phone;

import android.widget.TextView;

import com.allalix.moves.ui.widget.VolleyImageView;

class IconGridViewHolder {
	VolleyImageView icon;
	TextView title;
}
