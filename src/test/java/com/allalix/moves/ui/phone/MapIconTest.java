package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertTrue;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ui.model.LocationModel;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.ImageLoader2;
import com.google.android.gms.maps.model.Marker;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;

import backend.BackendServer;

/** The map loads a Facebook place's category icon through ImageLoader2 onto its marker. */
public class MapIconTest extends AppTestCase {

	@Test
	public void facebookPlaceMarkerGetsItsDownloadedIcon() throws Exception {
		String fbId = "fb" + System.nanoTime();
		String icon = backend.addVenue(fbId, "Kiosk " + fbId, "Kiosk" + fbId.substring(2), MapTestSupport.A_LAT, MapTestSupport.A_LON);
		MapTestSupport.Day day = MapTestSupport.day(app, LocalDate.of(2024, 3, 11));
		// the first stay was named as this venue before, and the day synced again

		PlaceModel venue = new PlaceModel("facebook", "Kiosk " + fbId, new LocationModel(MapTestSupport.A_LAT, MapTestSupport.A_LON));
		venue.extra = new JSONObject().put("id", fbId).put("category", "Kiosk").put("icon", icon);
		MapTestSupport.nameFirstStay(app, day, venue);

		MapActivity map = MapTestSupport.openMap(app, day, 0);
		assertTrue(map.selectedItem.getSegment().place.isFB());
		String url = map.selectedItem.getSegment().place.icon(app.getResources().getDisplayMetrics().densityDpi);

		// the icon in the screen's size is fetched once, kept in memory, and the marker is drawn again with it
		waitFor("the icon", () -> ImageLoader2.getInstance().containsBitmap(url));
		waitFor("the marker redrawn", () -> index((Marker) map.selectedItem.getAddedObject()) >= 3);
		int fetched = 0;
		for (BackendServer.Request request : backend.getRequests()) {
			fetched += url.endsWith(request.path) ? 1 : 0;
		}
		assertTrue("icon fetched " + fetched + " times: " + url, fetched == 1);
	}

	/** Markers are numbered as the map adds them: the day's three items take 0 to 2. */
	private static int index(Marker marker) {
		return Integer.parseInt(marker.getId().substring(1));
	}
}
