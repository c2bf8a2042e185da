package com.allalix.moves.ui;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
	final MessageDialogFragment fragment;
	
	NegativeClickListener(MessageDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (fragment.callbacks != null) {
			fragment.callbacks.onDialogConfirmed(fragment);
		}
		// The callback runs before the negative intent is sent, if one was given.
		fragment.sendIntent(fragment.negativeIntent);
	}
}
