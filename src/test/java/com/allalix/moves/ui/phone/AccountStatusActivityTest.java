/*
 * Robolectric tests drive the account status screen and the screens it opens, then check which
 * activity was started and what the local store and account state became. Each test sets up the
 * account state first, through the base class's store and account helpers, and then builds the
 * screen. open() builds the status screen. follow() clicks a button and builds the
 * SimpleAccountActivity that the button launched. confirm() presses the positive button of a
 * dialog fragment found by its tag. Work that runs off the main thread is awaited with waitFor,
 * and then assertRestarted() checks the return to StartActivity with no registration and no
 * sign-in.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.format.DateUtils;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allalix.moves.AccountManager;
import com.allalix.moves.R;
import com.allalix.moves.ui.account.AccountTestCase;
import com.allalix.moves.ui.account.DeleteAccountFragment;
import com.allalix.moves.ui.account.DeleteAnonymousAccountFragment;
import com.allalix.moves.ui.account.ExportDataFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Jobs 6 and 7: the account overview signed in and not, sign-out, deleting a signed-in account
 * (password checked first), deleting the data of an anonymous one (typed confirmation), export.
 */
public class AccountStatusActivityTest extends AccountTestCase {

	private AccountStatusActivity open() {
		// setup() takes the activity through create, start and resume, so its views exist and
		// their click listeners are attached before any test clicks them.
		return Robolectric.buildActivity(AccountStatusActivity.class).setup().get();
	}

	/** Clicks the button, opens the screen it starts and returns it. */
	private SimpleAccountActivity follow(FragmentActivity from, int buttonId, Class<?> fragment) {
		// The click is expected to queue an intent that names the fragment class in the
		// "fragmentClass" extra. The same intent is then used to build the SimpleAccountActivity,
		// so the returned screen hosts that fragment.
		from.findViewById(buttonId).performClick();
		// getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
		// only intents started after this one.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(fragment.getName(), next.getStringExtra("fragmentClass"));
		return Robolectric.buildActivity(SimpleAccountActivity.class, next).setup().get();
	}

	private static void confirm(FragmentActivity activity, String tag) {
		// Idling the main looper lets a pending fragment transaction commit. Without it,
		// findFragmentByTag can return null and the cast dialog lookup fails.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private void assertRestarted(FragmentActivity activity) {
		// This must be the first started intent read after the action, because each read removes
		// the oldest queued intent.
		Intent start = shadowOf(activity).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		assertFalse(store().isRegistered());
		assertFalse(AccountManager.create(app).isSignedIn());
	}

	@Test
	public void notSignedInShowsCreateSignInAndDelete() {
		// An install one day old is inside the fifteen-day window, so sign-in starts
		// SignInActivity directly here, unlike the 16-day case below.
		store().setInstallTimestamp(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS).commitChanges();
		AccountStatusActivity activity = open();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.m_button_create).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.m_button_delete).getVisibility());
		activity.findViewById(R.id.m_button_signin).performClick();
		assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.m_button_create).performClick();
		assertEquals(CreateAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signingInAfterFifteenDaysAsksToDiscardTheDataFirst() {
		// Sixteen days is past the fifteen-day mark. The sign-in click therefore shows a dialog,
		// and the assertNull proves that no activity started before the dialog was confirmed.
		store().setInstallTimestamp(System.currentTimeMillis() - 16 * DateUtils.DAY_IN_MILLIS).commitChanges();
		AccountStatusActivity activity = open();
		activity.findViewById(R.id.m_button_signin).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		confirm(activity, "signInFragment");
		// The looper is idled again so that the work started by the positive button runs before
		// the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SignInActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedInShowsTheAccountActions() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		signedIn(email, "secret1");
		AccountStatusActivity activity = open();
		assertEquals(email, ((TextView) activity.findViewById(R.id.m_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.m_button_signout).getVisibility());
		// findViewById returns null here, so the signed-in layout does not contain the create
		// button at all; it is not just hidden.
		assertNull(activity.findViewById(R.id.m_button_create));
	}

	@Test
	public void signOutSignsOutOnTheServerAndRestarts() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		signedIn(email, "secret1");
		AccountStatusActivity activity = open();
		activity.findViewById(R.id.m_button_signout).performClick();
		confirm(activity, "signOutFragment");
		// Sign-out runs in the background, and waitFor polls until the activity finishes before
		// the request and the state are checked.
		waitFor("sign-out", activity::isFinishing);

		assertNotNull(last("POST /account/signout"));
		assertRestarted(activity);
	}

	@Test
	public void deletingASignedInAccountChecksThePasswordFirst() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		signedIn(email, "secret1");
		SimpleAccountActivity delete = follow(open(), R.id.m_button_form_delete_account, DeleteAccountFragment.class);
		EditText password = (EditText) delete.findViewById(R.id.m_delete_confirm_text);
		password.setText("wrong-one");
		delete.findViewById(R.id.m_button_form_delete_account).performClick();
		// A wrong password shows an error on the field, and no delete request is sent; the
		// assertNull on the recorded request checks that.
		waitFor("refusal", () -> password.getError() != null);
		assertEquals(delete.getString(R.string.m_account_delete_error_password), password.getError().toString());
		assertNull(last("POST /account/delete"));

		password.setText("secret1");
		delete.findViewById(R.id.m_button_form_delete_account).performClick();
		// The confirmation dialog appears only after the password check passes, so the test waits
		// for its fragment before pressing confirm.
		waitFor("confirm dialog", () -> delete.getSupportFragmentManager().findFragmentByTag("deleteAccountFragment") != null);
		confirm(delete, "deleteAccountFragment");
		waitFor("deletion", delete::isFinishing);

		// The delete request sent to the backend carries the typed password in its body.
		assertTrue(last("POST /account/delete").body.contains("secret1"));
		assertRestarted(delete);
	}

	@Test
	public void deletingAnonymousDataNeedsTheTypedPhrase() throws Exception {
		AccountStatusActivity status = open();
		SimpleAccountActivity delete = follow(status, R.id.m_button_delete, DeleteAnonymousAccountFragment.class);
		EditText phrase = (EditText) delete.findViewById(R.id.m_delete_confirm_text);
		View button = delete.findViewById(R.id.m_button_form_delete_account);
		// The button stays disabled until the exact phrase is typed. The lower-case first letter
		// fails and the trailing space fails, so the comparison is case-sensitive and the text is
		// not trimmed.
		assertFalse(button.isEnabled());
		phrase.setText("delete my data");
		assertFalse(button.isEnabled());
		phrase.setText("Delete my data ");
		assertFalse(button.isEnabled());
		phrase.setText("Delete my data");
		assertTrue(button.isEnabled());

		// The store is given an install timestamp so that the assertion after deletion shows the
		// deletion removed it.
		store().setInstallTimestampToNow().commitChanges();
		button.performClick();
		confirm(delete, "deleteAccountFragment");
		waitFor("deletion", delete::isFinishing);
		assertFalse(store().hasInstallTimestamp());
		assertRestarted(delete);
	}

	@Test
	public void exportOpensTheExportPage() throws Exception {
		String email = freshEmail();
		otherDeviceAccount(email, "secret1", false);
		signedIn(email, "secret1");
		SimpleAccountActivity export = follow(open(), R.id.m_button_export_data, ExportDataFragment.class);
		// The export page's button opens an ACTION_VIEW intent for a web address instead of
		// showing the page in the app.
		export.findViewById(R.id.m_button_export_data_url).performClick();
		Intent view = shadowOf(export).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://app.example/export", view.getDataString());
	}
}
