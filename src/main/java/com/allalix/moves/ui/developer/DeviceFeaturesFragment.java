package com.allalix.moves.ui.developer;

import android.os.Bundle;
import android.support.v4.app.ListFragment;

/**
 * Lists the device's sensors by giving the list a SensorAdapter built from the host activity.
 */
public class DeviceFeaturesFragment extends ListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new SensorAdapter(getActivity()));
    }
}
