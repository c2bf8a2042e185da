package com.allalix.moves.ui;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
	final MessageDialogFragment fragment;
	
	PositiveClickListener(MessageDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (fragment.callbacks != null) {
			fragment.callbacks.onDialogDismissed(fragment);
		}
		// The callback runs before the intent is sent. A null intent is skipped.
		fragment.sendIntent(fragment.positiveIntent);
	}
}
