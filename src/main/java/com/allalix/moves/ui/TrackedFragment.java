/*
 * Base fragment that registers itself as its host's back handler while it exists and offers
 * helpers for reaching the host and recording analytics events. Registration happens in onAttach
 * and is undone in onDestroy, both only when the host is a MovesFragmentActivity.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.ui.campaigns.ActivityDelegate;
import com.allalix.moves.ui.campaigns.FragmentCallbacks;
import com.allalix.moves.ui.phone.MovesFragmentActivity;
import com.allalix.moves.util.Intents;

/**
 * A fragment class with built in analytics tracking
 */
public class TrackedFragment extends Fragment implements FragmentCallbacks {

	private static final String TAG = Logger.tagFor(TrackedFragment.class);
	
	/**
	 * Both accessors cast the host, so they need an attached fragment whose host is a
	 * MovesFragmentActivity.
	 */
	public ActivityDelegate getDelegate() {
		return getMovesActivity().getActivityHelper();
	}

	public MovesFragmentActivity getMovesActivity() {
		return ((MovesFragmentActivity) getActivity());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MovesFragmentActivity) {
			((MovesFragmentActivity) activity).setBackHandler(this);
		}
	}
	
	@Override
	public void onDestroy() {
		
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof MovesFragmentActivity) {
			((MovesFragmentActivity) activity).clearBackHandler(this);
		}
		
		super.onDestroy();
		
	}
	
	/**
	 * Defaults for FragmentCallbacks; subclasses override these to claim the full screen or a
	 * transparent look.
	 */
	@Override
	public boolean isFullScreen() {
		return false;
	}
	
	@Override
	public boolean isTransparent() {
		return false;
	}
	
	public void trackEvent(MovesContract.Event event) {
		// A detached fragment drops the event instead of starting the collector service.
		FragmentActivity activity = getActivity();
		if (activity != null) {
			Intents.startCollectorService(activity, event);
		}
	}

}
