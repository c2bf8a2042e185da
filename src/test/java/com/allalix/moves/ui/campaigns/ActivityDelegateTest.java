/*
 * Each test opens SimpleWebViewActivity through Robolectric's setup, which runs create, start and
 * resume. It then drives the lifecycle, a menu item or a sign-out broadcast, and checks the
 * result: stored event rows, the next started activity, or whether the screen is finishing. The
 * recordedEvents helper joins every event row into one string, so the assertions are substring
 * checks that do not depend on row order or on how events are split across rows.
 */
package com.allalix.moves.ui.campaigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.allalix.moves.AccountManager;
import com.allalix.moves.AppTestCase;
import com.allalix.moves.R;
import com.allalix.moves.provider.DataUris;
import com.allalix.moves.ui.phone.HelpActivity;
import com.allalix.moves.ui.phone.HoneycombSettingsActivity;
import com.allalix.moves.ui.phone.SimpleWebViewActivity;
import com.allalix.moves.ui.phone.StartActivity;
import com.allalix.moves.ui.phone.apps.AppsActivity;
import com.allalix.moves.util.Intents;

/** Session events of the app's screens, the common menu items and leaving on sign-out. */
public class ActivityDelegateTest extends AppTestCase {

	@Test
	public void recordsOpenResumeAndCloseOfASession() {
		ActivityController<SimpleWebViewActivity> screen = Robolectric.buildActivity(SimpleWebViewActivity.class,
				Intents.viewWebPageIntent(app, "https://elsewhere.example/", "Page")).setup();
		// Stopping after the pause ends the session, so open, resume and close should all be
		// stored by this point.
		screen.pause().stop();

		String events = recordedEvents();
		assertTrue(events, events.contains("\"event\":\"open\""));
		// The resume event has to name the screen's class, so the check looks for both the event
		// and the class name.
		assertTrue(events, events.contains("\"event\":\"resume\"") && events.contains("ui.phone.SimpleWebViewActivity"));
		assertTrue(events, events.contains("\"event\":\"close\"") && events.contains("duration_seconds"));
	}

	@Test
	public void aPromptOverTheScreenDoesNotKeepTheSessionOpen() {
		ActivityController<SimpleWebViewActivity> screen = Robolectric.buildActivity(SimpleWebViewActivity.class,
				Intents.viewWebPageIntent(app, "https://elsewhere.example/", "Page")).setup();
		// a translucent prompt (the permission screen) pauses the screen without stopping it
		screen.pause().resume();
		// Only the stop ends the session, so the close event is expected even after the extra
		// pause and resume.
		screen.pause().stop();

		assertTrue(recordedEvents().contains("\"event\":\"close\""));
	}

	@Test
	public void theCommonMenuItemsOpenSettingsHelpAndApps() {
		SimpleWebViewActivity screen = Robolectric.buildActivity(SimpleWebViewActivity.class,
				Intents.viewWebPageIntent(app, "https://elsewhere.example/", "Page")).setup().get();

		// Each click is followed by reading the next started activity, which takes it off the
		// queue, so every assertion sees only the activity its own click started.
		shadowOf(screen).clickMenuItem(R.id.m_menu_item_settings);
		assertEquals(HoneycombSettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.m_menu_item_help);
		assertEquals(HelpActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		shadowOf(screen).clickMenuItem(R.id.m_menu_item_connected_apps);
		assertEquals(AppsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The home item does not start anything; it finishes the screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void signingOutLeavesTheScreenForTheStart() {
		SimpleWebViewActivity screen = Robolectric.buildActivity(SimpleWebViewActivity.class,
				Intents.viewWebPageIntent(app, "https://elsewhere.example/", "Page")).setup().get();

		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AccountManager.ACTION_SIGN_OUT));
		// Local broadcasts are delivered on the main looper, so it must run idle before the
		// screen's reaction can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The event rows of the collections, as the JSON text they hold. */
	private String recordedEvents() {
		StringBuilder events = new StringBuilder();
		// Only rows whose data type is EVT are read; other collection data held under the same
		// content URI is left out.
		try (Cursor rows = app.getContentResolver().query(DataUris.CONTENT_URI, new String[] { "data" },
				"data_type = ?", new String[] { "EVT" }, null)) {
			while (rows.moveToNext()) {
				// Each event blob is decoded as UTF-8 and ends with a newline, so events from
				// different rows do not run together.
				events.append(new String(rows.getBlob(0), StandardCharsets.UTF_8)).append('\n');
			}
		}
		return events.toString();
	}
}
