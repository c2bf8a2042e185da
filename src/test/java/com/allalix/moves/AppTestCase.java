package com.allalix.moves;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.allalix.moves.alert.AlertManager;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.appinfo.CollectionStore;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.detector.StepDetector;
import com.allalix.moves.ui.campaigns.UnitManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * Base of the app's tests: Robolectric hosts the app from the manifest, and the backend stand-in runs on
 * localhost, started once for the test run before any AppConfig is read, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static BackendServer backend;

	/** This test's application. */
	protected final Application app = RuntimeEnvironment.getApplication();

	@BeforeClass
	public static void startBackend() throws Exception {
		if (backend == null) {
			backend = BackendServer.start(0);
			System.setProperty("moves.api.url", backend.getUrl());
		}
	}

	/**
	 * Each test starts as a new process would: Robolectric gives it a new Application but keeps static fields,
	 * so the singletons that hold an earlier test's Context, preferences and receivers are dropped.
	 */
	@Before
	public void freshProcess() throws Exception {
		// the collection thread of an earlier test ends, once the work posted to it is done, before its stores go
		Object collections = field(CollectionManager.class, "instance").get(null);
		if (collections != null) {
			HandlerThread thread = (HandlerThread) field(CollectionManager.class, "thread").get(collections);
			thread.quitSafely();
			thread.join(5000);
		}
		for (Class<?> type : new Class<?>[] { CollectionManager.class, ProfileStore.class, CollectorPreferences.class,
				UnitManager.class, CollectionStore.class, StepDetector.class }) {
			field(type, "instance").set(null, null);
		}
		// receivers of earlier tests' activities, e.g. SummaryActivity's for new collections, which starts uploads
		field(LocalBroadcastManager.class, "mInstance").set(null, null);
		field(CollectorScheduler.class, "powerStateReceiver").set(null, null);
		field(CollectorScheduler.class, "idleModeReceiver").set(null, null);
		AlertManager.reset();
		ApiClientProvider.reset();
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * Runs the main looper until the condition holds, for up to 10 s; each round lets 100 ms of the app's clock
	 * pass, so delayed work, retries and backoffs come due.
	 */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
