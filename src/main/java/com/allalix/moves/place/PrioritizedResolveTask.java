/*
 * Wraps a ResolveTask in a FutureTask that can be compared, so it can wait in the resolver's
 * PriorityBlockingQueue when all four pool threads are busy. Queued tasks are ordered by request
 * time, newest first.
 */
package com.allalix.moves.place;

import java.util.concurrent.FutureTask;

class PrioritizedResolveTask extends FutureTask implements Comparable {
	final PlaceResolver resolver;

	private PlaceRequest request;

	@SuppressWarnings("unchecked")
	public PrioritizedResolveTask(PlaceResolver resolver, PlaceProvider placeProvider, PlaceRequest request) {
		super(new ResolveTask(resolver, request));
		this.resolver = resolver;
		// This overwrites the resolver's shared provider, which every ProviderFetchTask reads at
		// call time.
		this.resolver.provider = placeProvider;
		this.request = request;
	}

	@Override
	public int compareTo(Object another) {
		int result = 0;

		// Compared against any other kind of task, the result is 0. CacheWriteTask answers 1 from
		// its own side.
		if (another instanceof PrioritizedResolveTask) {
			// reverse the query times, ie newer requests first
			PrioritizedResolveTask different = (PrioritizedResolveTask) another;

			if (request.timestamp > different.request.timestamp) {
				// For example, timestamp 2000 against 1000 gives -1, so the 2000 request is taken
				// from the queue first.
				result = -1;
			} else if (request.timestamp < different.request.timestamp) {
				result = 1;
			}
		}

		return result;
	}
}
