/*
 * When the options-pane animation ends, sets the container to VISIBLE or INVISIBLE to match
 * optionsPaneVisible and updates the title for the current optionsMode.
 */
package com.allalix.moves.ui.phone;

import android.view.View;
import android.view.animation.Animation;

import com.allalix.moves.R;

class OptionsAnimationListener extends com.allalix.moves.util.AnimationEndListener {

    final MapActivity activity;

    OptionsAnimationListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.optionsContainer.setVisibility(activity.optionsPaneVisible ? View.VISIBLE : View.INVISIBLE);
        // Mode 1 clears the title, and mode 2 switches between the edit-activity-type title and
        // the restored title as the pane opens or closes. Other modes keep the title.
        switch (activity.optionsMode) {
        case 1:
            activity.getActivityHelper().setTitle(null);
            break;
        case 2:
            if (activity.optionsPaneVisible) {
                // 修改活動类型
                activity.getActivityHelper().setTitle(R.string.m_routemap_title_edit_activity_type);
            } else {
                activity.getActivityHelper().restoreTitle(true);
            }
            break;
        default:
            break;
        }
    }
}
