/*
 * Checks SimpleAccountActivity hosting the forgot-password, change-email and change-password
 * forms, each chosen by the intent it is opened with. The intents come from three places: the one
 * SignInActivity starts from its forgot-password link (naming the fragment in the "fragmentClass"
 * extra), SimpleAccountActivity.createIntent with a fragment class, and
 * Intents.accountSettingsIntent. open stores the built activity in the shared field that field and
 * done read, so each test calls open before using them. Results are read from field errors,
 * toasts, isFinishing, the stored account name and the requests recorded by the server.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.allalix.moves.AccountManager;
import com.allalix.moves.R;
import com.allalix.moves.ui.account.AccountTestCase;
import com.allalix.moves.ui.account.ChangePasswordFragment;
import com.allalix.moves.ui.account.ForgotPasswordFragment;
import com.allalix.moves.util.Intents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Forgot password, change email and change password, each in SimpleAccountActivity. */
public class SimpleAccountActivityTest extends AccountTestCase {

	/**
	 * Set by open; field and done read it, so they work only after open.
	 */
	private SimpleAccountActivity activity;

	private void open(Intent intent) {
		activity = Robolectric.buildActivity(SimpleAccountActivity.class, intent).setup().get();
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	/**
	 * Clicks done only after asserting it is enabled, so a form that still refuses input fails at
	 * once.
	 */
	private void done() {
		View done = activity.findViewById(R.id.m_action_button_done);
		assertTrue(done.isEnabled());
		done.performClick();
	}

	@Test
	public void forgotPasswordFromSignInSendsTheResetEmailAndCloses() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) signIn.findViewById(R.id.m_account_uid)).setText(email);
		// Forgot-password is reached from the sign-in screen with the typed email already in its
		// field.
		signIn.findViewById(R.id.m_forgot_password).performClick();
		// The started intent names ForgotPasswordFragment in its "fragmentClass" extra, which is
		// how SimpleAccountActivity learns which form to show.
		Intent forgot = shadowOf(signIn).getNextStartedActivity();
		assertEquals(ForgotPasswordFragment.class.getName(), forgot.getStringExtra("fragmentClass"));

		// Opening that same intent shows the email carried over from the sign-in field.
		open(forgot);
		assertEquals(email, field(R.id.m_account_uid).getText().toString());
		done();
		waitFor("email sent dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("forgotPassword") != null);
		// The server recorded a reset mail, its text starting with the address followed by " reset
		// ".
		assertTrue(backend.getMails().stream().anyMatch(mail -> mail.startsWith(email + " reset ")));

		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("forgotPassword");
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's button click leads to work on the main looper, which runs here before
		// isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void forgotPasswordForAnUnknownEmailShowsItOnTheField() throws Exception {
		// Opened with empty arguments, so nothing is prefilled and the email is typed below.
		open(SimpleAccountActivity.createIntent(app, ForgotPasswordFragment.class, Bundle.EMPTY));
		// A fresh email was never given an account, so the server refuses it as unknown.
		field(R.id.m_account_uid).setText(freshEmail());
		done();
		waitFor("refusal", () -> field(R.id.m_account_uid).getError() != null);
		assertEquals(activity.getString(R.string.m_account_error_invalid_email), field(R.id.m_account_uid).getError().toString());
	}

	@Test
	public void changesTheEmailOfAnUnverifiedAccountWithoutPassword() throws Exception {
		String email = freshEmail();
		String newEmail = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		signedIn(email, "secret1");
		open(Intents.accountSettingsIntent(app));
		// For an account that is not verified, the form hides the password field and the change
		// goes through without one.
		assertEquals(View.GONE, field(R.id.m_account_password).getVisibility());
		field(R.id.m_account_uid).setText(newEmail);
		done();
		waitFor("change", activity::isFinishing);

		assertEquals(activity.getString(R.string.m_account_change_email_completed_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(newEmail, AccountManager.create(app).getAccountName());
		// The new address went to the server in the PUT body, not only into the local account.
		assertTrue(last("PUT /account/email").body.contains(newEmail));
	}

	@Test
	public void changingTheEmailOfAVerifiedAccountNeedsTheRightPassword() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		// Once verified, the same form shows the password field and the server checks it.
		verify(email);
		signedIn(email, "secret1");
		open(Intents.accountSettingsIntent(app));
		assertEquals(View.VISIBLE, field(R.id.m_account_password).getVisibility());
		field(R.id.m_account_uid).setText(freshEmail());
		field(R.id.m_account_password).setText("wrong-one");
		done();
		waitFor("refusal", () -> field(R.id.m_account_password).getError() != null);

		assertEquals(activity.getString(R.string.m_account_error_invalid_password), field(R.id.m_account_password).getError().toString());
		// After the refusal the stored account keeps its old address.
		assertEquals(email, AccountManager.create(app).getAccountName());
	}

	@Test
	public void changesThePassword() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		signedIn(email, "secret1");
		open(SimpleAccountActivity.createIntent(app, ChangePasswordFragment.class, Bundle.EMPTY));
		// no e-mail field, and no title of it
		assertEquals(View.GONE, activity.findViewById(R.id.m_email_title).getVisibility());
		field(R.id.m_account_password).setText("secret1");
		field(R.id.m_account_password_new).setText("newsecret2");
		field(R.id.m_account_password_new_again).setText("newsecret2");
		done();
		waitFor("change", activity::isFinishing);

		assertEquals(activity.getString(R.string.m_account_change_password_completed_msg), ShadowToast.getTextOfLatestToast());
		assertTrue(last("PUT /account/password").body.contains("newsecret2"));
	}

	@Test
	public void changingThePasswordChecksTheRepeatAndTheCurrentPassword() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		signedIn(email, "secret1");
		open(SimpleAccountActivity.createIntent(app, ChangePasswordFragment.class, Bundle.EMPTY));
		// The request count is taken before the first submit, so the check below shows the
		// mismatch never reached the server.
		long changes = count("PUT /account/password");
		field(R.id.m_account_password).setText("secret1");
		field(R.id.m_account_password_new).setText("newsecret2");
		field(R.id.m_account_password_new_again).setText("newsecret3");
		done();
		// The mismatch is caught in the form before any request, so the error is set at once and
		// no wait is needed.
		assertEquals(activity.getString(R.string.m_account_error_passwords_dont_match),
				field(R.id.m_account_password_new_again).getError().toString());
		assertEquals(changes, count("PUT /account/password"));

		// Second round: the repeat now matches, so the request is sent and the server refuses the
		// wrong current password.
		field(R.id.m_account_password).setText("wrong-one");
		field(R.id.m_account_password_new_again).setText("newsecret2");
		done();
		waitFor("refusal", () -> field(R.id.m_account_password).getError() != null);
		assertEquals(activity.getString(R.string.m_account_error_invalid_password), field(R.id.m_account_password).getError().toString());
		assertFalse(activity.isFinishing());
	}
}
