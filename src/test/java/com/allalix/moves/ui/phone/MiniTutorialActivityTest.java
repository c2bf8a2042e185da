/*
 * Drives first use from start to finish. The start screen's scratch button starts the mini
 * tutorial for a result. The test steps through the tutorial's three titled steps, accepts the
 * terms dialog and hands the OK result back to the start screen. It then checks what the start
 * screen does with that result: it stores the accepted terms version, turns tracking on and starts
 * the summary screen. settle() runs the main looper past each step's animations between clicks, so
 * each assertion sees the step that the click led to.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.Button;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The mini tutorial, reached from the start screen, ends first use when its terms are accepted. */
public class MiniTutorialActivityTest extends AppTestCase {

	@Test
	public void acceptingTheTermsFinishesFirstUse() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		start.findViewById(R.id.m_button_scratch).performClick();
		ShadowActivity.IntentForResult started = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(MiniTutorialActivity.class.getName(), started.intent.getComponent().getClassName());
		// The request code is the one the start screen sends. receiveResult below passes the same
		// intent, which Robolectric uses to match the result to this request.
		assertEquals(2, started.requestCode);

		MiniTutorialActivity tutorial = Robolectric.buildActivity(MiniTutorialActivity.class, started.intent).setup().visible().get();
		settle();
		// The title counts steps as "step of total", starting at 1 of 3 before any click.
		assertEquals(app.getString(R.string.m_tutorial_title_step, 1, 3), tutorial.getSupportActionBar().getTitle());

		// intro, the bubbles, the terms: each "next" after the step's animations
		Button next = (Button) tutorial.findViewById(R.id.m_button_next);
		next.performClick();
		settle();
		assertEquals(app.getString(R.string.m_tutorial_title_step, 2, 3), tutorial.getSupportActionBar().getTitle());
		next.performClick();
		settle();
		assertEquals(app.getString(R.string.m_tutorial_title_step, 3, 3), tutorial.getSupportActionBar().getTitle());
		next.performClick();
		settle();

		// The third "next" shows no fourth step; it shows the terms as a dialog fragment under
		// this tag.
		DialogFragment terms = (DialogFragment) tutorial.getSupportFragmentManager().findFragmentByTag("dialogTermsLearnMore");
		assertNotNull("terms not shown", terms);
		Dialog dialog = terms.getDialog();
		button(dialog, DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(tutorial.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());

		// the start screen takes the accepted terms and opens the summary
		shadowOf(start).receiveResult(started.intent, Activity.RESULT_OK, null);
		// The profile store is read only after the start screen has handled the result, because
		// that handling is what writes the version compared here.
		assertEquals(201404, ProfileStore.getInstance(app).getTermsAcceptedVersion());
		Intent summary = shadowOf(start).getNextStartedActivity();
		assertEquals(SummaryActivity.class.getName(), summary.getComponent().getClassName());
		assertTrue(ProfileStore.getInstance(app).isTrackingEnabled());
	}

	/**
	 * The dialog may be a support AlertDialog or a framework one. Both take the same
	 * DialogInterface button constants, so the helper casts to whichever class the dialog is.
	 */
	private static android.view.View button(Dialog dialog, int which) {
		if (dialog instanceof android.support.v7.app.AlertDialog) {
			return ((android.support.v7.app.AlertDialog) dialog).getButton(which);
		}
		return ((android.app.AlertDialog) dialog).getButton(which);
	}

	private static void settle() {
		// Three step delays of virtual time let the step's delayed posts and animations run out,
		// and the final idle runs whatever they posted for now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * MiniTutorialActivity.stepDelay));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
