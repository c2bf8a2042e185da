/*
 * Alert dialog fragment tagged with a numeric identifier. newInstance packs the identifier, title,
 * message and button labels into the arguments bundle; onCreateDialog rebuilds the dialog from
 * that bundle; button clicks go to the host activity as DialogListener. Because everything lives
 * in the arguments, the same dialog can be rebuilt after the fragment is recreated, and
 * getIdentifier tells the listener which dialog fired.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

public class IdentifiedDialogFragment extends DialogFragment {
	
	public static IdentifiedDialogFragment newInstance(long identifier, String title, String message, String positiveButton, String negativeButton) {
		Bundle arguments = new Bundle();
		arguments.putLong("identifier", identifier);
		arguments.putString("title", title);
		arguments.putString("message", message);
		arguments.putString("positiveButton", positiveButton);
		arguments.putString("negativeButton", negativeButton);
		arguments.putString("message", message);
		IdentifiedDialogFragment fragment = new IdentifiedDialogFragment();
		fragment.setArguments(arguments);
		return fragment;
	}
	
	DialogListener listener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement DialogListener. Any other activity fails at attach time
		// with IllegalStateException, so listener is set once attach succeeds.
		if (activity instanceof DialogListener) {
			listener = (DialogListener) activity;
		} else {
			throw new IllegalStateException("Activity must implement " + DialogListener.class.getSimpleName());
		}
	}
	
	public long getIdentifier() {
		return getArguments().getLong("identifier");
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle arguments = getArguments();
		FragmentActivity activity = getActivity();
		String title = arguments.getString("title");
		String message = arguments.getString("message");
		String negativeButton = arguments.getString("negativeButton");
		String positiveButton = arguments.getString("positiveButton");
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setTitle(title);
		// A null label leaves that button out; with both labels null the dialog has no buttons.
		if (negativeButton != null) {
			builder.setNegativeButton(negativeButton, new CallbackNegativeListener(this));
		}
		if (positiveButton != null) {
			builder.setPositiveButton(positiveButton, new DialogButtonListener(this));
		}
		return builder.create();
	}
	
	
}
