package com.allalix.moves.ui;

import android.content.DialogInterface;

/**
 * An OnClickListener that handles clicks on the dialog's buttons and
 * reports them to the fragment's listener as a dismissal.
 */
class DialogButtonListener implements DialogInterface.OnClickListener {
	
	final IdentifiedDialogFragment dialog;
	
	DialogButtonListener(IdentifiedDialogFragment dialog) {
		this.dialog = dialog;
	}

	/**
	 * Every button, whatever `which` is, is reported as a dismissal. Nothing is reported when the
	 * fragment has no listener.
	 */
	public void onClick(DialogInterface dialog, int which) {
		if (this.dialog.listener != null) {
			this.dialog.listener.onDialogDismissed(this.dialog);
		}
	}

}
