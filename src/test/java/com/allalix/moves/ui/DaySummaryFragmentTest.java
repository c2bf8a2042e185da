package com.allalix.moves.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.MovesIntents;
import com.allalix.moves.R;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.collector.service.SyncService;
import com.allalix.moves.provider.CollectionTable;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.service.SummarySyncService;
import com.allalix.moves.ui.phone.MapActivity;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.ui.phone.SummaryTestSupport;
import com.allalix.moves.ui.widget.ActivityView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * The day page (bubbles, unit switch, storyline rows, tap to the map), and how the page keeps its day in sync
 * (a missing day is synced, today's live steps, spinners while an upload runs).
 */
public class DaySummaryFragmentTest extends AppTestCase {

	@Before
	public void returningUser() throws Exception {
		SummaryTestSupport.register(app);
	}

	@Test
	public void showsTheSyncedDayWithItsBubblesAndStorylineAndOpensTheMap() throws Exception {
		LocalDate day = LocalDate.now().minusDays(2);
		SummaryTestSupport.uploadDay(app, day);
		SummaryTestSupport.syncProfile(app);
		DaySummaryFragment page = openDay(day);

		// no row yet for a past day: the page asks SummarySyncService for it, which fills the provider
		Intent sync = SummaryTestSupport.startedService(app, SummarySyncService.class);
		assertNotNull(sync);
		assertEquals(page.dayUri, sync.getData());
		SummaryTestSupport.runService(app, sync);
		ListView list = page.getListView();
		waitFor("the synced day", () -> {
			try (Cursor c = app.getContentResolver().query(page.segmentsUri, null, null, null, null)) {
				return c.moveToFirst();
			}
		});
		SummaryTestSupport.notifyDay(app, page.dateLabel);
		waitFor("storyline rows", () -> list.getAdapter().getCount() >= 5);

		ActivityView walk = (ActivityView) page.getSummaryView().findViewById(R.id.m_summary_walking);
		assertEquals("steps", text(walk, R.id.m_units));
		// the bubble totals the day's walks from the storyline the backend sent: the day's summary row says the same
		assertEquals(String.format("%,d", walkSteps(page.dayUri)), text(walk, R.id.m_value));
		// a tap on the bubble moves to the next unit: distance, then duration, then steps again
		walk.findViewById(R.id.m_bubble_container).performClick();
		assertEquals("km", text(walk, R.id.m_units));
		walk.findViewById(R.id.m_bubble_container).performClick();
		walk.findViewById(R.id.m_bubble_container).performClick();
		assertEquals("steps", text(walk, R.id.m_units));

		// rows: header, place, walk, place ...; the places named, the walk titled with its duration
		String place = ((TextView) list.getChildAt(1).findViewById(R.id.m_title)).getText().toString();
		assertTrue(place, place.length() > 0);
		String move = ((TextView) list.getChildAt(2).findViewById(R.id.m_title)).getText().toString();
		assertTrue(move, move.startsWith("Walking"));
		// a tap on the walk opens the map on it
		int position = 2;
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(page.segmentsUri, map.getData());
		assertEquals(1, map.getIntExtra("selected_index", -1));
		assertEquals(page.getDate(), map.getSerializableExtra("target_date"));
	}

	@Test
	public void todayCountsLiveStepsAndSpinsWhileAnUploadRuns() throws Exception {
		DaySummaryFragment page = openDay(LocalDate.now());
		ActivityView walk = (ActivityView) page.getSummaryView().findViewById(R.id.m_summary_walking);
		LocalBroadcastManager broadcast = LocalBroadcastManager.getInstance(app);

		// what StepTrackerService does on each step batch
		CollectorPreferences.getInstance(app).setCachedSteps(42);
		broadcast.sendBroadcast(MovesIntents.buildStepIntent(5, 42));
		idle();
		assertEquals("42", text(walk, R.id.m_value));

		// SyncService starts uploading a collection of the last minutes
		long now = System.currentTimeMillis();
		broadcast.sendBroadcast(new Intent(SyncService.uploadBeginAction).setDataAndType(CollectionTable.buildUri("c9"),
				"vnd.android.cursor.item/vnd.moves.collections").putExtra(SyncService.extraStartTime, now - 60000)
				.putExtra(SyncService.extraEndTime, now).putExtra(SyncService.extraContainsData, true));
		idle();
		assertEquals(android.view.View.VISIBLE, walk.findViewById(R.id.m_spinner_container).getVisibility());
	}

	@Test
	public void aUnitPickedOnOneDayIsShownOnTheDayBesideIt() throws Exception {
		SummaryTestSupport.uploadDay(app, LocalDate.now().minusDays(2));
		SummaryTestSupport.syncProfile(app);
		ActivityController<SummaryActivity> opened = open(LocalDate.now().minusDays(1));
		DaySummaryFragment yesterday = page(opened.get(), LocalDate.now().minusDays(1));
		DaySummaryFragment today = page(opened.get(), LocalDate.now());
		ActivityView walkYesterday = (ActivityView) yesterday.getSummaryView().findViewById(R.id.m_summary_walking);
		ActivityView walkToday = (ActivityView) today.getSummaryView().findViewById(R.id.m_summary_walking);
		assertEquals("steps", text(walkToday, R.id.m_units));

		walkYesterday.findViewById(R.id.m_bubble_container).performClick();
		assertEquals("km", text(walkYesterday, R.id.m_units));
		assertEquals("km", text(walkToday, R.id.m_units));

		// the pick is kept when the app is closed and its process started again
		opened.pause().stop().destroy();
		freshProcess();
		walkToday = (ActivityView) openDay(LocalDate.now()).getSummaryView().findViewById(R.id.m_summary_walking);
		assertEquals("km", text(walkToday, R.id.m_units));
	}

	@Test
	public void aDayMadeDirtyByAnUploadSpinsAndIsSyncedAgain() throws Exception {
		SummaryTestSupport.uploadDay(app, LocalDate.now().minusDays(2));
		SummaryTestSupport.syncProfile(app);
		LocalDate day = LocalDate.now().minusDays(1);
		String label = DailySummaryTable.formatDate(new Date(day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
		// the day is stored, then an upload touching it marks it dirty
		DailySummaryTable.insertPlaceholder(app.getContentResolver(), label, 0);
		DailySummaryTable.markDirty(app.getContentResolver(), DailySummaryTable.buildUri(label));
		DaySummaryFragment page = openDay(day);

		ActivityView walk = (ActivityView) page.getSummaryView().findViewById(R.id.m_summary_walking);
		assertEquals(android.view.View.VISIBLE, walk.findViewById(R.id.m_spinner_container).getVisibility());
		Intent sync = SummaryTestSupport.startedService(app, SummarySyncService.class);
		assertNotNull(sync);
		assertEquals(page.dayUri, sync.getData());
	}

	private DaySummaryFragment openDay(LocalDate day) throws Exception {
		return page(open(day).get(), day);
	}

	private ActivityController<SummaryActivity> open(LocalDate day) {
		Date date = new Date(day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		Uri uri = DailySummaryTable.buildUri(DailySummaryTable.formatDate(date));
		return SummaryTestSupport.open(app, new Intent(Intent.ACTION_VIEW, uri, app, SummaryActivity.class));
	}

	private static DaySummaryFragment page(android.support.v4.app.FragmentActivity activity, LocalDate day) {
		Date date = new Date(day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DaySummaryFragment && date.equals(((DaySummaryFragment) fragment).getDate())) {
				return (DaySummaryFragment) fragment;
			}
		}
		throw new AssertionError("no page for " + day);
	}

	/** The walking steps of the day's summary row, which the records and the daily notification read too. */
	private long walkSteps(Uri day) throws Exception {
		long steps = 0;
		try (Cursor c = app.getContentResolver().query(day, new String[] { "data" }, null, null, null)) {
			c.moveToFirst();
			JSONArray activities = new JSONObject(c.getString(0)).getJSONArray("activities");
			for (int j = 0; j < activities.length(); j++) {
				if ("wlk".equals(activities.getJSONObject(j).getString("activity"))) {
					steps += activities.getJSONObject(j).optLong("steps");
				}
			}
		}
		assertTrue(steps > 0);
		return steps;
	}

	private static String text(ActivityView view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
