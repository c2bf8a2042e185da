/*
 * Robolectric tests fill in the create-account form and check the done button's enabled state, the
 * error texts on each field and the password-strength text. open() builds the screen from
 * Intents.createAccountIntent and stores it in the activity field, which the field, microcopy and
 * done helpers read, so every test calls open() first. For a successful creation the test waits
 * for the activity to finish, then checks the result code, the device registration, the backend
 * requests, the stored account name and the verification mail.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allalix.moves.AccountManager;
import com.allalix.moves.R;
import com.allalix.moves.ui.account.AccountTestCase;
import com.allalix.moves.util.Intents;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Creating an account, its field checks and the password strength shown while typing. */
public class CreateAccountActivityTest extends AccountTestCase {

	/**
	 * This field is null until open() runs, and each test replaces it with a fresh instance.
	 */
	private CreateAccountActivity activity;

	private void open() {
		activity = Robolectric.buildActivity(CreateAccountActivity.class, Intents.createAccountIntent(app)).setup().get();
	}

	private EditText field(int id) {
		return (EditText) activity.findViewById(id);
	}

	private String microcopy() {
		// The strength text is updated through work posted to the main looper, so the looper is
		// idled before the label is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(R.id.m_microcopy)).getText().toString();
	}

	private View done() {
		return activity.findViewById(R.id.m_action_button_done);
	}

	@Test
	public void registersTheDeviceAndCreatesTheAccount() throws Exception {
		String email = freshEmail();
		open();
		// The device starts unregistered. A successful creation both registers it, which leaves a
		// POST /register request, and creates the account.
		assertFalse(store().isRegistered());
		field(R.id.m_account_uid).setText(email);
		field(R.id.m_account_password).setText("Tr0ub4dor&3x");
		done().performClick();
		waitFor("account created", activity::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(store().isRegistered());
		assertNotNull(last("POST /register"));
		assertTrue(last("POST /account").body.contains(email));
		assertEquals(email, AccountManager.create(app).getAccountName());
		// The backend records the mails it sends; one of them must start with the email address
		// followed by " verify ".
		assertTrue(backend.getMails().stream().anyMatch(mail -> mail.startsWith(email + " verify ")));
	}

	@Test
	public void createIsEnabledOnlyForAValidEmailAndALongPasswordUnlikeTheEmail() {
		open();
		EditText email = field(R.id.m_account_uid);
		EditText password = field(R.id.m_account_password);
		email.setText("someone@example.com");
		// "abc12" has five characters and is refused. A password equal to the email is refused,
		// seven characters are accepted, and an incomplete email then disables the button again.
		password.setText("abc12");
		assertFalse(done().isEnabled());
		password.setText("someone@example.com");
		assertFalse(done().isEnabled());
		password.setText("abc123x");
		assertTrue(done().isEnabled());
		email.setText("someone@");
		assertFalse(done().isEnabled());

		// leaving the email field checks it
		email.requestFocus();
		password.requestFocus();
		assertEquals(activity.getString(R.string.m_account_error_invalid_email), email.getError().toString());
	}

	@Test
	public void passwordStrengthIsShownFromSixCharacters() {
		open();
		EditText password = field(R.id.m_account_password);
		// Below six characters the microcopy shows the empty-password text. "password" rates s0
		// and the mixed twelve-character string rates s4. endsWith is used because the rating
		// comes at the end of a longer text.
		password.setText("abc");
		assertEquals(activity.getString(R.string.m_account_microcopy_account_password_empty), microcopy());
		password.setText("password");
		assertTrue(microcopy(), microcopy().endsWith(activity.getString(R.string.m_account_microcopy_account_password_s0)));
		password.setText("k7#Qz!v9Lw@2");
		assertTrue(microcopy(), microcopy().endsWith(activity.getString(R.string.m_account_microcopy_account_password_s4)));
	}

	@Test
	public void takenEmailIsShownOnTheEmailField() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		open();
		field(R.id.m_account_uid).setText(email);
		field(R.id.m_account_password).setText("another1");
		done().performClick();
		// The backend refuses the already-taken email. The error lands on the email field, the
		// activity stays open and nobody is signed in.
		waitFor("refusal", () -> field(R.id.m_account_uid).getError() != null);

		assertEquals(activity.getString(R.string.m_account_error_email_already_exists),
				field(R.id.m_account_uid).getError().toString());
		assertFalse(activity.isFinishing());
		assertFalse(AccountManager.create(app).isSignedIn());
	}
}
