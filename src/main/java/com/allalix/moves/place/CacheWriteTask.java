package com.allalix.moves.place;

import android.content.ContentValues;

import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.PlaceTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Runnable which will serialize the current place cache to the local content provider.
 */
class CacheWriteTask implements Runnable, Comparable {
	/**
	 * Writes provider-sourced cache entries to the place table in one bulk insert.
	 */
	final PlaceResolver resolver;

	CacheWriteTask(PlaceResolver resolver) {
		this.resolver = resolver;
	}

	@Override
	public void run() {
		// This iterates the live cache; ConcurrentHashMap values can be iterated while other
		// threads put entries.
		Collection<CacheEntry> entries = resolver.cache.values();
		Iterator<CacheEntry> iterator = entries.iterator();

		if (iterator.hasNext()) {
			ArrayList<ContentValues> placeList = new ArrayList<ContentValues>();
			Place place;
			CacheEntry entry;

			for (; iterator.hasNext(); ) {
				entry = iterator.next();
				place = entry.place;

				if (entry.source == 1) {
					// only places which came from a provider lookup are written back
					ContentValues placeContent = new ContentValues(4);
					placeContent.put("latitude", place.latitude);
					placeContent.put("longitude", place.longitude);
					placeContent.put("name", place.name);
					placeContent.put("name_type", place.nameType);
					placeList.add(placeContent);
				}
			}

			// Nothing to write means no bulkInsert call at all.
			if (placeList.isEmpty()) {
				return;
			}

			ContentValues[] blankArr = new ContentValues[placeList.size()];

			try {
				// Failures are logged and swallowed so shutdown continues.
				int inserted = resolver.contentResolver.bulkInsert(
						PlaceTable.contentUri,
						placeList.toArray(blankArr)
				);

				if (PlaceResolver.DEBUG) Logger.logDebug(PlaceResolver.TAG, "inserted " + inserted + " places from cache");
			} catch (Exception e) {
				// catch all exceptions
				Logger.logError(PlaceResolver.TAG, "updating places failed", e);
			}
		}
	}

	@Override
	public int compareTo(Object another) {
		// always compares as higher than any other task, so the priority queue runs it after
		// the resolve tasks still pending at shutdown
		return 1;
	}
}
