package com.allalix.moves.place;

/**
 * Implementers provide strategies for result dispatching.
 */
public interface ResultDispatcher {
	/**
	 * Called from worker threads and from resolve's caller thread; implementations choose where
	 * listeners run.
	 */
	public void dispatch(PlaceRequest request, PlaceResult result);
}
