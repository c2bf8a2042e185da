/*
 * Routes edit actions from the place list. Action 2 asks for confirmation before deleting the
 * given place, action 1 opens the place editor, and any other action is ignored; position is not
 * used.
 */
package com.allalix.moves.ui.phone;

import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.widget.PlaceAdapter.OnEditActionListener;

class PlaceEditListener implements OnEditActionListener {

    final MapActivity activity;

    PlaceEditListener(MapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActionSelected(int action, int position, PlaceModel model) {
        if (action == 2) {
            // confirm deleting the place
            activity.confirmDeletePlace(model);
        } else if (action == 1) {
            // edit the place
            activity.startPlaceEditor(model);
        }
    }

}
