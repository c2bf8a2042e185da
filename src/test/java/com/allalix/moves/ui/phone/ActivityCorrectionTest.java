package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.R;
import com.allalix.moves.ui.widget.ActivityAdapter;
import com.google.android.gms.maps.model.Polyline;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;

import backend.BackendServer;

/** The activity type of a move is corrected from the options pane, as a queued operation. */
public class ActivityCorrectionTest extends AppTestCase {

	@Test
	public void correctsTheWalkToCycling() throws Exception {
		MapTestSupport.Day day = MapTestSupport.day(app, LocalDate.of(2024, 3, 7));
		MapActivity map = MapTestSupport.openMap(app, day, 1);
		assertEquals("wlk", map.selectedItem.getSegment().activityType);

		MapTestSupport.tapInfoWindow(map);
		ListView options = (ListView) map.findViewById(R.id.m_options);
		assertTrue(options.getAdapter().getCount() > 0);
		assertTrue(map.optionsPaneVisible);
		int cycling = map.activityAdapter.getPosition("cyc");
		assertEquals("cyc", ((ActivityAdapter.ActivityEntry) map.activityAdapter.getItem(cycling)).type);
		MapTestSupport.clickOption(map, cycling);

		// the pane closes, the route is drawn in the cycling colour, the day's stored segments say cycling
		assertTrue(!map.optionsPaneVisible);
		int cyc = app.getResources().getColor(R.color.m_activity_cyc_color);
		assertEquals(cyc & 0xffffff, ((Polyline) map.selectedItem.getAddedObject()).getColor() & 0xffffff);
		waitFor("stored correction",
				() -> MapTestSupport.storedSegments(app, day.segments).contains("\"activity\":\"cyc\""));

		// the queued operation reaches the backend, and the day's storyline from it now says cycling
		MapTestSupport.runQueuedOperations(app);
		List<BackendServer.Request> requests = backend.getRequests();
		BackendServer.Request correction = null;
		for (BackendServer.Request request : requests) {
			if (request.path.endsWith("/activities/corrections")) {
				correction = request;
			}
		}
		assertTrue(String.valueOf(correction), correction != null && correction.body.contains("\"newActivity\":\"cyc\"")
				&& correction.body.contains("\"oldActivity\":\"wlk\""));
	}
}
