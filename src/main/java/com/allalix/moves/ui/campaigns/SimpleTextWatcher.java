package com.allalix.moves.ui.campaigns;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher adapter: every callback does nothing, so subclasses override only the callbacks
 * they need (usually onTextChanged).
 */
public abstract class SimpleTextWatcher implements TextWatcher {

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing to do by default
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// nothing to do by default
	}

	@Override
	public void afterTextChanged(Editable s) {
		// nothing to do by default
	}

}
