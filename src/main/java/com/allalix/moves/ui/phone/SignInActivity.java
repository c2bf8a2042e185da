package com.allalix.moves.ui.phone;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.allalix.moves.R;
import com.allalix.moves.api.AuthResult;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.MessageDialogFragment;
import com.allalix.moves.ui.account.SignInFragment;

import org.json.JSONObject;

/**
 * Hosts SignInFragment. Returns RESULT_OK once signed in; a sign-in conflict is put to the user,
 * and accepting it retries the sign-in through the fragment's receiver.
 */
public class SignInActivity extends BaseAccountActivity {
	private static final String TAG = Logger.tagFor(SignInActivity.class);

	private ResultReceiver conflictReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(SignInFragment.class.getSimpleName(), SignInFragment.class, false);
	}

	@Override
	public void onSignInCompleted() {
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onSignInConflict(JSONObject data, ResultReceiver result) {
		Logger.logWarning(TAG, "sign-in conflict: " + data);
		conflictReceiver = result;
		MessageDialogFragment dialog = MessageDialogFragment.newDialog(
				getString(R.string.m_account_signin_conflict_title),
				getString(R.string.m_account_signin_conflict_message),
				getString(R.string.m_account_signin_conflict_positive_button),
				getString(R.string.m_dialog_button_cancel), true, null);
		dialog.show(getSupportFragmentManager(), "signInConflict");
	}

	/**
	 * A refused password or email is shown on its field; any other refusal as a message.
	 */
	@Override
	public void onSignInError(JSONObject errors) {
		final String errorId = errors.optString("error", errors.optString("status"));
		if ("incorrect_password".equals(errorId) || "invalid_password".equals(errorId)) {
			showFieldError(R.id.m_account_password, R.string.m_account_error_invalid_password);
		} else if ("invalid_email".equals(errorId)) {
			showFieldError(R.id.m_account_uid, R.string.m_account_error_invalid_email);
		} else {
			onAccountError(AuthResult.failure(errorId, errors.optString("message", null)));
		}
	}

	private void showFieldError(int fieldId, int errorResId) {
		EditText field = (EditText) findViewById(fieldId);
		field.setError(getString(errorResId));
		field.requestFocus();
	}

	/**
	 * The positive button of the conflict dialog accepts the conflict.
	 */
	@Override
	public void onDialogDismissed(DialogFragment dialog) {
		if ("signInConflict".equals(dialog.getTag())) {
			if (conflictReceiver != null) {
				conflictReceiver.send(Activity.RESULT_OK, null);
			}
		} else {
			super.onDialogDismissed(dialog);
		}
	}
}
