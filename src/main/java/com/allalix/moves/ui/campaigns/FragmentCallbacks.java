package com.allalix.moves.ui.campaigns;

/**
 * Implemented by TrackedFragment and TrackedListFragment, both of which answer false to each
 * query.
 */
public interface FragmentCallbacks {
	
	/**
	 * Should return TRUE if the fragment wants to take up the entire
	 * screen.
	 */
	public boolean isFullScreen();
	
	/**
	 * If the fragment is transparent this should return TRUE.
	 */
	public boolean isTransparent();

}
