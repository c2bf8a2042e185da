// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps Android API v2, play-services-maps up to
// 9.0, the last to have getMap(), on the support library's Fragment). Its view is an empty FrameLayout (the app
// adds views over the map); getMap() gives the GoogleMap of that view, or null before the view exists and after
// it is destroyed, as the real getMap() could.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		map = new GoogleMap();
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onDestroyView() {
		map = null;
		super.onDestroyView();
	}

	public final GoogleMap getMap() {
		return map;
	}
}
