/*
 * Exercises AlertManager's queue. Alerts come out by priority rather than in the order they were
 * added, and a duplicate id is kept only once. An id removed with ignore set is refused until the
 * ignores are cleared. The listener is told on the main thread, once for a batch, and a
 * notification that found no listener is replayed to a later one.
 */
package com.allalix.moves.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import com.allalix.moves.AppTestCase;

import java.util.ArrayList;
import java.util.List;

/** Status alerts queued by priority, deduplicated by id, told to the listener on the main thread. */
public class AlertManagerTest extends AppTestCase {

	/**
	 * Records the thread of every listener call, so the tests can count the calls and check where
	 * they ran.
	 */
	private final List<Thread> notified = new ArrayList<Thread>();
	private AlertManager alerts;

	@Before
	public void freshQueue() {
		alerts = AlertManager.getInstance(app);
		alerts.setListener(() -> notified.add(Thread.currentThread()), false);
	}

	@Test
	public void mostUrgentAlertComesFirstAndListenerHearsOnTheMainThread() {
		Alert campaign = Alert.fromJson(app, new JSONObject());
		// trackingOffAlert is added twice, but the removals below meet it only once, so the
		// duplicate id is dropped; the four-alert batch also yields a single notification.
		alerts.addAlerts(campaign, Alert.noInternetAlert(app), Alert.trackingOffAlert(app), Alert.trackingOffAlert(app));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, notified.size());
		assertSame(Looper.getMainLooper().getThread(), notified.get(0));
		Alert first = alerts.getNextAlert();
		assertEquals(Alert.trackingOffAlert(app).id, first.id);
		assertFalse(first.message.isEmpty());
		// removeAlert returns true when the id was queued; each removal exposes the next alert,
		// down to null once the queue is empty.
		assertTrue(alerts.removeAlert(first.id, false));
		assertEquals(1005, alerts.getNextAlert().id);
		assertTrue(alerts.removeAlert(1005, false));
		assertSame(campaign, alerts.getNextAlert());
		assertTrue(alerts.removeAlert(campaign.id, false));
		assertNull(alerts.getNextAlert());
	}

	@Test
	public void ignoredAlertStaysOutUntilIgnoresAreCleared() {
		Alert gps = Alert.gpsOffAlert(app);
		alerts.addAlerts(gps);
		// Removing with true also puts the id on the ignore list, so the gpsOffAlert added next is
		// refused.
		assertTrue(alerts.removeAlert(gps.id, true));
		alerts.addAlerts(Alert.gpsOffAlert(app));
		assertNull(alerts.getNextAlert());
		alerts.clearIgnored();
		alerts.addAlerts(Alert.gpsOffAlert(app));
		assertEquals(gps.id, alerts.getNextAlert().id);
	}

	@Test
	public void notificationWithoutListenerIsReplayedToTheNextOne() {
		alerts.setListener(null, false);
		alerts.addAlerts(Alert.diskFullAlert(app));
		shadowOf(Looper.getMainLooper()).idle();
		// Passing true replays the notification that arrived while no listener was set, so after
		// the idle the count goes from 0 to 1.
		alerts.setListener(() -> notified.add(Thread.currentThread()), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, notified.size());
	}
}
