/*
 * Tests sharing the shown day from the summary screen's menu: the share options dialog, the
 * chooser intent the app starts, and the PNG it writes. NATIVE graphics mode makes Robolectric
 * draw real pixels, so the tests can decode the image and read its colours. Every test starts with
 * a registered device. The storyline test also uploads and syncs a longer day for yesterday and
 * pages to it. share() opens the dialog, clicks an option by index and waits for the chooser. The
 * failure test puts a folder where the image file goes and expects a toast and no chooser.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.R;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Share the shown day as an image, the summary alone or with its storyline, through the chooser. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareDayTest extends AppTestCase {

	@Before
	public void returningUser() throws Exception {
		SummaryTestSupport.register(app);
	}

	@Test
	public void sharesTheDayAsAnImageThroughTheChooser() throws Exception {
		ActivityController<SummaryActivity> controller = SummaryTestSupport.open(app, null);
		SummaryActivity activity = controller.get();
		// Option 0 shares the summary without the storyline.
		Intent chooser = share(activity, 0);

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// a PNG of the day was written where the stream points
		byte[] png = java.nio.file.Files.readAllBytes(new File(image.getPath()).toPath());
		assertTrue(png.length > 1000);
		// A PNG file begins with a fixed signature, and its bytes 1 to 3 are the ASCII letters
		// "PNG".
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		// the date reads: dark on the light page, in a band of its own above the bubbles
		Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
		boolean dark = false, bubble = false;
		// Scans the top 60 pixel rows. A pixel is dark when both red and green are below 128, and
		// it counts as bubble colour when green exceeds red by more than 40.
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				int c = shot.getPixel(x, y);
				dark |= Color.red(c) < 128 && Color.green(c) < 128;
				bubble |= Color.green(c) - Color.red(c) > 40;
			}
		}
		// The band must hold at least one dark pixel and no bubble-coloured one.
		assertTrue(dark && !bubble);
		// The share session is cleared once the chooser has started.
		assertEquals(null, activity.shareSession);
	}

	@Test
	@Config(qualifiers = "xxhdpi")
	public void sharingWithTheStorylineRendersTheWholeListAndGivesThePageBack() throws Exception {
		// Yesterday, so navigateToDaysAgo(1) below reaches the uploaded day.
		LocalDate day = LocalDate.now().minusDays(1);
		SummaryTestSupport.upload(app, "locations", longDay(day));
		MapTestSupport.syncDay(app, day);
		SummaryTestSupport.syncProfile(app);
		SummaryActivity activity = SummaryTestSupport.open(app, null).get();
		activity.navigateToDaysAgo(1);
		// Waits until the pager shows yesterday's fragment and its list holds more than two rows,
		// which means the storyline has loaded.
		waitFor("yesterday", () -> activity.pagerAdapter.getCurrentFragment() != null
				&& activity.pagerAdapter.getCurrentFragment().getDate().getTime() == SummaryActivityTest.date(day)
				&& activity.pagerAdapter.getCurrentFragment().getListView().getCount() > 2);
		// The pager's height is recorded here, and the last assertion checks that rendering gave
		// it back unchanged.
		int height = activity.viewPager.getLayoutParams().height;

		Intent chooser = share(activity, 1);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// the day's last row is whole: the page shows below it, above the footer band (a sixth of the width)
		byte[] png = java.nio.file.Files.readAllBytes(new File(image.getPath()).toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
		int background = app.getResources().getColor(R.color.m_window_bg_color);
		int bottom = shot.getHeight() - 1;
		// Walks up column 5 from the bottom while pixels match the window background, stopping on
		// the first drawn pixel.
		while (shot.getPixel(5, bottom) == background) {
			bottom--;
		}
		// The background run at the bottom must be taller than a sixth of the width. For example,
		// with a width of 1080 and a height of 3000 the limit is 180, so bottom + 1 must be below
		// 2820.
		assertTrue(bottom + 1 < shot.getHeight() - shot.getWidth() / 6);
		assertEquals(height, activity.viewPager.getLayoutParams().height);
	}

	@Test
	public void aFailedImageIsToldAndEndsTheSession() throws Exception {
		// the picture's place is taken by a folder: the image cannot be written
		File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
		File taken = new File(dir, "moves-share.png");
		// A folder created at the image's path makes writing the image fail.
		assertTrue(taken.mkdirs());
		try {
			failedShare();
		} finally {
			// The folder is removed even when the test fails, so later shares can write the image.
			taken.delete();
		}
	}

	private void failedShare() throws Exception {
		SummaryActivity activity = SummaryTestSupport.open(app, null).get();

		shadowOf(activity).clickMenuItem(R.id.m_menu_item_share);
		SummaryActivityTest.idle();
		ListView list = ((AlertDialog) options(activity).getDialog()).getListView();
		// Option 0, as in the first test.
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("the error", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.m_share_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, activity.shareSession);
		// No chooser may start after the error.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	private static DialogFragment options(SummaryActivity activity) {
		// The options dialog is found by type rather than by tag.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ShareOptionsDialogFragment) {
				return (DialogFragment) fragment;
			}
		}
		throw new AssertionError("no share options");
	}

	/**
	 * A day whose rows are drawn taller than their text: 10 min at home, 45 min walking to work, 2 h there, 45 min
	 * walking home, 5 h at home.
	 */
	private static JSONArray longDay(LocalDate day) throws Exception {
		long start = day.atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		JSONArray locations = new JSONArray();
		// One point every 5 minutes from minute 0 to minute 520 gives 105 points.
		for (int minute = 0; minute <= 520; minute += 5) {
			// The fraction of the way to work is 0 up to minute 10, rises linearly to 1 at minute
			// 55 and stays there until 175. It falls back to 0 at minute 220 and stays 0 after
			// that. At minute 30, for example, it is (30 - 10) / 45, about 0.44.
			double away = minute <= 10 ? 0 : minute < 55 ? (minute - 10) / 45.0 : minute <= 175 ? 1
					: minute < 220 ? 1 - (minute - 175) / 45.0 : 0;
			// Times are epoch seconds as doubles, with a horizontal accuracy of 10.
			locations.put(new JSONObject().put("time", (start + minute * 60000L) / 1000.0).put("hacc", 10)
					.put("lat", SummaryTestSupport.HOME_LAT + away * (SummaryTestSupport.WORK_LAT - SummaryTestSupport.HOME_LAT))
					.put("lon", SummaryTestSupport.HOME_LON + away * (SummaryTestSupport.WORK_LON - SummaryTestSupport.HOME_LON)));
		}
		return locations;
	}

	/** Menu "Share", then the option at this index of the dialog; returns the chooser the app starts. */
	static Intent share(SummaryActivity activity, int option) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.m_menu_item_share);
		SummaryActivityTest.idle();
		ListView list = ((AlertDialog) options(activity).getDialog()).getListView();
		list.performItemClick(list.getChildAt(option), option, option);
		// A one-element array lets the lambda keep the intent it took, because it cannot assign a
		// local variable.
		Intent[] started = new Intent[1];
		// Each getNextStartedActivity call takes an intent off the queue, so the lambda stores the
		// first non-null one instead of reading the queue again.
		waitFor("the chooser", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}
}
