/*
 * Robolectric tests of AppsActivity against the test backend, each starting from a device logged
 * in through registerDevice with its registration stored in ProfileStore. What the activity shows
 * depends on the backend. With a connected app it shows AppListFragment, whose footer button leads
 * to the web catalogue. With none it goes straight to InAppWebFragment. Tapping an app starts
 * AppInfoActivity, whose page link leads to the revoke dialog. The tests check the result through
 * the shown views, the intents recorded by the shadow application, and the session list read back
 * with api.getSessions().
 */
package com.allalix.moves.ui.phone.apps;

import static com.allalix.moves.ui.phone.apps.AppsTestSupport.clickButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.allalix.moves.AppConfig;
import com.allalix.moves.AppTestCase;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.api.AccountApi;
import com.allalix.moves.api.ApiClientProvider;
import com.allalix.moves.ui.apps.AppListFragment;
import com.allalix.moves.ui.apps.InAppWebFragment;
import com.allalix.moves.util.Intents;

/** Jobs 1 and 2: the connected apps list (or the catalogue), an app's page and revoking the app. */
public class AppsActivityTest extends AppTestCase {

	/**
	 * Account API client made in registerDevice; tests use it both to set up connections and to
	 * read the backend's sessions afterwards.
	 */
	private AccountApi api;

	@Before
	public void registerDevice() throws Exception {
		// The registration returned by login is stored before any activity is built, so every
		// screen in a test runs as this logged-in device.
		api = ApiClientProvider.getAccountApi(app);
		ProfileStore.getInstance(app).setRegistration(api.login("1.0", "robolectric"));
	}

	@Test
	public void listsConnectedAppsFromTheBackend() throws Exception {
		// The app must be connected before the activity is set up: with no session the same intent
		// yields the catalogue instead (see showsTheCatalogueWhenNoAppIsConnected).
		connectApp("Trail Log", "Hike Corp");
		AppsActivity activity = Robolectric.buildActivity(AppsActivity.class, Intents.appsIntent(app)).setup().get();
		AppListFragment list = waitForContent(activity, AppListFragment.class);

		ListView view = list.getListView();
		// getListAdapter counts only data rows, while the ListView's own adapter also counts
		// header views, so the first data row is fetched at index getHeaderViewsCount() (with one
		// header, index 1).
		assertEquals(1, list.getListAdapter().getCount());
		View row = view.getAdapter().getView(view.getHeaderViewsCount(), null, view);
		assertEquals("Trail Log", ((TextView)row.findViewById(R.id.m_name)).getText().toString());
		assertEquals("Hike Corp", ((TextView)row.findViewById(R.id.m_company)).getText().toString());

		// the footer's button browses all apps
		list.getView().findViewById(R.id.m_button).performClick();
		waitForContent(activity, InAppWebFragment.class);
	}

	@Test
	public void showsTheCatalogueWhenNoAppIsConnected() throws Exception {
		AppsActivity activity = Robolectric.buildActivity(AppsActivity.class, Intents.appsIntent(app)).setup().get();
		InAppWebFragment web = waitForContent(activity, InAppWebFragment.class);

		WebView webView = (WebView)web.getView().findViewById(R.id.m_webview);
		// The catalogue page is AppConfig.DEFAULT's web URL, read from the shadow's last loaded
		// URL since nothing is really fetched.
		assertEquals(AppConfig.DEFAULT.getWebUrl(), shadowOf(webView).getLastLoadedUrl());

		// a failed load shows the error alone, though the WebView still reports the page as finished
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", AppConfig.DEFAULT.getWebUrl());
		client.onPageFinished(webView, AppConfig.DEFAULT.getWebUrl());
		assertEquals(View.VISIBLE, web.getView().findViewById(R.id.m_error).getVisibility());
		assertEquals(View.GONE, webView.getVisibility());
	}

	@Test
	public void showsAnAppsPageAndRevokesItFromThere() throws Exception {
		String clientId = connectApp("Cycle Stats", "Spoke Ltd");
		AppsActivity apps = Robolectric.buildActivity(AppsActivity.class, Intents.appsIntent(app)).setup().get();
		ListView list = waitForContent(apps, AppListFragment.class).getListView();
		// Offsetting by the header count makes the click land on the first data row rather than a
		// header; the same value is passed as position and id.
		int position = list.getHeaderViewsCount();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);

		// The click only records the started intent; the detail screen is then built by hand from
		// that very intent, so whatever the list put in it reaches AppInfoActivity.
		Intent details = shadowOf(app).getNextStartedActivity();
		assertEquals(AppInfoActivity.class.getName(), details.getComponent().getClassName());
		AppInfoActivity activity = Robolectric.buildActivity(AppInfoActivity.class, details).setup().get();
		WebView webView = (WebView)activity.findViewById(R.id.m_webview);
		String infoUrl = shadowOf(webView).getLastLoadedUrl();
		// startsWith rather than equals leaves room for a query string after /info.
		assertTrue(infoUrl, infoUrl.startsWith(backend.getUrl() + "/apps/" + clientId + "/info"));

		// the page's disconnect link, as the web view would follow it
		String link = linkIn(infoUrl);
		// A true return means the activity takes the link over instead of loading it; idling the
		// main looper then lets the "deauthorizeDialog" fragment be added before clickButton looks
		// it up.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
		shadowOf(Looper.getMainLooper()).idle();
		clickButton(activity, "deauthorizeDialog", AlertDialog.BUTTON_POSITIVE);

		// Confirming the dialog both closes the detail screen and removes the only session on the
		// backend.
		waitFor("the screen closed", () -> activity.isFinishing());
		assertEquals(0, api.getSessions().length());
	}

	/** An outside app the user connected with a PIN; returns its client id. */
	private String connectApp(String name, String company) throws Exception {
		// A random client id keeps each test's client separate on a shared backend.
		String clientId = "client-" + UUID.randomUUID();
		backend.registerClient(clientId, name, company, "https://example.org/back");
		// The PIN is issued for scope "activity", and handing it to removeToken is what connects
		// the app: afterwards the list shows it.
		api.removeToken(backend.requestPin(clientId, "activity"));
		return clientId;
	}

	/**
	 * Fetches the info page from the backend and returns its first link, as a browser would
	 * resolve the HTML.
	 */
	private static String linkIn(String pageUrl) throws Exception {
		try (InputStream in = new URL(pageUrl).openStream()) {
			// Takes the first double-quoted href in the page; assertTrue fails the test if the
			// page has none.
			Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(href.find());
			// HTML attribute values write & as &amp;, so "x?a=1&amp;b=2" becomes "x?a=1&b=2"
			// before it is handed to the WebViewClient.
			return href.group(1).replace("&amp;", "&");
		}
	}

	/**
	 * Returns the fragment tagged "contentFragment" once it has the wanted type; the check goes
	 * through waitFor first, so type.cast does not fail on a fragment that is still being
	 * replaced.
	 */
	static <T extends Fragment> T waitForContent(AppsActivity activity, Class<T> type) throws Exception {
		waitFor("the " + type.getSimpleName(), () -> type.isInstance(activity.getSupportFragmentManager().findFragmentByTag("contentFragment")));
		return type.cast(activity.getSupportFragmentManager().findFragmentByTag("contentFragment"));
	}
}
