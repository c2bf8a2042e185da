package com.allalix.moves.ui.phone;

import static com.allalix.moves.AppTestCase.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.allalix.moves.R;
import com.allalix.moves.service.NetworkOperationsService;
import com.google.android.gms.maps.model.Marker;

import com.allalix.moves.MovesApplication;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.operation.PlaceOperationBuilder;
import com.allalix.moves.provider.OperationTable;
import com.allalix.moves.provider.SegmentTable;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.util.BaseOperation;
import com.allalix.moves.service.SummarySyncService;
import com.allalix.moves.ui.model.StorylineItemModel;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * What the map tests share: a device the app registered, one day uploaded and synced into the provider (a stay at
 * A, a walk to B, a stay at B), and MapActivity opened as the day page opens it.
 */
final class MapTestSupport {

	/** Stay A, the first place of the day (home). */
	static final double A_LAT = SummaryTestSupport.HOME_LAT, A_LON = SummaryTestSupport.HOME_LON;
	/** Stay B, about 1.1 km north-east of A (work). */
	static final double B_LAT = SummaryTestSupport.WORK_LAT, B_LON = SummaryTestSupport.WORK_LON;

	private MapTestSupport() {
	}

	/**
	 * Uploads the day's locations as the collector's upload sends them and syncs the day into the provider.
	 * Returns the segments uri of the day.
	 */
	static Uri uploadAndSyncDay(Application app, LocalDate day) throws Exception {
		long start = day.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		SummaryTestSupport.upload(app, "locations", SummaryTestSupport.locations(start));
		return syncDay(app, day);
	}

	/** Syncs the day's summary and storyline from the backend into the provider; returns its segments uri. */
	static Uri syncDay(Application app, LocalDate day) throws Exception {
		String date = DailySummaryTable.formatDate(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
		Uri summary = DailySummaryTable.buildUri(date);
		Intent sync = new Intent(Intent.ACTION_SYNC, summary, app, SummarySyncService.class);
		Robolectric.buildService(SummarySyncService.class, sync).create().startCommand(0, 1);
		Uri segments = SegmentTable.buildUri(date);
		waitFor("segments of " + date, () -> {
			try (Cursor c = app.getContentResolver().query(segments, new String[] { "data" }, null, null, null)) {
				return c != null && c.moveToFirst() && c.getString(0) != null;
			}
		});
		return segments;
	}

	/** The day's storyline as the day page holds it (its adapter's segments). */
	static ArrayList<StorylineItemModel> storyline(Application app, Uri segments, Date day) throws Exception {
		try (Cursor c = app.getContentResolver().query(segments, new String[] { "data" }, null, null, null)) {
			c.moveToFirst();
			return StorylineItemModel.parseSegments(app, new JSONArray(c.getString(0)), day, true);
		}
	}

	/**
	 * Opens the map as DaySummaryFragment.onListItemClick does: the storyline in the application attribute (or
	 * none, to have the loader read it), the segments uri, the list index and the day.
	 */
	static ActivityController<MapActivity> openMap(Application app, Uri segments, Date day,
			ArrayList<StorylineItemModel> storyline, int index) throws Exception {
		MovesApplication.getInstance().setAttribute("storyline", storyline);
		Intent intent = new Intent(app, MapActivity.class);
		intent.setData(segments);
		intent.putExtra("selected_index", index);
		intent.putExtra("target_date", day);
		ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
		controller.visible();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The day's segments uri after upload and sync, and its date, for one test. */
	static final class Day {
		final Uri segments;
		final Date date;

		Day(Uri segments, Date date) {
			this.segments = segments;
			this.date = date;
		}
	}

	/** A fresh registered device with one synced day, each test its own day. */
	static Day day(Application app, LocalDate day) throws Exception {
		SummaryTestSupport.register(app);
		return new Day(uploadAndSyncDay(app, day), Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
	}

	/** Opens the map on the day as the day page does, with the list item at index selected. */
	static MapActivity openMap(Application app, Day day, int index) throws Exception {
		return openMap(app, day.segments, day.date, storyline(app, day.segments, day.date), index).get();
	}

	/** A tap on the open info window of the selected item, told to the app's listener as the host does: the options pane opens. */
	static void tapInfoWindow(MapActivity activity) {
		Marker marker = activity.selectedItem.getInfoMarker();
		assertTrue("no info window open", marker.isInfoWindowShown());
		activity.map.infoWindowClickListener.onInfoWindowClick(marker);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The options list row showing the adapter's position (the list has a header row first). */
	static void clickOption(MapActivity activity, int adapterPosition) {
		ListView list = (ListView) activity.findViewById(R.id.m_options);
		list.performItemClick(null, adapterPosition + list.getHeaderViewsCount(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Runs the operations the screen queued, as NetworkOperationsService does when the screen starts it, and the
	 * day syncs they start (SummarySyncService).
	 */
	static void runQueuedOperations(Application app) throws Exception {
		waitFor("the operations service started", () -> shadowOf(app).peekNextStartedService() != null);
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			String name = started.getComponent() != null ? started.getComponent().getClassName() : "";
			if (NetworkOperationsService.class.getName().equals(name)) {
				Robolectric.buildService(NetworkOperationsService.class, started).create().startCommand(0, 1);
				waitFor("queued operations", () -> NetworkOperationsService.countPendingOperations(app) == 0);
				shadowOf(Looper.getMainLooper()).idle();
			} else if (SummarySyncService.class.getName().equals(name)) {
				// its answer reaches the provider in the background: callers wait for what they expect there
				Robolectric.buildService(SummarySyncService.class, started).create().startCommand(0, 1);
			}
		}
	}

	/**
	 * Names the day's first stay as the map does after a pick (its create operation, queued and run), and syncs
	 * the day again; returns once the provider holds the named stay.
	 */
	static void nameFirstStay(Application app, Day day, PlaceModel place) throws Exception {
		StorylineItemModel stay = storyline(app, day.segments, day.date).get(0);
		app.getContentResolver().insert(OperationTable.contentUri, new PlaceOperationBuilder()
				.withSegment(stay.startTime, stay.endTime).withPlace(place).withOldPlace(stay.place)
				.withSummaryUri(SegmentTable.summaryUriOf(day.segments)).update().create().build().toValues());
		BaseOperation.execute(app, null);
		runQueuedOperations(app);
		waitFor("the named stay", () -> storedSegments(app, day.segments).contains("\"" + place.name + "\""));
	}

	/** The day's segments JSON as the provider holds it now. */
	static String storedSegments(Application app, Uri segments) {
		try (Cursor c = app.getContentResolver().query(segments, new String[] { "data" }, null, null, null)) {
			c.moveToFirst();
			return c.getString(0);
		}
	}

}
