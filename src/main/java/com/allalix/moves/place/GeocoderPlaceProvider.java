/*
 * Turns Android Geocoder addresses into places, one per address, picking the most specific
 * non-empty name. The order is: the feature name, used only when no address line contains it and
 * then marked name type 1, then thoroughfare, locality, sub-admin area, country name, and finally
 * the first address line. An address with none of these is logged and left out. A null or empty
 * Geocoder result yields the shared empty list instead of a new one.
 */
package com.allalix.moves.place;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.EmptyCollections;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GeocoderPlaceProvider implements PlaceProvider {
	private static final String TAG = Logger.tagFor(new Class [] { GeocoderPlaceProvider.class });
	private static final boolean DEBUG = DeepLinks.debugMode;

	private Geocoder geocoder;

	public GeocoderPlaceProvider(Context context) {
		geocoder = new Geocoder(context);
	}

	@Override
	public ArrayList<Place> lookupPlaces(double latitude, double longitude, int maxItems) throws IOException {
		// An IOException from the Geocoder, for example when no service is reachable, passes
		// straight to the caller.
		return geocodeAddresses(latitude, longitude, geocoder.getFromLocation(latitude, longitude, maxItems));
	}

	private ArrayList<Place> geocodeAddresses(double latitude, double longitude, List<Address> nativeAddresses) {
		final ArrayList<Place> placeList;

		if (nativeAddresses == null || nativeAddresses.isEmpty()) {
			placeList = EmptyCollections.EMPTY_LIST;
		} else {
			final int nativeAddressCount = nativeAddresses.size();
			placeList = new ArrayList<Place>(nativeAddressCount);

			for (int i = 0; i < nativeAddressCount; i++) {
				// Every place starts with name type 2 and the requested coordinates. The address's
				// own position is not used.
				final Place place = new Place(null, 2, latitude, longitude);
				final Address nativeAddress = nativeAddresses.get(i);

				if (DEBUG) Logger.logDebug(TAG, "converting: " + nativeAddress);

				// try to select the best available place name,
				// preferring the most specific descriptions

				place.name = nativeAddress.getFeatureName();

				if (!TextUtils.isEmpty(place.name)) {
					// probe address text to see if we should actually use this feature name
					boolean nameInAddress = false;
					// Returns -1 when the address has no lines, and the loop below includes this
					// last index.
					final int addressLineCount = nativeAddress.getMaxAddressLineIndex();

					if (addressLineCount != -1) {
						for (int line = 0; line <= addressLineCount; line++) {
							// Plain substring test. For example, feature name "12" with line "12
							// Main St" counts as found, so the thoroughfare "Main St" is used
							// instead of the bare number.
							if (nativeAddress.getAddressLine(line).indexOf(place.name) != -1) {
								nameInAddress = true;
								break;
							}
						}
					}

					if (!nameInAddress) {
						// the feature name is not part of the address lines,
						// so use it as a precise name
						place.nameType = 1;
						placeList.add(place);
						continue;
					}
				}

				place.name = nativeAddress.getThoroughfare();

				if (!TextUtils.isEmpty(place.name)) {
					placeList.add(place);
					continue;
				}

				place.name = nativeAddress.getLocality();

				if (!TextUtils.isEmpty(place.name)) {
					placeList.add(place);
					continue;
				}

				place.name = nativeAddress.getSubAdminArea();

				if (!TextUtils.isEmpty(place.name)) {
					placeList.add(place);
					continue;
				}

				place.name = nativeAddress.getCountryName();

				if (!TextUtils.isEmpty(place.name)) {
					placeList.add(place);
					continue;
				}

				// The last resort is the first address line, which exists only when the index is 0
				// or more.
				if (nativeAddress.getMaxAddressLineIndex() >= 0) {
					place.name = nativeAddress.getAddressLine(0);
					placeList.add(place);
				} else {
					Logger.logError(TAG, "could not find anything usable from address: " + nativeAddress);
				}
			}
		}

		return placeList;
	}
}
