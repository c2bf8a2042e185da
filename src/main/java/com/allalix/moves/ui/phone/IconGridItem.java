/*
 * One grid entry; icon is an Integer resource id or a String URL.
 */
package com.allalix.moves.ui.phone;

class IconGridItem {
	String key;
	String title;
	Object icon;

	public IconGridItem(String key, String title, Object icon) {
		this.key = key;
		this.title = title;
		this.icon = icon;
	}
}
