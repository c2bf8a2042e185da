/*
 * Tests the animated storyline share on a registered user's summary screen. It builds the task the
 * way the share does, with animation on, and records the callbacks in order. The first is
 * onCompleted(true), made while start() runs, and at that point a XeroxView overlay is in the
 * summary root. The URI arrives later, when the copy animation ends. The scanner sound's 4000 ms
 * duration is registered with the shadow media player first, since the player needs it.
 */
package com.allalix.moves.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.R;
import com.allalix.moves.ui.DaySummaryFragment;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.ui.phone.SummaryTestSupport;
import com.allalix.moves.ui.widget.XeroxView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The share's copy animation: a storyline share with the photocopier overlay delivers its image once it ends. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareStorylineTaskTest extends AppTestCase {

	@Test
	public void theCopyAnimationEndsTheShareWithTheImage() throws Exception {
		// the platform's player knows the 4 s scanner sound; Robolectric's needs to be told
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.scanner_4s),
				new ShadowMediaPlayer.MediaInfo(4000, 0));
		SummaryTestSupport.register(app);
		SummaryActivity activity = SummaryTestSupport.open(app, null).get();
		DaySummaryFragment page = null;
		// The day page is found by type in the fragment manager; if there are several, the last
		// one listed is used.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DaySummaryFragment) {
				page = (DaySummaryFragment) fragment;
			}
		}
		ViewGroup container = (ViewGroup) activity.findViewById(R.id.m_summary_root);
		List<Object> results = new ArrayList<Object>();
		TaskCallback callback = new TaskCallback() {
			@Override
			public void onUriReady(Uri uri) {
				results.add(uri);
			}

			@Override
			public void onCompleted(boolean animated) {
				results.add(animated);
			}
		};
		// as SummaryActivity.startShare builds it, with the overlay switched on
		new TaskBuilder(activity).setContainer(container).setListView(page.getListView())
				.setEmptyView(activity.findViewById(R.id.m_pager)).setCallback(callback).setCenterInContainer(true)
				.setDate(page.getDate()).setAnimate(true).start();
		// onCompleted(true) is delivered during start(), so it is the first result, before any
		// URI.
		assertEquals(Boolean.TRUE, results.get(0));
		assertTrue(overlay(container));

		// The URI is the second result and only comes once the copy animation has finished.
		waitFor("the copy", () -> results.size() == 2);
		assertNotNull(results.get(1));
	}

	/**
	 * Looks only at the container's direct children for the overlay.
	 */
	private static boolean overlay(ViewGroup container) {
		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (child instanceof XeroxView) {
				return true;
			}
		}
		return false;
	}
}
