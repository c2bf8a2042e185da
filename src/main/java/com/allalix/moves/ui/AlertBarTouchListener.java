/*
 * Touch listener that swallows every touch on the view it is set on.
 */
package com.allalix.moves.ui;

import android.view.MotionEvent;
import android.view.View;

class AlertBarTouchListener implements View.OnTouchListener {
    final AlertBarFragment fragment;

    AlertBarTouchListener(AlertBarFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true marks each event as consumed, so the view's own touch handling never
        // receives it.
        return true;
    }
}
