/*
 * Tests ResendVerificationTask for a signed-in account made on another device. A normal run sends
 * one more verification mail and shows no toast. An outdated-client answer signs the account out,
 * keeps the device registration, and shows the general error toast.
 */
package com.allalix.moves.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.allalix.moves.AccountManager;
import com.allalix.moves.R;
import com.allalix.moves.ui.account.AccountTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Resending the verification email, and the answer for an outdated client version. */
public class ResendVerificationTaskTest extends AccountTestCase {

	/** As the alert bar starts it: both toast levels are the app's (positive) message ids. */
	private ResendVerificationTask resendTask() {
		// The first id is the general error message and the second is the message for a missing
		// email.
		return new ResendVerificationTask(app, R.string.m_account_email_verification_resent_error_general,
				R.string.m_account_email_verification_resent_error_no_email);
	}

	@Test
	public void resendsTheVerificationEmail() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		signedIn(email, "secret1");
		// Mails to this address are counted before the task runs, so the check below needs exactly
		// one new "verify" mail, whatever earlier steps sent.
		long mails = backend.getMails().stream().filter(mail -> mail.startsWith(email + " verify ")).count();
		ResendVerificationTask task = resendTask();
		task.execute();
		waitFor("resend", () -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);

		assertEquals(mails + 1, backend.getMails().stream().filter(mail -> mail.startsWith(email + " verify ")).count());
		// Success is silent: no toast at all.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void outdatedVersionForgetsTheAccountButKeepsTheRegistration() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		signedIn(email, "secret1");
		// Only the next call to this endpoint gets a 401 with status "old", the answer for an
		// outdated client.
		backend.refuseNext("POST", "/api/v1/account/email/verification", 401, "{\"status\":\"old\"}");
		ResendVerificationTask task = resendTask();
		task.execute();
		waitFor("resend", () -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);

		// Only the account is dropped; store() still reports the device as registered.
		assertFalse(AccountManager.create(app).isSignedIn());
		assertTrue(store().isRegistered());
		assertEquals(app.getString(R.string.m_account_email_verification_resent_error_general), ShadowToast.getTextOfLatestToast());
	}
}
