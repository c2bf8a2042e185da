/*
 * Fills the content provider directly with collections, time zones, summaries, segments, places
 * and events, then opens each developer list screen and waits for its adapter to reach the
 * expected row count. Row text is read from fresh adapter views through text1 and text2, and
 * missing views give an empty string. Menu actions are checked through the next started service,
 * or through the list shrinking to zero rows after a delete. The sensor test adds two shadow
 * sensors and matches the whole list text against one regular expression.
 */
package com.allalix.moves.ui.developer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSensor;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.R;
import com.allalix.moves.collector.service.CollectorService;
import com.allalix.moves.collector.service.SyncService;
import com.allalix.moves.provider.CollectionTable;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.DataUris;
import com.allalix.moves.provider.EventTable;
import com.allalix.moves.provider.PlaceTable;
import com.allalix.moves.provider.SegmentTable;
import com.allalix.moves.provider.TimestampedZone;

import java.util.ArrayList;
import java.util.Collections;

/** The developer screens list what the store holds, and their menu actions act on it. */
public class DeveloperScreensTest extends AppTestCase {

	@Test
	public void collectionsListOpensDataAndMenuUploadsClosesAndDeletes() throws Exception {
		// Creates one open collection named cid-dev, which should become the list's single row.
		CollectionTable.insertOpen(app.getContentResolver(), "cid-dev", System.currentTimeMillis(), 1, 2);
		// A time zone row for the same collection gives the data screen a row whose JSON includes
		// Helsinki.
		DataUris.insertTimezones(app.getContentResolver(), "cid-dev",
				new ArrayList<TimestampedZone>(Collections.singletonList(new TimestampedZone("Europe/Helsinki"))));

		FragmentActivity collections = Robolectric.buildActivity(CollectionsActivity.class).setup().get();
		ListFragment list = waitForRows(collections, 1);
		// A null convertView makes the adapter build a fresh row, so it can be read without laying
		// out the list.
		View row = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("cid-dev", text(row, android.R.id.text1));
		list.getListView().performItemClick(row, 0, list.getListAdapter().getItemId(0));

		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(DataUris.getCollectionDataUri("cid-dev"), open.getData());
		// The data screen is built from the intent the click started, which checks that the
		// intent's URI alone is enough to find the collection's rows.
		FragmentActivity data = (FragmentActivity)Robolectric.buildActivity(CollectionsDataActivity.class, open).setup().get();
		ListFragment dataList = waitForRows(data, 1);
		String json = text(dataList.getListAdapter().getView(0, null, dataList.getListView()), android.R.id.text2);
		assertTrue(json, json.contains("Helsinki"));

		// Each menu click is followed by reading the next started service off the queue, which
		// pairs every action with the service request it made.
		shadowOf(collections).clickMenuItem(R.id.m_menu_item_upload);
		assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(collections).clickMenuItem(R.id.m_menu_item_close);
		assertEquals(CollectorService.recycleCollectionAction, shadowOf(app).getNextStartedService().getAction());
		shadowOf(collections).clickMenuItem(R.id.m_menu_item_delete);
		// A delete is only confirmed by waiting for zero rows, because the list updates
		// asynchronously.
		waitForRows(collections, 0);
	}

	@Test
	public void summariesSegmentsPlacesAndEventsAreListed() throws Exception {
		// Every row inserted below uses the same day label, so each list screen can be checked for
		// text it must contain.
		DailySummaryTable.insertPlaceholder(app.getContentResolver(), "20240501", 1);
		ContentValues segment = new ContentValues();
		segment.put("sdate", "20240501");
		segment.put("data", "[{\"type\":\"place\",\"startTime\":\"20240501T080000Z\"}]");
		app.getContentResolver().insert(SegmentTable.contentUri, segment);
		ContentValues place = new ContentValues();
		place.put("latitude", 60.5);
		place.put("longitude", 25.5);
		place.put("name", "Porvoo");
		place.put("name_type", 2);
		// Places are written through bulkInsert, so the places screen also shows rows written that
		// way.
		app.getContentResolver().bulkInsert(PlaceTable.contentUri, new ContentValues[] { place });
		ContentValues event = new ContentValues();
		event.put("first_created", System.currentTimeMillis());
		event.put("num_items", 3);
		event.put("data", "[]");
		app.getContentResolver().insert(EventTable.contentUri, event);

		FragmentActivity summaries = Robolectric.buildActivity(DailySummariesActivity.class).setup().get();
		assertTrue(allText(waitForRows(summaries, 1)).contains("20240501"));
		assertTrue(allText(waitForRows(Robolectric.buildActivity(SegmentsActivity.class).setup().get(), 1)).contains("startTime"));
		assertTrue(allText(waitForRows(Robolectric.buildActivity(PlacesActivity.class).setup().get(), 1)).contains("Porvoo"));
		// Event rows are checked only by count, because the inserted event data is an empty array
		// with no text to match.
		waitForRows(Robolectric.buildActivity(EventsActivity.class).setup().get(), 1);

		shadowOf(summaries).clickMenuItem(R.id.m_menu_item_delete);
		waitForRows(summaries, 0);
	}

	@Test
	public void deviceFeaturesListsEverySensorSortedByNameWithItsType() {
		SensorManager sensors = (SensorManager)app.getSystemService(Context.SENSOR_SERVICE);
		// Type 99 is not one of the known sensor constants, so its row is expected to show the
		// unknown-type text with the raw number.
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, 99 }) {
			Sensor sensor = ShadowSensor.newInstance(type);
			shadowOf(sensor).setName(type == 99 ? "Barometer" : "accel");
			shadowOf(sensors).addSensor(sensor);
		}

		FragmentActivity features = Robolectric.buildActivity(DeviceFeaturesActivity.class).setup().get();
		String rows = allText((ListFragment)features.getSupportFragmentManager().findFragmentById(R.id.content));
		// The (?s) flag lets .* match across newlines, and the order Barometer then accel holds
		// under a case-sensitive sort, where 'B' (66) comes before 'a' (97); a case-insensitive
		// sort would put accel first.
		assertTrue(rows, rows.matches("(?s)Sensor: Barometer .*type: unknown sensor type \\(99\\).*\nSensor: accel .*type: accelerometer \\(1\\).*"));
	}

	private static ListFragment waitForRows(FragmentActivity activity, int rows) throws Exception {
		ListFragment list = (ListFragment)activity.getSupportFragmentManager().findFragmentById(R.id.content);
		// The adapter may still be null while the loader runs, so the check guards against null
		// before counting rows.
		waitFor(rows + " rows in " + activity.getClass().getSimpleName(),
				() -> list.getListAdapter() != null && list.getListAdapter().getCount() == rows);
		return list;
	}

	private static String allText(ListFragment list) {
		StringBuilder text = new StringBuilder();
		ListAdapter adapter = list.getListAdapter();
		ListView view = list.getListView();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Every row is built fresh and both text fields are joined with a space, one line per
			// row, so a single contains check can find text from either field.
			View row = adapter.getView(i, null, view);
			text.append(text(row, android.R.id.text1)).append(' ').append(text(row, android.R.id.text2)).append('\n');
		}
		return text.toString();
	}

	private static String text(View row, int id) {
		TextView view = (TextView)row.findViewById(id);
		// Rows that have no view with this id give an empty string rather than throwing, so
		// one-line rows can still be joined.
		return view != null ? view.getText().toString() : "";
	}
}
