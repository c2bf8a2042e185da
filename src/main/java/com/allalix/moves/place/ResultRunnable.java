/*
 * Runs on the dispatcher's executor and turns one PlaceResult into exactly one listener callback.
 */
package com.allalix.moves.place;

class ResultRunnable implements Runnable {
	private PlaceRequest request;
	private PlaceResult result;

	public ResultRunnable(PlaceRequest request, PlaceResult result) {
		this.request = request;
		this.result = result;
	}

	@Override
	public void run() {
		if (result.succeeded) {
			// Succeeded with no place covers both empty() and failure(null). Both are reported as
			// failed, not as errors.
			if (result.place == null) {
				request.listener.onPlaceResolveFailed(request.token, request
						.latitude, request.longitude);
			} else {
				request.listener.onPlaceResolved(request.token, request.latitude, request.longitude, result.place);
			}
		} else {
			// Only reached when the result holds an exception, which is passed on unchanged.
			request.listener.onPlaceResolveError(request.token, request.latitude, request.longitude, result.error);
		}
	}
}
