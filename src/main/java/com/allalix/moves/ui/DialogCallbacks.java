package com.allalix.moves.ui;

import android.support.v4.app.DialogFragment;

/**
 * Callbacks through which dialog fragments report the action taken.
 */
public interface DialogCallbacks {

	/**
	 * Called with the dialog fragment that reports the action.
	 */
	public void onDialogConfirmed(DialogFragment dialog);
	
	public void onDialogCancelled(DialogFragment dialog);
	
	public void onDialogDismissed(DialogFragment dialog);
	
}
