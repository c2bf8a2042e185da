/*
 * Drives SignInActivity through its real form and checks what each server answer leads to: a plain
 * sign-in, a sign-in conflict that is confirmed and retried, a wrong password and a server outage.
 * Each test builds the activity with open, fills and submits the form with submit, then polls with
 * waitFor until the outcome shows (finishing, a dialog fragment, a field error or a toast). It
 * then checks the result code, the stored account, the requests recorded as last and the services
 * started.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.allalix.moves.AccountManager;
import com.allalix.moves.R;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.ui.account.AccountTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Signing in with email and password, the conflict answer and its retry, and refusals. */
public class SignInActivityTest extends AccountTestCase {

	/**
	 * setup() runs the activity through creation and resume, so its views exist and take clicks
	 * before a test touches them.
	 */
	private SignInActivity open() {
		return Robolectric.buildActivity(SignInActivity.class).setup().get();
	}

	private void submit(SignInActivity activity, String email, String password) {
		((EditText) activity.findViewById(R.id.m_account_uid)).setText(email);
		((EditText) activity.findViewById(R.id.m_account_password)).setText(password);
		// Asserted before the click, so a form the activity still holds disabled fails here and
		// not as a wait that never ends.
		assertTrue(activity.findViewById(R.id.m_action_button_done).isEnabled());
		activity.findViewById(R.id.m_action_button_done).performClick();
	}

	@Test
	public void signsInReturnsOkAndStartsTheHistorySync() throws Exception {
		String email = freshEmail();
		// The returned id is the account's user id, compared below with what the store keeps after
		// sign-in.
		String userId = otherDeviceAccount(email, "secret1", false);
		SignInActivity activity = open();
		submit(activity, email, "secret1");
		waitFor("sign-in", activity::isFinishing);

		// The activity finishes with RESULT_OK only on success; callers read this code.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		AccountManager account = AccountManager.create(app);
		assertTrue(account.isSignedIn());
		assertEquals(email, account.getAccountName());
		assertEquals(userId, store().getUserId());
		// Signing in also fetched the user profile from the server.
		assertNotNull(last("GET /user/profile"));
		// getNextStartedService gives the earliest started service still queued, so the history
		// sync must be the first service started.
		Intent sync = shadowOf(app).getNextStartedService();
		assertEquals(AccountSyncService.actionSyncHistory, sync.getAction());
	}

	@Test
	public void conflictIsAskedAndAcceptingRetriesWithTheConflictAccepted() throws Exception {
		String email = freshEmail();
		// True here, unlike the other tests, and this is the one test where the sign-in stops at
		// the conflict dialog.
		otherDeviceAccount(email, "secret1", true);
		SignInActivity activity = open();
		submit(activity, email, "secret1");
		waitFor("conflict dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("signInConflict") != null);
		// The first attempt went out with the conflict not accepted, and nothing was stored as the
		// account yet.
		assertTrue(last("POST /signin").body.contains("\"acceptConflict\":false"));
		assertNull(AccountManager.create(app).getAccountName());

		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("signInConflict");
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("retried sign-in", activity::isFinishing);

		// The latest sign-in request is the retry sent after the positive button, now with the
		// conflict accepted.
		assertTrue(last("POST /signin").body.contains("\"acceptConflict\":true"));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(email, AccountManager.create(app).getAccountName());
	}

	@Test
	public void wrongPasswordIsShownOnThePasswordField() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		SignInActivity activity = open();
		EditText password = (EditText) activity.findViewById(R.id.m_account_password);
		submit(activity, email, "wrong-one");
		// A refused password is shown as an error on the password field, not as a toast.
		waitFor("refusal", () -> password.getError() != null);

		assertEquals(activity.getString(R.string.m_account_error_invalid_password), password.getError().toString());
		assertTrue(!activity.isFinishing() && !AccountManager.create(app).isSignedIn());
		// A refused sign-in leaves the device unregistered as well as signed out.
		assertTrue(!store().isRegistered());
	}

	@Test
	public void serverOutageShowsTheNetworkError() throws Exception {
		// Only the next sign-in request is answered with 503.
		backend.refuseNext("POST", "/api/v1/signin", 503, "{}");
		SignInActivity activity = open();
		submit(activity, freshEmail(), "secret1");
		waitFor("network error", () -> ShadowToast.getLatestToast() != null);

		assertEquals(activity.getString(R.string.m_account_error_network), ShadowToast.getTextOfLatestToast());
		// The done button is enabled again after the failure, so the user can retry.
		assertTrue(activity.findViewById(R.id.m_action_button_done).isEnabled());
	}
}
