/*
 * Click listener that hides the map activity's options pane and sets its header height to 640 on
 * every click.
 */
package com.allalix.moves.ui.phone;

import android.view.View;

class MapClickListener implements View.OnClickListener {
    
    final MapActivity activity;
    
    MapClickListener(MapActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onClick(View view) {
        activity.hideOptionsPane();
        activity.setHeaderHeight(640);
    }
    
}
