package com.allalix.moves.ui.phone.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/** What the apps, settings and web screen tests share. */
public final class AppsTestSupport {

	private AppsTestSupport() {
	}

	/** Clicks a button of the dialog shown under the tag. */
	public static void clickButton(FragmentActivity activity, String tag, int button) {
		DialogFragment dialog = (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog)dialog.getDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
