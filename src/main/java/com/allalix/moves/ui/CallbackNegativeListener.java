/*
 * Negative-button handler for IdentifiedDialogFragment. It forwards the click to the dialog's
 * listener through onDialogConfirmed and does nothing when no listener is set.
 */
package com.allalix.moves.ui;

import android.content.DialogInterface;

class CallbackNegativeListener implements DialogInterface.OnClickListener {
	final IdentifiedDialogFragment dialog;
	
	CallbackNegativeListener(IdentifiedDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (this.dialog.listener != null) 
			this.dialog.listener.onDialogConfirmed(this.dialog);
	}
}
