package com.allalix.moves.ui.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.service.CollectorPreferences;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * Base of the account tests: each test starts on a fresh app (the singletons that keep the previous
 * test's Context and preferences are dropped), and helpers wait for background work.
 */
public abstract class AccountTestCase extends AppTestCase {

	protected Application app;
	private static int serial;

	@Before
	public void freshApp() throws Exception {
		clear(ProfileStore.class);
		clear(CollectionManager.class);
		clear(CollectorPreferences.class);
		ApiClientProvider.reset();
		app = RuntimeEnvironment.getApplication();
	}

	private static void clear(Class<?> type) throws Exception {
		Field field = type.getDeclaredField("instance");
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static String freshEmail() {
		return "user" + System.nanoTime() + "-" + (serial++) + "@example.com";
	}

	protected ProfileStore store() {
		return ProfileStore.getInstance(app);
	}

	/** Idles the main looper until the condition holds, at most 10 s. */
	protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Requests the backend received on the path (e.g. "POST /signin") so far. */
	protected static long count(String methodAndPath) {
		return backend.getRequests().stream()
				.filter(r -> (r.method + " " + r.path).equals(methodAndPath)).count();
	}

	protected static BackendServer.Request last(String methodAndPath) {
		BackendServer.Request found = null;
		for (BackendServer.Request r : backend.getRequests()) {
			if ((r.method + " " + r.path).equals(methodAndPath)) {
				found = r;
			}
		}
		return found;
	}
}
