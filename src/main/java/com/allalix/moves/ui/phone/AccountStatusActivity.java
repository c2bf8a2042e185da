/*
 * Runs the account screen. On every resume it shows the actions fragment or the empty-account
 * fragment, depending on sign-in state. Each account action goes to its own activity or to a
 * confirmation dialog. Confirmations return through onDialogDismissed and are told apart by dialog
 * tag: "signOutFragment" shows a blocking progress dialog and runs SignOutTask on the serial
 * executor, while "signInFragment" opens sign-in. progressDialog, showFadeInAnimation and signOut
 * are package-visible and sit alongside SignOutTask, AccountStatusExitListener and
 * AccountStatusSignOutListener, each of which is given this activity.
 */
package com.allalix.moves.ui.phone;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.MessageDialogFragment;
import com.allalix.moves.ui.account.AccountActionsFragment;
import com.allalix.moves.ui.account.ChangePasswordFragment;
import com.allalix.moves.ui.account.DeleteAccountFragment;
import com.allalix.moves.ui.account.DeleteAnonymousAccountFragment;
import com.allalix.moves.ui.account.EmptyAccountFragment;
import com.allalix.moves.ui.account.ExportDataFragment;
import com.allalix.moves.util.Intents;
import com.allalix.moves.util.ResourceUtils;

public class AccountStatusActivity extends BaseAccountActivity {
	private static final String TAG = Logger.tagFor(AccountStatusActivity.class);

	private FrameLayout contentFrame;
	ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class has already set the single-pane layout. showFadeInAnimation adds its
		// overlay to this frame, so it must not run before onCreate.
		contentFrame = (FrameLayout) findViewById(R.id.content);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on each resume, so returning from the sign-in, sign-out or create screens shows
		// the fragment that matches the current state.
		if (accountManager.isSignedIn()) {
			showFragment(null, AccountActionsFragment.class, false);
		} else {
			showFragment(null, EmptyAccountFragment.class, false);
		}
	}

	@Override
	public void onChangeEmailClick() {
		startActivity(Intents.accountSettingsIntent(this));
	}

	@Override
	public void onChangeEmailCompleted() {
		Toast.makeText(this, R.string.m_account_change_email_completed_msg, Toast.LENGTH_LONG).show();
		// Closes the account screen once the email change is confirmed.
		finish();
	}

	@Override
	public void onChangePasswordClick() {
		startActivity(SimpleAccountActivity.createIntent(this, ChangePasswordFragment.class, Bundle.EMPTY));
	}

	@Override
	public void onSignInClick() {
		// When getDaysSinceStart() reaches getReminderDays(), sign-in first asks to confirm
		// discarding data. onDialogDismissed matches the "signInFragment" tag and then opens
		// SignInActivity.
		ProfileStore profile = ProfileStore.getInstance(this);
		// Weeks are used only to word the discard message. The threshold check below uses days.
		int weeksSinceFirstStart = profile.getWeeksSinceStart();
		if (profile.getDaysSinceStart() >= profile.getReminderDays()) {
			MessageDialogFragment dialog = MessageDialogFragment.newDialog(null, getDiscardDataMessage(weeksSinceFirstStart),
					getString(R.string.m_account_signin_discard_data_positive_button),
					getString(R.string.m_dialog_button_cancel), true, null);
			dialog.show(getSupportFragmentManager(), "signInFragment");
		} else {
			startActivity(new Intent(this, SignInActivity.class));
		}
	}

	@Override
	public void onSignOutClick() {
		MessageDialogFragment dialog = MessageDialogFragment.newDialog(getString(R.string.m_account_signout_dialog_title), null,
				getString(R.string.m_account_signout_dialog_positive_button),
				getString(R.string.m_dialog_button_cancel), true, null);
		dialog.show(getSupportFragmentManager(), "signOutFragment");
	}

	@Override
	public void onExportDataClick() {
		// Does nothing when signed out.
		if (accountManager.isSignedIn()) {
			startActivity(SimpleAccountActivity.createIntent(this, ExportDataFragment.class, Bundle.EMPTY));
		}
	}
	
	@Override
	public void onDeleteAccountClick() {
		if (accountManager.isSignedIn()) {
			// Signed-in users get DeleteAccountFragment, and everyone else gets the anonymous
			// variant.
			startActivity(SimpleAccountActivity.createIntent(this, DeleteAccountFragment.class, Bundle.EMPTY));
		} else {
			startActivity(SimpleAccountActivity.createIntent(this, DeleteAnonymousAccountFragment.class, Bundle.EMPTY));
		}
	}

	@Override
	public void onCreateClick() {
		startActivity(new Intent(this, CreateAccountActivity.class));
	}

	/**
	 * Inserts the history length, formatted from the week count, into the discard warning string.
	 */
	private String getDiscardDataMessage(int weeksSinceFirstStart) {
		return getString(R.string.m_account_signin_discard_data_msg,
				ResourceUtils.formatHistoryLength(getResources(), weeksSinceFirstStart));
	}

	/**
	 * Fades a full-screen black view and the action bar background from transparent to opaque
	 * together over 250 ms. The view's alpha runs as a float from 0 to 1, and the drawable's alpha
	 * runs as an int from 0 to 255, so both reach full opacity at the same time.
	 * AccountStatusExitListener, given this activity and the bar, is attached to the set.
	 */
	final void showFadeInAnimation() {
		View view = new View(this);
		view.setBackgroundColor(Color.BLACK);
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		view.setAlpha(0f);
		contentFrame.addView(view);

		ColorDrawable cd = new ColorDrawable(Color.BLACK);
		// Starting at alpha 0 keeps the bar from turning black before the animation begins.
		cd.setAlpha(0);

		ActionBar bar = getSupportActionBar();
		bar.setBackgroundDrawable(cd);

		ObjectAnimator viewAnimator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1.0f);
		ObjectAnimator cdAnimator = ObjectAnimator.ofInt(cd, "alpha", 0, 255);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(viewAnimator, cdAnimator);
		set.setDuration(250L);
		set.addListener(new AccountStatusExitListener(this, bar));
		set.start();
	}

	final void signOut() {
		// Only registers a callback that receives this activity. It does not sign out by itself.
		accountManager.registerCallback(new AccountStatusSignOutListener(this));
	}

	@Override
	public void onDialogDismissed(DialogFragment dialog) {
		String tag = dialog.getTag();
		if ("signOutFragment".equals(tag)) {
			// Indeterminate (true) and not cancelable (false). The same string is used for both
			// the title and the message.
			progressDialog = ProgressDialog.show(this, getString(R.string.m_account_signout_progress_dialog_title),
					getString(R.string.m_account_signout_progress_dialog_title), true, false);
			// SERIAL_EXECUTOR runs queued tasks one at a time, in submission order.
			new SignOutTask(this, this).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		} else if ("signInFragment".equals(tag)) {
			startActivity(new Intent(this, SignInActivity.class));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.logDebug(TAG, "onOptionsItemSelected: " + item);
		return super.onOptionsItemSelected(item);
	}
}
