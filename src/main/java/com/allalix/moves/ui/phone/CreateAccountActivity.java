/*
 * Shows the create-account form and closes with RESULT_OK when the form reports a completed
 * account.
 */
package com.allalix.moves.ui.phone;

import android.app.Activity;
import android.os.Bundle;

import com.allalix.moves.ui.account.CreateAccountFragment;

/**
 * Hosts the create-account form; returns RESULT_OK once the account exists.
 */
public class CreateAccountActivity extends BaseAccountActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showFragment(CreateAccountFragment.class.getSimpleName(), CreateAccountFragment.class, false);
	}

	@Override
	public void onCreateAccountCompleted() {
		// The result is set before finish so the launching activity receives RESULT_OK.
		setResult(Activity.RESULT_OK);
		finish();
	}
}
