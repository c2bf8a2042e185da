/*
 * Runs the registration task against the test backend and waits until a service has been started.
 * It then checks the stored user id, the stored server and the register request body. Because
 * Robolectric records started services without running them, the test builds and starts the
 * account sync service itself and waits for a profile read.
 */
package com.allalix.moves.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.util.RegistrationTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** The device registers anonymously with the backend, then the profile sync runs. */
public class RegistrationTaskTest extends AccountTestCase {

	@Test
	public void registersTheDeviceAndSyncsTheProfile() throws Exception {
		// The baseline count means profile reads made earlier do not make the final check pass too
		// early.
		long profileReads = count("GET /user/profile");
		new RegistrationTask(app).execute();
		waitFor("profile sync start", () -> shadowOf(app).peekNextStartedService() != null);

		assertNotNull(store().getUserId());
		assertEquals(backend.getUrl(), store().getServer());
		assertTrue(last("POST /register").body.contains("\"deviceName\""));

		// This call takes the recorded intent off the queue, so the intent used to build the
		// service is the same one checked here.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(AccountSyncService.actionSyncProfile, sync.getAction());
		ServiceController<AccountSyncService> service = Robolectric.buildService(AccountSyncService.class, sync).create();
		// The command is started with flags 0 and start id 1, as if it were the first start of the
		// service.
		service.startCommand(0, 1);
		waitFor("profile read", () -> count("GET /user/profile") > profileReads);
		service.destroy();
	}
}
