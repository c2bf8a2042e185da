/*
 * Covers editing, deleting and clearing a user-named place from the map's options pane. Each test
 * uses its own date. openOnGym syncs that day and names its first stay "Gym" through a queued
 * create operation. It then opens MapActivity on that stay and taps the info window, so the
 * options list loads the user's nearby places. rowAction switches the list to edit mode and taps
 * an action button on the Gym row. Each test first checks the map's in-memory state, then runs the
 * queued operations and reads the last matching request that the test backend recorded.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.R;
import com.allalix.moves.ui.model.LocationModel;
import com.allalix.moves.ui.model.PlaceModel;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;

/** The user's own places: edit one in the place editor, delete one, clear a stay's name. */
public class PlaceEditingTest extends AppTestCase {

	@Test
	public void editsAKnownPlaceInThePlaceEditor() throws Exception {
		MapActivity map = openOnGym(LocalDate.of(2024, 3, 12));
		// The row index returned here is used below to read the renamed entry.
		int row = rowAction(map, R.id.m_edit);
		ShadowActivity.IntentForResult editorStart = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(PlaceEditorActivity.class.getName(), editorStart.intent.getComponent().getClassName());

		// a new name, and "work" picked from the icon grid
		PlaceEditorActivity editor = Robolectric.buildActivity(PlaceEditorActivity.class, editorStart.intent).setup().get();
		((EditText) editor.findViewById(R.id.m_place_name)).setText("Office gym");
		GridView grid = (GridView) editor.findViewById(R.id.m_icon_grid);
		// each cell of the type grid shows its icon
		shadowOf(Looper.getMainLooper()).idle();
		// The type grid holds four cells after the looper idles, and each cell's icon must be a
		// bitmap drawable with a bitmap.
		assertEquals(4, grid.getChildCount());
		for (int i = 0; i < 4; i++) {
			ImageView icon = (ImageView) grid.getChildAt(i).findViewById(R.id.m_icon);
			assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
		}
		// The loop looks up the "work" cell by adapter position, not by child view, and
		// performItemClick selects it as a tap would.
		for (int i = 0; i < editor.iconAdapter.getCount(); i++) {
			if ("work".equals(((IconGridItem) editor.iconAdapter.getItem(i)).key)) {
				grid.performItemClick(null, i, i);
			}
		}
		editor.findViewById(R.id.m_button_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The editor's own result intent goes back to the map, so the map applies exactly what the
		// editor saved.
		shadowOf(map).receiveResult(editorStart.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		// The map updates the selected segment and the adapter row before any request goes out.
		assertEquals("work", map.selectedItem.getSegment().place.type);
		assertEquals("Office gym", map.placeAdapter.getEntry(row).title);
		MapTestSupport.runQueuedOperations(app);
		BackendServer.Request update = last("PUT", "/places");
		// The request's string is the failure message, so a failed check shows what was sent.
		assertTrue(String.valueOf(update), update != null && update.body.contains("\"Office gym\"") && update.body.contains("\"work\""));
	}

	@Test
	public void deletesAKnownPlaceAfterConfirming() throws Exception {
		MapActivity map = openOnGym(LocalDate.of(2024, 3, 13));
		// The count is taken before deleting, so the check below shows that exactly one row left
		// the list.
		int count = map.placeAdapter.getCountNearbyPlaces();
		rowAction(map, R.id.m_delete);
		// Deleting asks first, in a dialog fragment under this tag.
		DialogFragment confirm = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("tagDeletePlace");
		assertNotNull(confirm);
		button(confirm, DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(count - 1, map.placeAdapter.getCountNearbyPlaces());
		MapTestSupport.runQueuedOperations(app);
		BackendServer.Request expire = last("PUT", "/places");
		// The deletion reaches the backend as a PUT to /places whose body contains "expired".
		assertTrue(String.valueOf(expire), expire != null && expire.body.contains("\"expired\""));
	}

	@Test
	public void clearsTheNameOfAStay() throws Exception {
		MapActivity map = openOnGym(LocalDate.of(2024, 3, 14));
		// Clearing the name goes through the menu. The stay's place becomes unknown and the
		// options pane closes.
		shadowOf(map).clickMenuItem(R.id.m_menu_clear_name);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.selectedItem.getSegment().place.isUnknown());
		assertTrue(!map.optionsPaneVisible);
		MapTestSupport.runQueuedOperations(app);
		// Clearing is sent as a POST whose body carries the old place with its id and the type
		// "unknown".
		BackendServer.Request clear = last("POST", "/places");
		assertTrue(String.valueOf(clear), clear.body.contains("\"oldPlace\":{\"id\"") && clear.body.contains("\"type\":\"unknown\""));
	}

	/** A day whose first stay the user named "Gym" before; the map opened on it with its place options. */
	private MapActivity openOnGym(LocalDate date) throws Exception {
		// A separate date per test keeps each test's segments uri and provider rows its own.
		MapTestSupport.Day day = MapTestSupport.day(app, date);
		MapTestSupport.nameFirstStay(app, day, new PlaceModel("user", "Gym", new LocationModel(MapTestSupport.A_LAT, MapTestSupport.A_LON)));
		MapActivity map = MapTestSupport.openMap(app, day, 0);
		// The stay must already carry the server's id, because edit and delete act on a known
		// place.
		assertTrue(map.selectedItem.getSegment().place.hasId());
		MapTestSupport.tapInfoWindow(map);
		// The user's places load in the background, so the test waits for at least one before
		// looking up rows.
		waitFor("the user's places", () -> map.placeAdapter.getCountNearbyPlaces() > 0);
		return map;
	}

	/** In edit mode, taps the action button (edit or delete) of the "Gym" row; returns the row. */
	private static int rowAction(MapActivity map, int action) {
		// The edit menu item puts the adapter into edit mode, where rows show their edit and
		// delete buttons.
		shadowOf(map).clickMenuItem(R.id.m_menu_item_edit);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(map.placeAdapter.isEditMode());
		for (int i = 0; i < map.placeAdapter.getCount(); i++) {
			if ("Gym".equals(map.placeAdapter.getEntry(i).title)) {
				ListView list = (ListView) map.findViewById(R.id.m_options);
				// The row view comes straight from the adapter, so it exists whatever the ListView
				// has laid out.
				View row = map.placeAdapter.getView(i, null, list);
				View button = row.findViewById(action);
				assertEquals(View.VISIBLE, button.getVisibility());
				button.performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return i;
			}
		}
		throw new AssertionError("no Gym row");
	}

	/**
	 * Same as in the tutorial test: the confirm dialog may be a support or a framework
	 * AlertDialog.
	 */
	private static View button(DialogFragment fragment, int which) {
		if (fragment.getDialog() instanceof android.support.v7.app.AlertDialog) {
			return ((android.support.v7.app.AlertDialog) fragment.getDialog()).getButton(which);
		}
		return ((android.app.AlertDialog) fragment.getDialog()).getButton(which);
	}

	/**
	 * Scans every recorded request and keeps the last match. The query is cut off at the first
	 * "?", so "/places" matches any path ending in it but not "/places/search".
	 */
	private static BackendServer.Request last(String method, String path) {
		BackendServer.Request last = null;
		for (BackendServer.Request request : backend.getRequests()) {
			if (request.method.equals(method) && request.path.split("\\?")[0].endsWith(path)) {
				last = request;
			}
		}
		return last;
	}
}
