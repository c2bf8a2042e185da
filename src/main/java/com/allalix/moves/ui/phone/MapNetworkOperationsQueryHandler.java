/*
 * Async content-resolver handler for the map activity. When an insert completes, a non-null cookie
 * is treated as a PlaceModel, wrapped in a PlaceInsertCallback, and run through
 * BaseOperation.execute with the stored context.
 */
package com.allalix.moves.ui.phone;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.net.Uri;

import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.BaseOperation;

class MapNetworkOperationsQueryHandler extends AsyncQueryHandler {

    final MapActivity activity;
    private Context context;

    public MapNetworkOperationsQueryHandler(MapActivity activity, Context context) {
        super(context.getContentResolver());
        this.activity = activity;
        this.context = context;
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        final PlaceInsertCallback op;

        if (cookie != null) {
            // The cookie given to startInsert must be a PlaceModel; any other type throws
            // ClassCastException here.
            final PlaceModel start = (PlaceModel) cookie;
            op = new PlaceInsertCallback(this, this, start);

        } else {
            // Without a cookie no callback is built, and execute receives null.
            op = null;
        }

        BaseOperation.execute(context, op);
    }

}
