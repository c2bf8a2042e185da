/*
 * List fragment that does the same back handler registration as TrackedFragment: it sets itself on
 * a MovesFragmentActivity host when attached, clears itself when destroyed, and reports being
 * neither full screen nor transparent.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;

import com.allalix.moves.ui.campaigns.FragmentCallbacks;
import com.allalix.moves.ui.phone.MovesFragmentActivity;

/**
 * A list fragment that registers itself with its MovesFragmentActivity
 */
public class TrackedListFragment extends ListFragment implements FragmentCallbacks {
	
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
	 * Subclasses override these to change how the host treats the fragment.
	 */
	@Override
	public boolean isFullScreen() {
		return false;
	}
	
	@Override
	public boolean isTransparent() {
		return false;
	}
	
}
