/*
 * Tests naming the first stay of a freshly synced day on the map: a typed name saved in the place
 * editor, a venue found by text search, and a template place. Each test opens MapActivity on its
 * own date and taps the stay's info window to show the options list. It then drives the action-bar
 * search field (typeSearch) and clicks list rows found by title (row, clickOption). After a
 * choice, runQueuedOperations sends the queued create to the test backend. lastRequest finds the
 * request by path, and waitFor watches the server's id reach the selected segment.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.R;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.widget.PlaceAdapter;
import com.allalix.moves.ui.widget.PlaceSearchView;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;

/** Naming or changing the place of a place segment, and editing, deleting and clearing places. */
public class PlaceNamingTest extends AppTestCase {

	@Test
	public void namesANewPlaceAndTakesTheServersId() throws Exception {
		MapTestSupport.Day day = MapTestSupport.day(app, LocalDate.of(2024, 3, 8));
		MapActivity map = MapTestSupport.openMap(app, day, 0);
		assertTrue(map.selectedItem.getSegment().place.isUnknown());

		MapTestSupport.tapInfoWindow(map);
		assertEquals(1, map.optionsMode);
		// Waits until the map has sent its nearby search to the backend before clicking any row.
		waitFor("nearby places", () -> lastRequest("/places/search") != null);
		// with nothing typed, the new place row opens the editor with an empty name
		MapTestSupport.clickOption(map, 0);
		// Row 0 is the new-place row, and the editor is built from the intent the map started.
		PlaceEditorActivity unnamed = Robolectric.buildActivity(PlaceEditorActivity.class,
				shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
		assertEquals("", ((EditText) unnamed.findViewById(R.id.m_place_name)).getText().toString());

		// the typed name becomes the new place row; the editor opens with it and saves
		typeSearch(map, "Office");
		// Once text is typed, row 0 takes that text as its title.
		assertEquals("Office", map.placeAdapter.getEntry(0).title);
		MapTestSupport.clickOption(map, 0);
		ShadowActivity.IntentForResult editor = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(PlaceEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
		Intent result = save(editor.intent);
		shadowOf(map).receiveResult(editor.intent, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();

		// the create reaches POST /places and the new id comes back into the shown place
		MapTestSupport.runQueuedOperations(app);
		BackendServer.Request create = lastRequest("/places");
		assertTrue(String.valueOf(create), create != null && create.method.equals("POST") && create.body.contains("\"Office\""));
		// The id comes back only after the create has run against the backend, so the test waits
		// for it.
		waitFor("the server's id", () -> map.selectedItem.getSegment().place.hasId());
		assertEquals("Office", map.selectedItem.getSegment().place.name);
		// the day synced after the create holds the named place
		waitFor("stored place", () -> MapTestSupport.storedSegments(app, day.segments).contains("\"Office\""));
	}

	@Test
	public void picksAFacebookVenueFoundByTextSearch() throws Exception {
		// The nanoTime suffix makes the venue's id and title unique to this run, so every match
		// below finds only this venue.
		String fbId = "fb" + System.nanoTime();
		// 0.0003 degrees of latitude is about 33 m north of stay A, close enough to count as
		// nearby.
		backend.addVenue(fbId, "Cafe Regatta " + fbId, "Cafe", MapTestSupport.A_LAT + 0.0003, MapTestSupport.A_LON);
		MapTestSupport.Day day = MapTestSupport.day(app, LocalDate.of(2024, 3, 9));
		MapActivity map = MapTestSupport.openMap(app, day, 0);
		MapTestSupport.tapInfoWindow(map);

		// fewer than three letters send nothing; three or more search after a pause
		int before = backend.getRequests().size();
		typeSearch(map, "Re");
		// 400 ms of virtual time gives any delayed search for "Re" the time to go out, so the loop
		// below would catch it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		typeSearch(map, "Regatta");
		waitFor("text search", () -> {
			BackendServer.Request search = lastRequest("/places/fbsearch");
			// Requiring an index at or after "before" keeps an older text search from satisfying
			// the wait.
			return search != null && search.path.contains("text=Regatta") && backend.getRequests().indexOf(search) >= before;
		});
		waitFor("the venue listed", () -> row(map, "Cafe Regatta " + fbId) >= 0);
		for (BackendServer.Request request : backend.getRequests().subList(before, backend.getRequests().size())) {
			// Both forms are checked, "Re" followed by "&" and "Re" at the end, so "text=Regatta"
			// does not count as a match.
			assertTrue(request.path, !request.path.contains("text=Re&") && !request.path.endsWith("text=Re"));
		}

		MapTestSupport.clickOption(map, row(map, "Cafe Regatta " + fbId));
		// Picking a venue row sets the stay's place at once, before anything is sent.
		PlaceModel picked = map.selectedItem.getSegment().place;
		assertTrue(picked.isFB());
		assertEquals(fbId, picked.fbPlaceId());
		MapTestSupport.runQueuedOperations(app);
		BackendServer.Request create = lastRequest("/places");
		// The create is a POST whose body carries the venue's id.
		assertTrue(String.valueOf(create), create.method.equals("POST") && create.body.contains(fbId));
		waitFor("the server's id", () -> map.selectedItem.getSegment().place.hasId());
	}

	@Test
	public void aTemplatePlaceTakesTheStaysSpotAndIsOfferedOnce() throws Exception {
		MapTestSupport.Day day = MapTestSupport.day(app, LocalDate.of(2024, 3, 10));
		MapActivity map = MapTestSupport.openMap(app, day, 0);
		MapTestSupport.tapInfoWindow(map);
		// Template rows are titled by string resources, so the lookup uses the same strings.
		String home = app.getString(R.string.m_place_template_home);
		MapTestSupport.clickOption(map, row(map, home));

		PlaceModel place = map.selectedItem.getSegment().place;
		assertEquals("home", place.type);
		// The template place takes the segment's own location, to within 1e-9 degrees.
		assertEquals(map.selectedItem.getSegment().location.latitude, place.location.latitude, 1e-9);
		// The profile store keeps the chosen template keys, and that is what keeps home from being
		// offered again.
		assertTrue(com.allalix.moves.ProfileStore.getInstance(app).getSelectedTemplatePlaces().contains("home"));

		// the next time the options open, home is no longer offered as a template
		MapTestSupport.tapInfoWindow(map);
		assertEquals(-1, row(map, home));
		// Only the picked template drops out; work is still offered.
		assertTrue(row(map, app.getString(R.string.m_place_template_work)) >= 0);
	}

	private static void typeSearch(MapActivity map, String text) {
		// Rebuilding the options menu puts the search view into the action bar before the walk
		// below looks for it.
		map.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		PlaceSearchView search = find(map.getWindow().getDecorView());
		assertNotNull("no search field in the action bar", search);
		search.getEditText().setText(text);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PlaceSearchView find(android.view.View view) {
		if (view instanceof PlaceSearchView) {
			// A hidden search view returns null, so the walk goes on to later siblings.
			return view.isShown() ? (PlaceSearchView) view : null;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				PlaceSearchView found = find(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The adapter position of the row with this title, or -1. */
	private static int row(MapActivity map, String title) {
		// Returns the first matching position, scanning the adapter in order.
		for (int i = 0; i < map.placeAdapter.getCount(); i++) {
			PlaceAdapter.Entry entry = map.placeAdapter.getEntry(i);
			if (title.equals(entry.title)) {
				return i;
			}
		}
		return -1;
	}

	/** Opens the place editor with the map's intent and taps save; returns its result. */
	private static Intent save(Intent intent) {
		PlaceEditorActivity editor = Robolectric.buildActivity(PlaceEditorActivity.class, intent).setup().get();
		editor.findViewById(R.id.m_button_save).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		return shadowOf(editor).getResultIntent();
	}

	private static BackendServer.Request lastRequest(String path) {
		BackendServer.Request last = null;
		for (BackendServer.Request request : backend.getRequests()) {
			// The query string is cut off, so a search path with parameters still matches on its
			// suffix.
			String p = request.path.split("\\?")[0];
			if (p.endsWith(path)) {
				last = request;
			}
		}
		return last;
	}
}
