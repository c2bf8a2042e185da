/*
 * Runs on the resolver's network pool, so ResolveTask can put a time limit on the wait. An
 * IOException from the provider reaches ResolveTask as an ExecutionException from future.get.
 */
package com.allalix.moves.place;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

class ProviderFetchTask implements Callable<ArrayList<Place>> {

	final ResolveTask resolveTask;

	ProviderFetchTask(ResolveTask resolveTask) {
		this.resolveTask = resolveTask;
	}

	@Override
	public ArrayList<Place> call() throws IOException {
		return fetchPlaces();
	}

	public ArrayList<Place> fetchPlaces() throws IOException {
		// Asks for at most one item, and reads the resolver's current provider at call time.
		return resolveTask.resolver.provider.lookupPlaces(
				resolveTask.request.latitude,
				resolveTask.request.longitude,
				1
		);
	}
}
