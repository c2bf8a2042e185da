/*
 * Robolectric tests open the map screen on one day's storyline and check the selection, the titles
 * and the closing rules. MapTestSupport builds the day's storyline and opens the map with the item
 * at the given index selected. The tests then move through the items by menu clicks and by calling
 * the map's click listeners directly, comparing the map objects of the selected item. A
 * shared-preferences timestamp sets how old the session looks, both when the map opens and when it
 * resumes.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The map shows one day's storyline and steps through its items. */
public class MapActivityTest extends AppTestCase {

	@Test
	public void showsTheDayAndStepsThroughItsItems() throws Exception {
		MapTestSupport.Day day = MapTestSupport.day(app, LocalDate.of(2024, 3, 5));
		// Index 0 selects stay A, whose marker is kept to compare later selections against.
		MapActivity map = MapTestSupport.openMap(app, day, 0);

		// stay A, the walk, stay B: two place markers and a polyline
		assertEquals(3, map.getItemCount());
		Marker a = (Marker) map.selectedItem.getAddedObject();
		// A stay's title is its duration alone.
		assertEquals("11 min", map.getSupportActionBar().getTitle().toString());

		shadowOf(map).clickMenuItem(R.id.m_menu_item_next);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.selectedItem.getAddedObject() instanceof Polyline);
		// duration / distance as title, the speed in the info label
		assertTrue(map.getSupportActionBar().getTitle().toString(), map.getSupportActionBar().getTitle().toString().startsWith("13 min / "));
		android.widget.TextView label = (android.widget.TextView) map.findViewById(R.id.m_info_label);
		assertEquals(android.view.View.VISIBLE, label.getVisibility());
		assertEquals(map.selectedItem.getSubtitle(), label.getText().toString());

		shadowOf(map).clickMenuItem(R.id.m_menu_item_previous);
		shadowOf(Looper.getMainLooper()).idle();
		// Going back returns exactly the same Marker instance, so each item keeps the map object
		// it was given when the map was built.
		assertSame(a, map.selectedItem.getAddedObject());

		// taps, told to the app's listeners as the host does: near the route selects the walk, on A's marker A
		map.map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(MapTestSupport.A_LAT, MapTestSupport.A_LON), 14));
		map.map.mapClickListener.onMapClick(new LatLng((MapTestSupport.A_LAT + MapTestSupport.B_LAT) / 2,
				(MapTestSupport.A_LON + MapTestSupport.B_LON) / 2));
		assertTrue(map.selectedItem.getAddedObject() instanceof Polyline);
		map.map.markerClickListener.onMarkerClick(a);
		assertSame(a, map.selectedItem.getAddedObject());
	}

	@Test
	public void opensFromTheDayPageAfterIdleTimeAndClosesOnAResumeAfterAQuarterHour() throws Exception {
		MapTestSupport.Day day = MapTestSupport.day(app, LocalDate.of(2024, 3, 4));
		// The map opens without finishing even though the session is 16 minutes old. It finishes
		// when it resumes after the session has again been idle that long.
		idleQuarterHour();
		ActivityController<MapActivity> map = MapTestSupport.openMap(app, day.segments, day.date, null, 0);
		assertFalse(map.get().isFinishing());
		map.pause();
		idleQuarterHour();
		map.resume();
		assertTrue(map.get().isFinishing());
	}

	/** The session's last access is 16 minutes ago. */
	private void idleQuarterHour() {
		// 960000 ms is 16 × 60000 ms, which is 16 minutes, one minute past a quarter hour.
		app.getSharedPreferences("moves_prefs", 0).edit().putLong("sessionLastAccess", System.currentTimeMillis() - 960000).commit();
	}

	@Test
	public void readsTheStorylineFromTheProviderWhenNoneIsShared() throws Exception {
		MapTestSupport.Day day = MapTestSupport.day(app, LocalDate.of(2024, 3, 6));
		// With null in place of a shared storyline the map loads the storyline through its loader.
		// Index 2 is stay B, so the selected marker's latitude is B_LAT within 0.001.
		MapActivity map = MapTestSupport.openMap(app, day.segments, day.date, null, 2).get();
		waitFor("storyline loader", () -> map.selectedItem != null);
		assertEquals(3, map.getItemCount());
		assertNotNull(map.getSupportActionBar().getTitle());
		assertEquals(MapTestSupport.B_LAT, ((Marker) map.selectedItem.getAddedObject()).getPosition().latitude, 0.001);
	}
}
