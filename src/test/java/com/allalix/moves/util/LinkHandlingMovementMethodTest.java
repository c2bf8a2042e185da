package com.allalix.moves.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.ui.phone.AccountStatusActivity;
import com.allalix.moves.ui.phone.PrivacyPolicyActivity;
import com.allalix.moves.ui.phone.TermsOfUseActivity;
import com.allalix.moves.ui.phone.apps.AppsActivity;

/** Links tapped in the app's text (dialogs, the alert bar). */
public class LinkHandlingMovementMethodTest extends AppTestCase {

	@Test
	public void deepLinksOpenTheirScreensAndOtherLinksGoOutside() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MovementMethod links = LinkHandlingMovementMethod.getInstance();

		// Each tap starts one screen; getNextStartedActivity takes it off the queue, so the next
		// assertion sees only the next tap.
		tap(activity, links, "moves://terms");
		assertEquals(TermsOfUseActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tap(activity, links, "moves://privacy");
		assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tap(activity, links, "moves://account");
		assertEquals(AccountStatusActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		tap(activity, links, "https://elsewhere.example/");
		Intent outside = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://elsewhere.example/", outside.getDataString());
	}

	@Test
	public void anAppLinkInAnActivitysTextOpensTheAuthorization() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		// The redirect_uri is already percent-encoded, and the started intent must carry the
		// string exactly as tapped.
		String link = "moves://app/authorize?client_id=c1&redirect_uri=https%3A%2F%2Fexample.org%2Fback&scope=activity";

		tap(activity, LinkHandlingMovementMethod.forActivity(activity), link);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(link, started.getDataString());
		// The intent is not tied to a class here; the package manager's resolution shows where it
		// would go.
		assertEquals(AppsActivity.class.getName(),
				app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
	}

	/** Shows one link as the text of a view and taps it. */
	private static void tap(FragmentActivity activity, MovementMethod method, String url) {
		TextView text = new TextView(activity);
		// The whole text is the link, so a touch near the top-left corner at (5, 5) falls on it.
		text.setText(Html.fromHtml("<a href=\"" + url + "\">Read this link</a>"));
		text.setMovementMethod(method);
		// Setting the view and idling gives it a layout, which the touch needs to find the link's
		// offset.
		activity.setContentView(text);
		shadowOf(Looper.getMainLooper()).idle();
		long now = SystemClock.uptimeMillis();
		// A DOWN then an UP at the same spot 50 ms later is read as a click on the link.
		text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		text.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// Idling runs whatever the click posted before the caller checks the started intent.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
