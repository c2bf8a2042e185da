/*
 * Common base for dialog fragments, adding nothing to the support DialogFragment.
 */
package com.allalix.moves.ui;

import android.support.v4.app.DialogFragment;

public class BaseDialogFragment extends DialogFragment {
	
}
