package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.time.LocalDate;

import org.junit.Test;

/** Job 1: the map shows one day's storyline and steps through its items. */
public class MapActivityTest extends AppTestCase {

	@Test
	public void showsTheDayAndStepsThroughItsItems() throws Exception {
		MapTestSupport.Day day = MapTestSupport.day(app, LocalDate.of(2024, 3, 5));
		MapActivity map = MapTestSupport.openMap(app, day, 0);

		// stay A, the walk, stay B: two place markers and a polyline
		assertEquals(3, map.getItemCount());
		assertTrue(map.selectedItem.getAddedObject() instanceof Marker);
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
		assertTrue(map.selectedItem.getAddedObject() instanceof Marker);

		// a tap on the marker of B selects it, a tap on the route the walk
		map.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
				new LatLng(MapTestSupport.A_LAT, MapTestSupport.A_LON), 14));
		MapTestSupport.tap(map, new LatLng(MapTestSupport.B_LAT + 0.0001, MapTestSupport.B_LON));
		assertEquals(((Marker) map.selectedItem.getAddedObject()).getPosition().latitude, MapTestSupport.B_LAT, 0.001);
		MapTestSupport.tap(map, new LatLng((MapTestSupport.A_LAT + MapTestSupport.B_LAT) / 2,
				(MapTestSupport.A_LON + MapTestSupport.B_LON) / 2));
		assertTrue(map.selectedItem.getAddedObject() instanceof Polyline);
	}

	@Test
	public void readsTheStorylineFromTheProviderWhenNoneIsShared() throws Exception {
		MapTestSupport.Day day = MapTestSupport.day(app, LocalDate.of(2024, 3, 6));
		MapActivity map = MapTestSupport.openMap(app, day.segments, day.date, null, 2).get();
		waitFor("storyline loader", () -> map.selectedItem != null);
		assertEquals(3, map.getItemCount());
		assertNotNull(map.getSupportActionBar().getTitle());
		assertEquals(MapTestSupport.B_LAT, ((Marker) map.selectedItem.getAddedObject()).getPosition().latitude, 0.001);
	}
}
