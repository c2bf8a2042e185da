/*
 * Resolves a point to a place name through PlaceResolver's in-memory cache, the places table and
 * the backend's geoquery, with outcomes reported to a listener as "token:name", "token:failed" or
 * "token:error". Returning a Place from resolve means it was answered at once from cache; null
 * means an answer comes later through the listener. The geoquery count in the BackendServer log
 * shows which source answered. shutdown(true) writes cached places to the table, and a later
 * PlaceResolver reads them there before any network lookup.
 */
package com.allalix.moves.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.provider.PlaceTable;
import com.allalix.moves.service.DataTestSupport;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** A point's place name through the cache, the places table and the backend's geoquery. */
public class PlaceResolverTest extends AppTestCase {

	private final List<String> outcomes = new ArrayList<String>();
	/**
	 * Each callback adds one string, so an outcome list compares equal to a single expected
	 * answer.
	 */
	private final PlaceResolveListener listener = new PlaceResolveListener() {
		@Override
		public void onPlaceResolved(Object token, double latitude, double longitude, Place place) {
			outcomes.add(token + ":" + (place != null ? place.name : null));
		}

		@Override
		public void onPlaceResolveFailed(Object token, double latitude, double longitude) {
			outcomes.add(token + ":failed");
		}

		@Override
		public void onPlaceResolveError(Object token, double latitude, double longitude, Exception error) {
			outcomes.add(token + ":error");
		}
	};

	@Before
	public void registerDevice() throws Exception {
		DataTestSupport.register(app);
	}

	@Test
	public void resolvesFromTheBackendThenFromCacheAndStoresOnShutdown() throws Exception {
		// some user picked this venue, so the geoquery knows it
		ApiClientProvider.getAccountApi(app).putSettings(new JSONObject("{place:{type:'facebook',name:'Cafe Aalto',"
				+ "location:{lat:60.1680,lon:24.9440}}}"));
		PlaceResolver resolver = new PlaceResolver(app);

		// The first lookup returns null and answers later through the listener, after a single
		// geoquery.
		assertNull(resolver.resolve("first", 60.1680, 24.9441, listener));
		waitFor("the geoquery answer", () -> !outcomes.isEmpty());
		assertEquals(List.of("first:Cafe Aalto"), outcomes);
		assertEquals(1, geoqueries(60.168));

		// Longitude 24.9441 differs from the stored 24.9440, yet the repeat is answered at once
		// from cache and sends no second geoquery.
		Place cached = resolver.resolve("again", 60.1680, 24.9441, listener);
		assertEquals("Cafe Aalto", cached.name);
		assertEquals(1, geoqueries(60.168));

		// shutdown(true) writes cached places to the places table, and the network executor then
		// terminates.
		resolver.shutdown(true);
		waitFor("the place stored", () -> PlaceTable.queryPlace(app.getContentResolver(), 60.1680, 24.9441) != null);
		assertEquals("Cafe Aalto", PlaceTable.queryPlace(app.getContentResolver(), 60.1680, 24.9441).name);
		waitFor("the network threads ended", resolver.networkExecutor::isTerminated);
	}

	@Test
	public void storedPlaceIsUsedBeforeTheNetworkAndNoNetworkMeansFailure() throws Exception {
		PlaceResolver first = new PlaceResolver(app);
		first.storeInCache(new PlaceRequest(61.5, 23.7, null, null), new Place("Tammela", 2, 61.5, 23.7), 1);
		// The first resolver's cache is written to the table on shutdown, so the second resolver
		// finds Tammela there with no geoquery.
		first.shutdown(true);
		waitFor("the place stored", () -> PlaceTable.queryPlace(app.getContentResolver(), 61.5, 23.7) != null);

		PlaceResolver resolver = new PlaceResolver(app);
		resolver.resolve("db", 61.5, 23.7, listener);
		waitFor("the stored place", () -> !outcomes.isEmpty());
		assertEquals(List.of("db:Tammela"), outcomes);
		assertEquals(0, geoqueries(61.5));
		assertNotNull(resolver.resolve("cached", 61.5, 23.7, listener));

		// With the network off, a point that is neither cached nor stored fails and sends no
		// geoquery.
		resolver.setNetworkEnabled(false);
		outcomes.clear();
		assertNull(resolver.resolve("offline", 10.0, 10.0, listener));
		waitFor("the failure", () -> !outcomes.isEmpty());
		assertEquals(List.of("offline:failed"), outcomes);
		assertEquals(0, geoqueries(10.0));
	}

	@Test
	public void spotNoVenueKnowsFallsBackToTheGeocoderAndIsNotCached() throws Exception {
		PlaceResolver resolver = new PlaceResolver(app);
		assertNull(resolver.resolve("nowhere", -45.0, 170.0, listener));
		waitFor("the lookup", () -> !outcomes.isEmpty());
		// the geoquery answers "--", the platform Geocoder (empty here) has no address either
		assertEquals(List.of("nowhere:failed"), outcomes);
		assertEquals(1, geoqueries(-45.0));
		// The failed lookup was not cached, so a repeat again returns null.
		assertNull(resolver.resolve("nowhere", -45.0, 170.0, listener));
	}

	/** The geoqueries sent so far for the point with this latitude. */
	private int geoqueries(double latitude) {
		int count = 0;
		for (BackendServer.Request request : backend.getRequests()) {
			// Latitudes are matched by their Double text, so 60.1680 is looked for as
			// "lat=60.168".
			count += request.path.contains("/geoquery") && request.path.contains("lat=" + latitude) ? 1 : 0;
		}
		return count;
	}
}
