/*
 * Adjusts the map header as the search field gains or loses focus: gaining focus collapses the
 * header for the on-screen keyboard, and losing focus restores its height. The menu is used only
 * in the debug log line.
 */
package com.allalix.moves.ui.phone;

import android.view.Menu;
import android.view.View;

import com.allalix.moves.log.Logger;

class SearchFocusListener implements View.OnFocusChangeListener {

    final MapActivity activity;

    final Menu menu;

    SearchFocusListener(MapActivity activity, Menu menu) {
        this.activity = activity;
        this.menu = menu;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (MapActivity.DEBUG) Logger.logDebug(MapActivity.TAG, "onFocusChanged: " + hasFocus + ", menu: " + menu);
        if (hasFocus) {
            activity.collapseHeaderForIme();
        } else {
            activity.resetHeaderHeight();
        }
    }

}
