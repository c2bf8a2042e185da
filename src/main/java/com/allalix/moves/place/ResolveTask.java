/*
 * Runs on the resolver's task pool. It first looks up a stored place in PlaceTable. On a hit it
 * dispatches success and caches the place with source 2, which CacheWriteTask does not write back.
 * On a miss, or if the database lookup fails, it submits a ProviderFetchTask to the network pool
 * and waits up to 5 seconds. An empty list is sent as an empty result. Otherwise the first place
 * is cached with source 1 and then dispatched. Interruption, provider failure or timeout are sent
 * as failure results. It always returns null.
 */
package com.allalix.moves.place;

import android.os.SystemClock;

import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.PlaceTable;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Worker that looks a place up in the database first, then through the place provider.
 */
class ResolveTask implements Callable<Object> {

	PlaceRequest request;

	final PlaceResolver resolver;

	public ResolveTask(PlaceResolver resolver, PlaceRequest request) {
		this.resolver = resolver;
		this.request = request;
	}

	@Override
	public Object call() {
		if (PlaceResolver.DEBUG) Logger.logDebug(PlaceResolver.TAG, "processing resolve task, request: " + request);

		// uptimeMillis is only used for the timing shown in debug logs.
		long startTime = SystemClock.uptimeMillis();

		try {
			// first check the content provider for a stored place
			Place place = PlaceTable.queryPlace(resolver.contentResolver, request.latitude, request.longitude);
			if (place != null) {
				if (PlaceResolver.DEBUG) Logger.logDebug(PlaceResolver.TAG, "place loaded in (ms) " + (SystemClock.uptimeMillis() - startTime));
				resolver.resultDispatcher.dispatch(request, PlaceResult.success(place));
				// Here the result is dispatched before it is stored, so the listener may run
				// before the cache holds the entry.
				resolver.storeInCache(request, place, 2);
				return null;
			} else {
				if (PlaceResolver.DEBUG) Logger.logDebug(PlaceResolver.TAG, "no db match");
			}
		} catch (Exception e) {
			Logger.logError(PlaceResolver.TAG, "loading place from db failed, trying provider", e);
		}

		ProviderFetchTask task = new ProviderFetchTask(this);
		// The fetch runs on a separate pool so the wait below can be bounded. On timeout the
		// future is not cancelled, so the fetch keeps running and its result is dropped.
		Future<ArrayList<Place>> future = resolver.networkExecutor.submit(task);

		try {
			// wait for the provider only a limited time
			ArrayList<Place> places = future.get(5L,
					TimeUnit.SECONDS
			);

			if (PlaceResolver.DEBUG) Logger.logDebug(PlaceResolver.TAG, "place resolved in (ms) " + (SystemClock.uptimeMillis() - startTime));

			if (places.isEmpty()) {
				resolver.resultDispatcher.dispatch(request, PlaceResult.empty());
			} else {
				// most likely only one place will ever be returned
				Place place = places.get(0);
				// On this path the place is cached before dispatch, with source 1, which marks it
				// for CacheWriteTask.
				resolver.storeInCache(request, place, 1);
				resolver.resultDispatcher.dispatch(request, PlaceResult.success(place));
			}
		} catch (InterruptedException e) {
			Logger.logWarning(PlaceResolver.TAG, "network task interrupted");
			resolver.resultDispatcher.dispatch(request, PlaceResult.failure(e));
		} catch (ExecutionException e) {
			// something went wrong in the call itself
			Logger.logWarning(PlaceResolver.TAG, "network task failed");
			resolver.resultDispatcher.dispatch(request, PlaceResult.failure(e));
		} catch (TimeoutException e) {
			// place query timed out
			if (PlaceResolver.DEBUG) Logger.logDebug(PlaceResolver.TAG, "network task timed out");
			// Listeners get onPlaceResolveError carrying the TimeoutException, the same as for the
			// other failures.
			resolver.resultDispatcher.dispatch(request, PlaceResult.failure(e));
		}

		return null;
	}
}
