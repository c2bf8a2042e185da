package com.allalix.moves.ui;

import android.support.v4.app.DialogFragment;

/**
 * A common interface for dialog button handlers
 */
public interface DialogListener {

	/**
	 * Called with the fragment whose dialog was accepted. Dismissal is reported separately through
	 * onDialogDismissed.
	 */
	public void onDialogConfirmed(DialogFragment dialog);
	public void onDialogDismissed(DialogFragment dialog);
	
}
