package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Job 6: share the shown day as an image, the summary alone or with its storyline, through the chooser. */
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
		Intent chooser = share(activity, 0);

		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// a PNG of the day was written where the stream points
		byte[] png = java.nio.file.Files.readAllBytes(new File(image.getPath()).toPath());
		assertTrue(png.length > 1000);
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		// the date reads: dark on the light page, in a band of its own above the bubbles
		Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
		boolean dark = false, bubble = false;
		for (int y = 0; y < 60; y++) {
			for (int x = 0; x < shot.getWidth(); x++) {
				int c = shot.getPixel(x, y);
				dark |= Color.red(c) < 128 && Color.green(c) < 128;
				bubble |= Color.green(c) - Color.red(c) > 40;
			}
		}
		assertTrue(dark && !bubble);
		assertEquals(null, activity.shareSession);
	}

	@Test
	public void sharingWithTheStorylineRendersTheWholeListAndGivesThePageBack() throws Exception {
		java.time.LocalDate day = java.time.LocalDate.now().minusDays(1);
		SummaryTestSupport.uploadDay(app, day);
		SummaryTestSupport.syncProfile(app);
		SummaryActivity activity = SummaryTestSupport.open(app, null).get();
		activity.navigateToDaysAgo(1);
		waitFor("yesterday", () -> activity.pagerAdapter.getCurrentFragment() != null
				&& activity.pagerAdapter.getCurrentFragment().getDate().getTime() == SummaryActivityTest.date(day));
		int height = activity.viewPager.getLayoutParams().height;

		Intent chooser = share(activity, 1);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(height, activity.viewPager.getLayoutParams().height);
	}

	@Test
	public void aFailedImageIsToldAndEndsTheSession() throws Exception {
		// the picture's place is taken by a folder: the image cannot be written
		File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES);
		File taken = new File(dir, "moves-share.png");
		assertTrue(taken.mkdirs());
		try {
			failedShare();
		} finally {
			taken.delete();
		}
	}

	private void failedShare() throws Exception {
		SummaryActivity activity = SummaryTestSupport.open(app, null).get();

		shadowOf(activity).clickMenuItem(R.id.m_menu_item_share);
		SummaryActivityTest.idle();
		ListView list = ((AlertDialog) options(activity).getDialog()).getListView();
		list.performItemClick(list.getChildAt(0), 0, 0);
		waitFor("the error", () -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.m_share_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, activity.shareSession);
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	private static DialogFragment options(SummaryActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ShareOptionsDialogFragment) {
				return (DialogFragment) fragment;
			}
		}
		throw new AssertionError("no share options");
	}

	/** Menu "Share", then the option at this index of the dialog; returns the chooser the app starts. */
	static Intent share(SummaryActivity activity, int option) throws Exception {
		shadowOf(activity).clickMenuItem(R.id.m_menu_item_share);
		SummaryActivityTest.idle();
		ListView list = ((AlertDialog) options(activity).getDialog()).getListView();
		list.performItemClick(list.getChildAt(option), option, option);
		Intent[] started = new Intent[1];
		waitFor("the chooser", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return started[0];
	}
}
