/*
 * Reports a back press on a message dialog to the host's callbacks as a cancel.
 */
package com.allalix.moves.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {
	final MessageDialogFragment fragment;
	
	BackKeyListener(MessageDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Only the key-up half of the press counts, so one press reports once. Nothing is
			// reported for non-cancellable dialogs or when there are no callbacks.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
					&& fragment.cancellable && fragment.callbacks != null) {
				fragment.callbacks.onDialogCancelled(fragment);
			}
			// Returning false leaves the key to the dialog's default handling.
			return false;
		}
	}
