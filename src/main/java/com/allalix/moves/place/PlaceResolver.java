package com.allalix.moves.place;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Manages resolving locations to places.
 */
public class PlaceResolver {

	static final String TAG = Logger.tagFor(PlaceResolver.class);
	static final boolean DEBUG = DeepLinks.debugMode;

	public static PlaceCache defaultCache = new NullPlaceCache();

	PlaceProvider provider;
	ContentResolver contentResolver;
	ResultDispatcher resultDispatcher;
	PlaceCache cache;

	private boolean networkEnabled = true;

	/**
	 * With an unbounded priority queue the pool never grows past 4 threads, and newer requests are
	 * taken first.
	 */
	private ExecutorService taskExecutor = new ThreadPoolExecutor(4, 4, 5L,
			TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>());

	/**
	 * Provider fetches run here so ResolveTask can wait on them with a timeout.
	 */
	ExecutorService networkExecutor = Executors.newFixedThreadPool(4);

	public PlaceResolver(Context context) {
		this(context, new ExecutorResultDispatcher(new Handler(Looper.getMainLooper())), new ConcurrentPlaceCache());
	}

	public PlaceResolver(Context context, ResultDispatcher resultDispatcher, PlaceCache cache) {
		provider = new GeoQueryPlaceProvider(context);
		this.resultDispatcher = resultDispatcher;
		this.cache = cache;
		contentResolver = context.getContentResolver();
	}

	public void setNetworkEnabled(boolean networkEnabled) {
		this.networkEnabled = networkEnabled;
	}

	/**
	 * Request a place reverse lookup with the given latitude and longitude.
	 * If the place lookup matches a cached entry, it is returned immediately.
	 * If a remote lookup is required/possible, a null entry will be returned, and
	 * the PlaceResolveListener will be informed of results (or errors) as they occur.
	 *
	 * @param token An object to track individual requests
	 * @param listener A PlaceResolveListener implementation
	 * @return a Place object, or null
	 */
	public Place resolve(Object token, double latitude, double longitude, PlaceResolveListener listener) {
		return resolve(new PlaceRequest(latitude, longitude, token, listener));
	}

	/**
	 * Submits the given PlaceRequest for processing. If the place lookup matches a cached
	 * entry, it is returned immediately.
	 * If a remote lookup is required/possible, a null entry will be returned, and
	 * the PlaceResolveListener will be informed of results (or errors) as they occur.
	 *
	 * @param request A PlacesRequest instance
	 * @return a Place object, or null
	 */
	public Place resolve(PlaceRequest request) {
		// Stays null unless the cache hits; a cache hit returns directly and the listener is not
		// called.
		Place place = null;
		// The key is exact, e.g. 60.17 and 24.94 give "60.17,24.94", so nearby coordinates do not
		// share entries.
		request.cacheKey = buildCacheKey(request);

		CacheEntry entry = cache.get(request.cacheKey);
		if (entry != null) {
			// entry was found in cache
			if (DEBUG) Logger.logDebug(TAG, "cache hit, returning cache");
			place = entry.place;
		} else if(!networkEnabled) {
			// network operations disabled and no cache entry, so there's nothing we can do
			if (DEBUG) Logger.logDebug(TAG, "no cache match, network operations disabled, returning null");
			// failure(null) carries no error, so the listener receives onPlaceResolveFailed, not
			// an error.
			resultDispatcher.dispatch(request, PlaceResult.failure(null));
		} else {
			// there was no cache result, so we should submit a lookup task
			if (DEBUG) Logger.logDebug(TAG, "cache miss, submitting request to task, request: " + request);
			taskExecutor.execute(new PrioritizedResolveTask(this, provider, request));
		}

		return place;
	}

	public void shutdown(boolean gracefully) {
		// The cache write waits until pending tasks have finished, so it still runs after them;
		// shutdownNow drops queued work, including that write.
		if (gracefully) {
			taskExecutor.shutdown();
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						taskExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					networkExecutor.shutdown();
					new CacheWriteTask(PlaceResolver.this).run();
				}
			}).start();
		} else {
			taskExecutor.shutdownNow();
			networkExecutor.shutdownNow();
		}
	}

	/**
	 * A request that never passed through resolve has no key yet.
	 */
	final void storeInCache(PlaceRequest request, Place place, int source) {
		if (request.cacheKey == null) {
			request.cacheKey = buildCacheKey(request);
		}
		cache.put(request.cacheKey, new CacheEntry(place, source));
	}

	private String buildCacheKey(PlaceRequest request) {
		// build a simple cache key of latitude+longitude
		StringBuilder builder = new StringBuilder();
		builder.append(request.latitude).append(",").append(request.longitude);
		return builder.toString();
	}
}
