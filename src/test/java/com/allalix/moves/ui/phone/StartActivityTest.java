/*
 * StartActivity, the launcher entry, decides by stored state what comes first. With nothing stored
 * it stays open and shows the sign-in and start-from-scratch buttons, and sign-in leads to
 * SignInActivity. Once an install timestamp is stored, it starts SummaryActivity and finishes
 * itself.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.allalix.moves.R;
import com.allalix.moves.ui.account.AccountTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartActivityTest extends AccountTestCase {

	@Test
	public void firstStartShowsSignInAndTutorialButtons() {
		// The app's launcher intent resolves to StartActivity, so these tests open what a user's
		// launch opens.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(StartActivity.class.getName(), launch.getComponent().getClassName());
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class, launch).setup();
		StartActivity activity = controller.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.m_button_signin).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.m_button_scratch).getVisibility());
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.m_button_signin).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void returningUserGoesStraightToTheSummary() {
		// Stored and committed before the activity is built, so the choice made during setup sees
		// it.
		store().setInstallTimestampToNow().commitChanges();
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(SummaryActivity.class.getName(), next.getComponent().getClassName());
		// The activity finishes after forwarding, so back does not return to it.
		assertTrue(activity.isFinishing());
	}
}
