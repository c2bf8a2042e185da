/*
 * Each test starts with a fresh collection, sends device-state broadcasts to the application and
 * checks the rows logged under the collection id, read by type such as TZ or EVT. The broadcast
 * helper idles the main looper so the receivers run, then flushes the manager so their rows reach
 * the store before they are read.
 */
package com.allalix.moves.receivers;

import static com.allalix.moves.collector.service.CollectorTestSupport.freshCollection;
import static com.allalix.moves.collector.service.CollectorTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.service.SyncService;

import org.junit.Before;
import org.junit.Test;

/** Time zone, battery, doze and connectivity changes are logged through the manifest receivers. */
public class DeviceStateReceiversTest extends AppTestCase {

	private CollectionManager manager;
	private String cid;

	@Before
	public void setUp() {
		manager = freshCollection(app);
		cid = manager.getCurrentCollection().cid;
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		manager.flush();
	}

	@Test
	public void timeZoneChangeIsStoredWithTheCollection() {
		broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Asia/Kathmandu"));
		// Recycles the collection and flushes again before reading, so what the collection holds
		// is written out.
		manager.recycle(0);
		manager.flush();

		assertTrue(rows(app, cid, "TZ"), rows(app, cid, "TZ").contains("Asia/Kathmandu"));
	}

	@Test
	public void batteryLowAndLevelChangesAreRecordedOnce() {
		broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		Intent level = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 13)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
		// Delivered twice straight to the receiver with the same level, while the event must be
		// recorded only once.
		new PowerStateChangedReceiver().onReceive(app, level);
		new PowerStateChangedReceiver().onReceive(app, level);

		String events = rows(app, cid, "EVT");
		assertTrue(events, events.contains("\"low\""));
		// Counts occurrences of "0.13", level 13 over scale 100. Splitting with limit -1 keeps
		// trailing pieces, so n occurrences give n+1 parts; one occurrence gives 2 parts, hence
		// the minus 1.
		assertEquals(events, 1, events.split("0\\.13", -1).length - 1);
		assertTrue(events, events.contains("discharging"));
	}

	@Test
	public void dozeChangeIsRecordedWhileTracking() {
		// Tracking is started first, and the doze event is checked only under tracking.
		CollectorScheduler.create(app).startCollector(true);
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsDeviceIdleMode(true);

		broadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));

		// Reads the current collection again, since starting the collector may have replaced the
		// one from setUp.
		String events = rows(app, manager.getCurrentCollection().cid, "EVT");
		assertTrue(events, events.contains("doze"));
		assertTrue(events, events.contains("true"));
	}

	@Test
	public void networkBackWithPendingCollectionsStartsUpload() {
		manager.recycle(0);
		manager.flush();
		// Drains the started-service queue so the only start seen afterwards comes from the
		// connectivity broadcast.
		while (shadowOf(app).getNextStartedService() != null) {
		}

		broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		// A recycled collection is waiting, so regained connectivity must start the sync service.
		assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
	}
}
