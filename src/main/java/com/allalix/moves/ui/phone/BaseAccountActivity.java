/*
 * Base for the account screens. It sets the single-pane layout, creates an AccountManager and
 * configures the action bar, then supplies a default for each AccountCallbacks method. Most
 * callbacks throw UnsupportedOperationException, so a subclass must override every one its
 * fragments can trigger. Back, forgot-password, opening a simple account screen, and network or
 * account errors have working defaults. showFragment swaps the content pane, and the
 * "forgotPassword" dialog finishes the activity whether it is dismissed or cancelled.
 */
package com.allalix.moves.ui.phone;

import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.widget.Toast;

import com.allalix.moves.AccountManager;
import com.allalix.moves.R;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.MessageDialogFragment;
import com.allalix.moves.ui.account.AccountCallbacks;
import com.allalix.moves.ui.account.ForgotPasswordFragment;

import org.json.JSONObject;

public abstract class BaseAccountActivity extends MovesFragmentActivity implements AccountCallbacks {
	private static final String TAG = Logger.tagFor(BaseAccountActivity.class);

	protected AccountManager accountManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Subclasses look up R.id.content right after super.onCreate, so the layout has to be set
		// here first.
		setContentView(R.layout.m_activity_singlepane);

		// Created before subclass code in onCreate runs, so subclasses can use accountManager from
		// then on.
		accountManager = AccountManager.create(this);

		ActionBar action = getSupportActionBar();
		action.setDisplayHomeAsUpEnabled(true);
		action.setIcon(R.drawable.m_ic_actionbar_dark);
		action.setDisplayUseLogoEnabled(false);
	}

	/**
	 * No-op by default. Subclasses may override it.
	 */
	protected void onSignInStatusChanged(int status) {
		
	}

	@Override
	public void onCreateClick() {
		throw new UnsupportedOperationException("onCreateClick not handled");
	}

	@Override
	public void onSignInClick() {
		throw new UnsupportedOperationException("onSignInClick not handled");
	}

	@Override
	public void onSignOutClick() {
		throw new UnsupportedOperationException("onSignOutClick not handled");
	}

	@Override
	public void onBackPressedFromAccount() {
		finish();
	}

	@Override
	public void onChangeEmailCompleted() {
		throw new UnsupportedOperationException("onChangeEmailCompleted not handled");
	}

	@Override
	public void onChangePasswordCompleted() {
		throw new UnsupportedOperationException("onChangePasswordCompleted not handled");
	}

	@Override
	public void onExportDataClick() {
		throw new UnsupportedOperationException("onExportDataClick not handled");
	}

	@Override
	public void onForgotPasswordClick() {
		// OK-only dialog with no negative button. Its "forgotPassword" tag makes both
		// onDialogDismissed and onDialogCancelled finish this activity.
		MessageDialogFragment dialog = MessageDialogFragment.newDialog(
				getString(R.string.m_account_forgot_password_send_dialog_title),
				getString(R.string.m_account_forgot_password_send_dialog_message),
				getString(R.string.m_dialog_button_ok), null, true, null);
		dialog.show(getSupportFragmentManager(), "forgotPassword");
	}

	@Override
	public void onDeleteAccountClick() {
		throw new UnsupportedOperationException("onDeleteAccountClick not handled");
	}
	
	@Override
	public void onPasswordValidatedForDataDeletion(String password) {
		throw new UnsupportedOperationException("onPasswordValidatedForDataDeletion not handled");
	}
	
	@Override
	public void onSignInCompleted() {
		throw new UnsupportedOperationException("onSignInCompleted not handled");
	}

	@Override
	public void onSignInConflict(JSONObject data, ResultReceiver result) {
		throw new UnsupportedOperationException("onSignInConflict not handled");
	}
	
	@Override
	public void onSignInError(JSONObject errors) {
		throw new UnsupportedOperationException("onSignInError not handled");
	}

	@Override
	public void onChangeEmailClick() {
		throw new UnsupportedOperationException("onChangeEmailClick not handled");
	}

	@Override
	public void onChangePasswordClick() {
		throw new UnsupportedOperationException("onChangePasswordClick not handled");
	}

	@Override
	public void openSimpleAccount(Bundle arguments) {
		// Always opens ForgotPasswordFragment, passing the arguments through.
		startActivity(SimpleAccountActivity.createIntent(this, ForgotPasswordFragment.class, arguments));
	}

	@Override
	public void onCreateAccountCompleted() {
		throw new UnsupportedOperationException("onCreateAccountCompleted not handled");
	}

	@Override
	public void onAccountNetworkError() {
		Toast.makeText(this, R.string.m_account_error_network, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onAccountError(AuthResult result) {
		String errorMessage = result.errorMessage;
		// TextUtils.isEmpty covers both null and "", so either one falls back to errorId.
		if (TextUtils.isEmpty(errorMessage)) {
			errorMessage = result.errorId;
		}
		Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * If a fragment with this tag already exists, nothing changes. Otherwise target is created
	 * through its no-argument constructor and replaces the content pane. A class that cannot be
	 * instantiated or is not a Fragment ends in IllegalStateException.
	 */
	protected void showFragment(String tag, Class target, boolean addToBackstack) {
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment == null) {
			try {
				fragment = (Fragment) target.newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("could not create fragment of class: " + target.getName());
			}
			FragmentTransaction ft = fm.beginTransaction();
			ft.replace(R.id.content, fragment, tag);
			if (addToBackstack) {
				// Adding a back-stack entry makes Back return to the previous fragment instead of
				// leaving the activity.
				ft.addToBackStack(null);
			}
			ft.commit();
		}
	}

	@Override
	public void onDialogCancelled(DialogFragment dialog) {
		if ("forgotPassword".equals(dialog.getTag())) {
			finish();
		} else {
			// Other tags fall through to the parent activity's handling.
			super.onDialogCancelled(dialog);
		}
	}
	
	@Override
	public void onDialogDismissed(DialogFragment dialog) {
		if ("forgotPassword".equals(dialog.getTag())) {
			finish();
		} else {
			super.onDialogDismissed(dialog);
		}
	}
}
