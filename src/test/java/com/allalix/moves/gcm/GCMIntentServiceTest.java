/*
 * Hands GCMIntentService a registration intent carrying a registration_id and waits until
 * ProfileStore holds that token.
 */
package com.allalix.moves.gcm;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The push token GCM delivers on registration is stored. */
public class GCMIntentServiceTest extends AppTestCase {

	@Test
	public void registrationStoresToken() throws Exception {
		Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setClass(app, GCMIntentService.class).putExtra("registration_id", "token-8812");

		Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);

		// The token is polled for rather than read once right after startCommand.
		waitFor("token", () -> "token-8812".equals(ProfileStore.getInstance(app).getGcmToken()));
		assertEquals("token-8812", ProfileStore.getInstance(app).getGcmToken());
	}
}
