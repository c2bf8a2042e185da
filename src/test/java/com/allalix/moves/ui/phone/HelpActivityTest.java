/*
 * Robolectric tests check the help, acknowledgements, terms and generic web-page screens. These
 * tests do not load real pages. Instead they call the web view's WebViewClient callbacks directly
 * through its shadow, then read the last URL or HTML the view was given and the activities started
 * on the application. Several of the checks rely on the app adding a "?v=" query to its own pages.
 */
package com.allalix.moves.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import com.allalix.moves.AppTestCase;
import com.allalix.moves.R;
import com.allalix.moves.util.Intents;

/** Help and support, acknowledgements, and web pages in the app's web view. */
public class HelpActivityTest extends AppTestCase {

	@Test
	public void helpFillsTheSupportFormAndOpensAcknowledgements() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView webView = (WebView)help.findViewById(R.id.m_webview);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// The help page URL is loaded with a "?v=" query parameter appended.
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(app.getString(R.string.m_url_help) + "?v="));

		// a support page gets the device's technical details filled in
		shadowOf(webView).getWebViewClient().onPageFinished(webView, app.getString(R.string.m_url_support) + "/new");
		String fill = shadowOf(webView).getLastLoadedUrl();
		// The page is filled by loading a javascript: URL that calls M.fillTechInfo with the
		// device details. The test looks in it for the device name that Robolectric reports.
		assertTrue(fill, fill.startsWith("javascript:M.fillTechInfo('") && fill.contains("robolectric"));

		shadowOf(help).clickMenuItem(R.id.m_menu_item_acknowledgements);
		// The acknowledgements intent is read from the application shadow's queue of started
		// activities.
		Intent acknowledgements = shadowOf(app).getNextStartedActivity();
		assertEquals(AcknowledgmentsActivity.class.getName(), acknowledgements.getComponent().getClassName());
		AcknowledgmentsActivity page = Robolectric.buildActivity(AcknowledgmentsActivity.class, acknowledgements).setup().get();
		ShadowWebView.LoadDataWithBaseURL html = shadowOf((WebView)page.findViewById(R.id.m_webview)).getLastLoadDataWithBaseURL();
		// The acknowledgements HTML is loaded as data with a base URL. The absence of "%s" shows
		// that every format placeholder in the page was replaced.
		assertTrue(html.data, html.data.contains("<html") && !html.data.contains("%s"));
	}

	@Test
	public void afterRecreationTheSupportFormIsStillFilled() {
		ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
		// recreate() replaces the activity with a new instance and get() returns that new
		// instance, so the checks below run against the web view it set up again.
		controller.recreate();
		WebView webView = (WebView)controller.get().findViewById(R.id.m_webview);

		assertTrue(webView.getSettings().getJavaScriptEnabled());
		shadowOf(webView).getWebViewClient().onPageFinished(webView, app.getString(R.string.m_url_support));
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:M.fillTechInfo('"));
	}

	@Test
	public void helpKeepsTheSiteInsideAndOpensOtherLinksOutside() {
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		WebView webView = (WebView)help.findViewById(R.id.m_webview);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		String sitePage = app.getString(R.string.m_url_movesapp) + "about";
		// shouldOverrideUrlLoading returns true in both cases. A page of the app's own site is
		// loaded in the web view with "?v=" appended, and any other link is passed on as an
		// ACTION_VIEW intent.
		assertTrue(client.shouldOverrideUrlLoading(webView, sitePage));
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(sitePage + "?v="));
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page"));
		Intent outside = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://elsewhere.example/page", outside.getDataString());
	}

	@Test
	public void showsAWebPageWithItsTitleAndRetriesAfterAnError() {
		String url = app.getString(R.string.m_url_faq);
		SimpleWebViewActivity activity = Robolectric.buildActivity(SimpleWebViewActivity.class,
				Intents.viewWebPageIntent(app, url, "FAQ")).setup().get();
		WebView webView = (WebView)activity.findViewById(R.id.m_webview);
		assertEquals("FAQ", activity.getTitle().toString());
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(url + "?v="));

		// a deep link in the page opens its screen
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "moves://terms"));
		Intent terms = shadowOf(app).getNextStartedActivity();
		assertEquals(TermsOfUseActivity.class.getName(), terms.getComponent().getClassName());
		TermsOfUseActivity termsPage = Robolectric.buildActivity(TermsOfUseActivity.class, terms).setup().get();
		assertTrue(shadowOf((WebView)termsPage.findViewById(R.id.m_webview)).getLastLoadedUrl()
				.startsWith(app.getString(R.string.m_url_terms) + "?v="));

		shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
		View error = activity.findViewById(R.id.m_error);
		assertEquals(View.VISIBLE, error.getVisibility());
		// The reload count is taken just before retry, so the check counts only the reload that
		// retry triggers.
		int loads = shadowOf(webView).getReloadInvocations();
		activity.findViewById(R.id.m_retry).performClick();
		// Idling lets the retry's posted work run, which reloads once and hides the error view.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(loads + 1, shadowOf(webView).getReloadInvocations());
		assertFalse(error.getVisibility() == View.VISIBLE);
	}
}
