package com.allalix.moves.ui.phone.apps;

import static com.allalix.moves.ui.phone.apps.AppsTestSupport.clickButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.util.Intents;

/**
 * Connecting an app with a PIN, and authorizing an outside app that opens the authorize
 * link; the answers and errors these rest on.
 */
public class ConnectAppTest extends AppTestCase {

	/**
	 * Registered as the client's redirect URI; links naming it are honoured, while a different one
	 * is refused (aRedirectTheServerRefusesIsAnInvalidRequest).
	 */
	private static final String BACK = "https://example.org/back";

	private AccountApi api;
	/**
	 * Fresh per test so sessions and PINs never carry over between tests.
	 */
	private String clientId;

	@Before
	public void registerDeviceAndClient() throws Exception {
		api = ApiClientProvider.getAccountApi(app);
		ProfileStore.getInstance(app).setRegistration(api.login("1.0", "robolectric"));
		clientId = "client-" + UUID.randomUUID();
		backend.registerClient(clientId, "Trail Log", "Hike Corp", BACK);
	}

	// ---- PIN

	@Test
	public void connectsAnAppWithItsPin() throws Exception {
		// Two space-separated scopes are requested in one PIN.
		AppsActivity activity = openAndEnterPin(backend.requestPin(clientId, "activity location"));
		waitForDialog(activity, "tagApproveDialog");
		clickButton(activity, "tagApproveDialog", AlertDialog.BUTTON_POSITIVE);

		// The session's client name is the one given at registration.
		waitFor("the session", () -> api.getSessions().length() == 1);
		assertEquals("Trail Log", api.getSessions().getJSONObject(0).getJSONObject("client").getString("name"));
		// After approval the activity starts itself again with FLAG_ACTIVITY_CLEAR_TOP, so the
		// list is rebuilt on top of the existing one.
		Intent refresh = waitForStartedActivity();
		assertEquals(AppsActivity.class.getName(), refresh.getComponent().getClassName());
		assertTrue((refresh.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void aWrongPinIsToldAndAskedAgain() throws Exception {
		// A PIN the backend never issued shows the invalid-PIN dialog, and confirming that dialog
		// brings the PIN dialog back.
		AppsActivity activity = openAndEnterPin("000000x");
		waitForDialog(activity, "tagInvalidPinDialog");
		clickButton(activity, "tagInvalidPinDialog", AlertDialog.BUTTON_POSITIVE);

		assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tagPinDialog") != null);
	}

	@Test
	public void aPinUsedUpBeforeApprovalShowsTheErrorDialog() throws Exception {
		String pin = backend.requestPin(clientId, "activity");
		AppsActivity activity = openAndEnterPin(pin);
		waitForDialog(activity, "tagApproveDialog");
		// The PIN is used up while the approve dialog is open, so approving it fails at the
		// backend and the error dialog follows.
		api.removeToken(pin);
		clickButton(activity, "tagApproveDialog", AlertDialog.BUTTON_POSITIVE);

		waitForDialog(activity, "tagAuthErrorDialog");
	}

	// ---- the authorize link

	@Test
	public void authorizesAnOutsideAppThroughTheLinkAndReturnsToIt() throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, authorizeLink(clientId, BACK, "activity"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving through the package manager checks that the manifest routes a browsable VIEW
		// of this link to AppsActivity; the intent is then made explicit with the resolved class.
		ResolveInfo target = app.getPackageManager().resolveActivity(link, 0);
		assertEquals(AppsActivity.class.getName(), target.activityInfo.name);
		link.setClassName(app, target.activityInfo.name);
		AppsActivity activity = Robolectric.buildActivity(AppsActivity.class, link).setup().get();
		waitForDialog(activity, "tagApproveDialog");
		clickButton(activity, "tagApproveDialog", AlertDialog.BUTTON_POSITIVE);

		Intent redirect = waitForStartedActivity();
		assertEquals(Intent.ACTION_VIEW, redirect.getAction());
		Uri back = redirect.getData();
		// The redirect carries the code and returns the link's state "s1" unchanged.
		assertTrue(back.toString(), back.toString().startsWith(BACK + "?code="));
		assertEquals("s1", back.getQueryParameter("state"));
		assertTrue(activity.isFinishing());
		// The granted session keeps the scope the link asked for.
		assertEquals("activity", api.getSessions().getJSONObject(0).getString("scope"));
	}

	@Test
	public void denyingReturnsAccessDenied() throws Exception {
		AppsActivity activity = authorize(authorizeLink(clientId, BACK, "location"));
		waitForDialog(activity, "tagApproveDialog");
		clickButton(activity, "tagApproveDialog", AlertDialog.BUTTON_NEGATIVE);

		// Denying sends access_denied to the redirect URI and creates no session.
		assertEquals(BACK + "?error=access_denied", waitForStartedActivity().getDataString());
		assertEquals(0, api.getSessions().length());
	}

	@Test
	public void backOnTheDialogReturnsAccessDenied() throws Exception {
		AppsActivity activity = authorize(authorizeLink(clientId, BACK, "location"));
		DialogFragment dialog = waitForDialog(activity, "tagApproveDialog");
		// Cancelling the dialog is what the back key does; idling lets the cancel handling run
		// before the intent is checked.
		dialog.getDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(BACK + "?error=access_denied", waitForStartedActivity().getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anUnknownClientIsAnInvalidRequest() throws Exception {
		// An unknown client gets no approve dialog: the error is sent back as soon as the activity
		// is set up.
		authorize(authorizeLink("no-such-client", BACK, "activity"));

		assertEquals(BACK + "?error=invalid_request", waitForStartedActivity().getDataString());
	}

	@Test
	public void aRedirectTheServerRefusesIsAnInvalidRequest() throws Exception {
		String elsewhere = "https://elsewhere.example/cb";
		// The error goes to the redirect URI named in the link, even though the server does not
		// accept it for this client, and no session is made.
		AppsActivity activity = authorize(authorizeLink(clientId, elsewhere, "activity"));
		waitForDialog(activity, "tagApproveDialog");
		clickButton(activity, "tagApproveDialog", AlertDialog.BUTTON_POSITIVE);

		assertEquals(elsewhere + "?error=invalid_request", waitForStartedActivity().getDataString());
		assertEquals(0, api.getSessions().length());
	}

	@Test
	public void aLinkWithoutRedirectOnlyCloses() throws Exception {
		// Without redirect_uri there is nowhere to report to, so the activity just finishes and
		// starts nothing.
		AppsActivity activity = authorize(Uri.parse("moves://app/authorize?client_id=" + clientId + "&scope=activity"));

		assertTrue(activity.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aCallerAskingForAResultGetsItBack() throws Exception {
		// With a calling activity set, the outcome is returned through setResult instead of an
		// ACTION_VIEW intent: RESULT_OK with the code URI when granted.
		ActivityController<AppsActivity> granted = forResult(authorizeLink(clientId, BACK, "activity"));
		waitForDialog(granted.get(), "tagApproveDialog");
		clickButton(granted.get(), "tagApproveDialog", AlertDialog.BUTTON_POSITIVE);
		waitFor("the grant screen closed", () -> granted.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(granted.get()).getResultCode());
		assertTrue(shadowOf(granted.get()).getResultIntent().getDataString().startsWith(BACK + "?code="));

		// Scope "steps" is refused during setup, with no dialog, as RESULT_CANCELED carrying
		// invalid_request.
		ActivityController<AppsActivity> refused = forResult(authorizeLink(clientId, BACK, "steps"));
		assertTrue(refused.get().isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(refused.get()).getResultCode());
		assertEquals(BACK + "?error=invalid_request", shadowOf(refused.get()).getResultIntent().getDataString());
	}

	private AppsActivity openAndEnterPin(String pin) throws Exception {
		AppsActivity activity = Robolectric.buildActivity(AppsActivity.class, Intents.appsIntent(app)).setup().get();
		shadowOf(activity).clickMenuItem(R.id.m_menu_item_enter_pin);
		DialogFragment dialog = waitForDialog(activity, "tagPinDialog");
		((EditText)dialog.getDialog().findViewById(R.id.m_text)).setText(" " + pin + " ");
		clickButton(activity, "tagPinDialog", AlertDialog.BUTTON_POSITIVE);
		return activity;
	}

	private AppsActivity authorize(Uri link) {
		return Robolectric.buildActivity(AppsActivity.class, new Intent(Intent.ACTION_VIEW, link)
				.setClassName(app, AppsActivity.class.getName())).setup().get();
	}

	private ActivityController<AppsActivity> forResult(Uri link) {
		ActivityController<AppsActivity> controller = Robolectric.buildActivity(AppsActivity.class,
				new Intent(Intent.ACTION_VIEW, link).setClassName(app, AppsActivity.class.getName()));
		// The calling activity is set on the shadow before setup, so it is already present when
		// the activity is created and decides how the answer is delivered.
		shadowOf(controller.get()).setCallingActivity(new ComponentName("org.example.client", "org.example.client.Main"));
		return controller.setup();
	}

	/**
	 * Uri.Builder percent-encodes each value, so redirect_uri appears as
	 * https%3A%2F%2Fexample.org%2Fback; state is always "s1".
	 */
	private static Uri authorizeLink(String clientId, String redirectUri, String scope) {
		return Uri.parse("moves://app/authorize").buildUpon().appendQueryParameter("client_id", clientId)
				.appendQueryParameter("redirect_uri", redirectUri).appendQueryParameter("scope", scope)
				.appendQueryParameter("state", "s1").build();
	}

	/**
	 * Returns the dialog fragment once one with the tag has been added.
	 */
	private static DialogFragment waitForDialog(AppsActivity activity, String tag) throws Exception {
		waitFor(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return (DialogFragment)activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private Intent waitForStartedActivity() throws Exception {
		// The one-element array lets the lambda keep the intent: getNextStartedActivity removes it
		// from the queue, so it must be kept on the same call that checks it.
		Intent[] started = new Intent[1];
		waitFor("a started screen", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}
}
