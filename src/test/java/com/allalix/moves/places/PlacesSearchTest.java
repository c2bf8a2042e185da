/*
 * Registers the device and stores two places a short way apart. Each test then builds a Volley
 * request with the search builder and waits until the listener or error listener adds a JSON
 * object to the shared answers list. An error adds an empty object, so a failed request ends the
 * wait and then fails on the missing places array instead of timing out.
 */
package com.allalix.moves.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.place.search.PlaceSearchBuilder;
import com.allalix.moves.service.DataTestSupport;

import java.util.ArrayList;
import java.util.List;

/** Nearby places and Facebook places by text, as the map asks the backend for them. */
public class PlacesSearchTest extends AppTestCase {

	/**
	 * Filled from the Volley callbacks; each test reads only the first element, so one answer per
	 * test is what the assertions use.
	 */
	private final List<JSONObject> answers = new ArrayList<JSONObject>();

	@Before
	public void registerAndPickPlaces() throws Exception {
		DataTestSupport.register(app);
		// The two places lie 0.0001 degrees apart in both latitude and longitude, so both fall
		// inside the radius of 200 searched from the first one.
		ApiClientProvider.getAccountApi(app).putSettings(new JSONObject("{place:{type:'user',name:'Home',"
				+ "location:{lat:60.2000,lon:24.9000}}}"));
		ApiClientProvider.getAccountApi(app).putSettings(new JSONObject("{place:{type:'facebook',name:'Kiasma',"
				+ "location:{lat:60.2001,lon:24.9001},extra:{id:'fb42',category:'Museum'}}}"));
	}

	@Test
	public void nearbySearchListsTheUsersPlaces() throws Exception {
		RequestQueue queue = Volley.newRequestQueue(app);
		queue.add(new PlacesSearchBuilder(app).withRadius(200).withLimit(30).withLocation(60.2000, 24.9000)
				.withListener(answers::add).withErrorListener(error -> answers.add(new JSONObject())).build());
		waitFor("the nearby places", () -> !answers.isEmpty());
		String places = answers.get(0).getJSONArray("places").toString();
		assertTrue(places, places.contains("Home") && places.contains("Kiasma"));
	}

	@Test
	public void facebookSearchFiltersByText() throws Exception {
		RequestQueue queue = Volley.newRequestQueue(app);
		queue.add(new PlaceSearchBuilder(app).withRadius(200).withLimit(30).withLocation(60.2000, 24.9000)
				.withText("kias").withListener(answers::add).withErrorListener(error -> answers.add(new JSONObject())).build());
		waitFor("the facebook places", () -> !answers.isEmpty());
		// The user place is left out, and "kias" matches the name "Kiasma" only when case is
		// ignored, so exactly one result is expected.
		assertEquals(1, answers.get(0).getJSONArray("places").length());
		assertEquals("fb42", answers.get(0).getJSONArray("places").getJSONObject(0).getString("id"));
	}
}
