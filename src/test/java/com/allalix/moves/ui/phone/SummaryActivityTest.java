package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.ui.DatePickerFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** One page per day from the profile's first date to today, the title spinner, deep links, the last day. */
public class SummaryActivityTest extends AppTestCase {

	private LocalDate first;

	@Before
	public void returningUser() throws Exception {
		// the spinner tells of a selection only when it changes, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		SummaryTestSupport.register(app);
		first = LocalDate.now().minusDays(3);
		SummaryTestSupport.uploadDay(app, first);
		SummaryTestSupport.syncProfile(app);
	}

	@After
	public void spinnerAsBefore() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void pagesRunFromTheFirstDayToTodayAndTheSpinnerMovesBetweenThem() throws Exception {
		SummaryActivity activity = SummaryTestSupport.open(app, null).get();
		assertEquals(4, activity.viewPager.getAdapter().getCount());
		assertEquals(3, activity.viewPager.getCurrentItem());
		assertEquals("Today", title(activity));

		// a pick that changes the row goes to its day once, and the page shows
		pick(activity, 1);
		assertEquals(2, activity.viewPager.getCurrentItem());
		assertEquals("Yesterday", title(activity));
		assertEquals(1f, activity.pagerAdapter.getCurrentFragment().getView().getAlpha(), 0f);
		// swiped to another day, a pick of the row still selected goes to its day too
		activity.viewPager.setCurrentItem(0, false);
		pick(activity, 1);
		assertEquals(2, activity.viewPager.getCurrentItem());
		pick(activity, 0);
		assertEquals(3, activity.viewPager.getCurrentItem());
		assertEquals(1f, activity.pagerAdapter.getCurrentFragment().getView().getAlpha(), 0f);

		// "Other…" opens the date picker, bounded by the first day; picking a day moves there
		pick(activity, 2);
		DatePickerFragment picker = (DatePickerFragment) activity.getSupportFragmentManager().findFragmentByTag("datePickerTag");
		assertNotNull(picker);
		activity.onDateSelected(first.getYear(), first.getMonthValue() - 1, first.getDayOfMonth());
		idle();
		assertEquals(0, activity.viewPager.getCurrentItem());
	}

	@Test
	public void opensTheDayOfItsUriOrTheLastViewedDay() throws Exception {
		LocalDate day = first.plusDays(1);
		Intent link = new Intent(Intent.ACTION_VIEW, DailySummaryTable.buildUri(DailySummaryTable.formatDate(
				new Date(date(day)))), app, SummaryActivity.class);
		ActivityController<SummaryActivity> controller = SummaryTestSupport.open(app, link);
		assertEquals(1, controller.get().viewPager.getCurrentItem());
		controller.pause().stop().destroy();

		// reopened without a link: the day left on
		SummaryActivity again = SummaryTestSupport.open(app, null).get();
		assertEquals(1, again.viewPager.getCurrentItem());
	}

	@Test
	public void eachPageIndexMapsToItsDayAndBack() throws Exception {
		SummaryActivity activity = SummaryTestSupport.open(app, null).get();
		SummaryPagerAdapter pages = activity.pagerAdapter;
		for (int i = 0; i < pages.getCount(); i++) {
			Date day = pages.getDateForIndex(i);
			assertEquals(date(first.plusDays(i)), day.getTime());
			assertEquals(i, pages.getIndexForDate(day));
			// the page built for the index shows the same day
			assertEquals(DailySummaryTable.formatDate(day), pages.getItem(i).getArguments().getString("date"));
		}
		assertEquals(-1, pages.getIndexForDate(new Date(date(first.minusDays(1)))));
		assertEquals(-1, pages.getIndexForDate(new Date(date(LocalDate.now().plusDays(1)))));
		assertEquals(null, pages.getDateForIndex(pages.getCount()));
		// the title's day offset counts back from the last page
		activity.viewPager.setCurrentItem(1, false);
		assertEquals(2, activity.getSelectedDayOffset());
	}

	@Test
	public void atMidnightTodayGetsAPageAndTheCountersStartAgain() throws Exception {
		SummaryActivity activity = SummaryTestSupport.open(app, null).get();
		// the screen as it stood before midnight: built yesterday, on yesterday's last page, steps counted
		activity.pagerAdapter.getCalendar().add(java.util.Calendar.DATE, -1);
		activity.pagerAdapter.dayCount = 3;
		activity.pagerAdapter.notifyDataSetChanged();
		activity.viewPager.setCurrentItem(2, false);
		CollectorPreferences.getInstance(app).setCachedSteps(5000);

		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		idle();
		assertEquals(0, CollectorPreferences.getInstance(app).getCachedSteps());
		assertEquals(4, activity.viewPager.getAdapter().getCount());
		// a second later the pager follows to today
		waitFor("today", () -> activity.viewPager.getCurrentItem() == 3);
		assertEquals("Today", title(activity));
	}

	static long date(LocalDate day) {
		return day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	static String title(SummaryActivity activity) {
		Spinner spinner = spinner(activity.getWindow().getDecorView());
		return ((TextView) spinner.getSelectedView()).getText().toString();
	}

	static Spinner spinner(View view) {
		if (view instanceof Spinner) {
			return (Spinner) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Spinner found = spinner(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Opens the title spinner, taps its row and lets the pager's scroll run as frames are drawn. */
	private static void pick(SummaryActivity activity, int row) throws Exception {
		Spinner spinner = spinner(activity.getWindow().getDecorView());
		idle();
		spinner.performClick();
		idle();
		Field field = Spinner.class.getDeclaredField("mPopup");
		field.setAccessible(true);
		android.widget.ListView list = ((android.widget.ListPopupWindow) field.get(spinner)).getListView();
		list.performItemClick(list.getChildAt(row), row, row);
		for (int frame = 0; frame < 100; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			activity.viewPager.computeScroll();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
