/*
 * Checks the terms-of-use dialog that SummaryActivity shows under the tag "dialogTermsLearnMore".
 * Before each test the device is registered and a profile is stored that announces terms version
 * 3, first notified two days ago with a one-day period, so the period has passed when the summary
 * opens. Accepting stores version 3, starts the profile sync and keeps the dialog from coming back
 * on resume. Cancelling finishes the summary and leaves the accepted version at -1.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.service.AccountSyncService;
import com.allalix.moves.util.DateHelper;

import java.util.Date;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The terms-of-use gate on the summary: accept stores the version, cancel after the period leaves. */
public class TermsGateTest extends AppTestCase {

	/**
	 * The notify period is in seconds (86400, one day), and the notify date lies two days back, so
	 * the period is over by one day.
	 */
	@Before
	public void userWithNewTermsPastTheirPeriod() throws Exception {
		SummaryTestSupport.register(app);
		// what the profile sync stores when the backend announces terms version 3, notified two days ago for a day
		JSONObject features = new JSONObject().put("termsVersion", 3).put("termsNotifyPeriod", 86400)
				.put("termsNotifyDate", DateHelper.formatDate(new Date(System.currentTimeMillis() - 2 * 86400000L)));
		// Committed before any test opens the summary, which reads these features when it starts.
		ProfileStore.getInstance(app).storeProfile(new JSONObject().put("preferences",
				new JSONObject().put("features", features))).commitChanges();
	}

	@Test
	public void acceptingStoresTheVersionAndSyncsTheProfile() throws Exception {
		ActivityController<SummaryActivity> controller = SummaryTestSupport.open(app, null);
		// the services the screen starts on opening are not looked at here
		SummaryTestSupport.startedService(app, Object.class);
		AlertDialog dialog = termsDialog(controller.get());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SummaryActivityTest.idle();

		assertEquals(3, ProfileStore.getInstance(app).getTermsAcceptedVersion());
		assertTrue(ProfileStore.getInstance(app).hasAcceptedLatestTerms());
		// With the queue emptied above, the first AccountSyncService started now comes from the
		// accept.
		Intent sync = SummaryTestSupport.startedService(app, AccountSyncService.class);
		assertEquals(AccountSyncService.actionSyncProfile, sync.getAction());
		// not asked again
		controller.pause().resume();
		assertFalse(termsShown(controller.get()));
	}

	@Test
	public void cancellingAfterThePeriodClosesTheSummary() throws Exception {
		ActivityController<SummaryActivity> controller = SummaryTestSupport.open(app, null);
		// A cancel, as by back or a tap outside, not the negative button.
		termsDialog(controller.get()).cancel();
		SummaryActivityTest.idle();
		assertTrue(controller.get().isFinishing());
		// -1 is the accepted version while no terms were ever accepted.
		assertEquals(-1, ProfileStore.getInstance(app).getTermsAcceptedVersion());
	}

	private static AlertDialog termsDialog(SummaryActivity activity) {
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogTermsLearnMore");
		assertNotNull(fragment);
		return (AlertDialog) fragment.getDialog();
	}

	private static boolean termsShown(SummaryActivity activity) {
		return activity.getSupportFragmentManager().findFragmentByTag("dialogTermsLearnMore") != null;
	}
}
