/*
 * Shows the help web pages with JavaScript on. It removes the layout's progress bar and uses a
 * spinner in the action bar menu instead. On creation it builds an app, device, user and hashed
 * auth-key summary, plus the account email, into javascript: calls handed to HelpWebClient, then
 * loads the help URL unless it is restoring state. Back from a support or search page jumps to the
 * history index stored for that section instead of stepping once. The permanent menu key is
 * disabled while the activity is resumed.
 */
package com.allalix.moves.ui.phone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.DeviceInfo;
import com.allalix.moves.util.ResourceUtils;
import com.allalix.moves.util.StringUtils;

@SuppressLint("SetJavaScriptEnabled")
public class HelpActivity extends SimpleWebViewActivity {
	private static final String TAG = Logger.tagFor(HelpActivity.class);
	/**
	 * Read once, when the class is initialized.
	 */
	private static final boolean DEBUG = DeepLinks.debugMode;

	private ProgressBar progressBar;

	boolean hasPendingSupportReset = false;
	/**
	 * -1 means no index is recorded, and goBackInWebView resets each index to -1 after using it.
	 */
	int supportHistoryIndex = -1;
	int searchHistoryIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressBar = (ProgressBar) findViewById(R.id.m_progress);
		ViewGroup parent = (ViewGroup) progressBar.getParent();
		// Removed from the layout here. onCreateOptionsMenu replaces it with the menu's loading
		// indicator.
		parent.removeView(progressBar);
		progressBar = null;

		setPendingUrls(new String[] {
				getString(R.string.m_url_movesapp)
		});
		String target = ResourceUtils.getMovesUrl(this, R.string.m_url_help);

		// The page load is skipped when recreated from saved state; the web view's script and client
		// are set up again either way.
		{
			if (DEBUG) {
				Logger.logDebug(TAG, "loading url: " + target);
			}
			
			ProfileStore profile = ProfileStore.getInstance(this);
			String appName = getString(R.string.m_app_name) +
					" " + DeviceInfo.getVersionName(this) + " (" + DeviceInfo.getVersionCode(this) + ")";
			String deviceName = DeviceInfo.getDeviceName(this);
			String userId = profile.getUserId();
			// Stays empty if hashing fails, so the tech info is still built, with a blank hash.
			String authKeyHash = "";
			try {
				// Only the SHA-1 hex of the auth key goes into the tech info, never the key
				// itself.
				authKeyHash = StringUtils.sha1Hex(profile.getAuthKey());
			} catch (Exception e) {
				Logger.logError(TAG, "failed to calculate SHA1 over auth key");
			}

			String deviceOsRelease = Build.VERSION.RELEASE;
			int deviceOsLevel = Build.VERSION.SDK_INT;

			String accountEmail = profile.getAccountEmail();

			String techInfo = getString(R.string.m_contact_tech_info_template, appName, deviceName, userId, authKeyHash,
					deviceOsRelease, deviceOsLevel);
			String emailInfoCall = null;
			if (accountEmail != null) {
				// The email is escaped with escapeJson before it goes inside the single-quoted
				// script string. With no email, emailInfoCall stays null.
				emailInfoCall = String.format("javascript:M.fillEmailInfo('%s');", StringUtils.escapeJson(accountEmail));
			}
			String techInfoCall = String.format("javascript:M.fillTechInfo('%s');", StringUtils.escapeJson(techInfo));

			// JavaScript is turned on here, which is why the class suppresses the
			// SetJavaScriptEnabled lint check.
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new HelpWebClient(this, emailInfoCall, techInfoCall));
			if (savedInstanceState == null) {
				loadUrl(target);
			}
		}
	}

	private boolean goBackInWebView() {
		boolean didGoBack = false;
		if (webView.canGoBack()) {
			String url = webView.getUrl();
			if (isSupportUrl(url)) {
				int current = webView.copyBackForwardList().getCurrentIndex();
				// A stored index earlier than the current one gives a negative distance. For
				// example, current 5 and stored 2 gives goBackOrForward(-3).
				int distance = supportHistoryIndex - current;

				webView.goBackOrForward(distance);
				supportHistoryIndex = -1;
				// Leaving the support section also clears the pending support reset flag.
				hasPendingSupportReset = false;
			} else if (isSearchUrl(url)) {
				int current = webView.copyBackForwardList().getCurrentIndex();
				int distance = searchHistoryIndex - current;

				webView.goBackOrForward(distance);
				searchHistoryIndex = -1;
			} else {
				// Any other page steps back by exactly one entry.
				webView.goBack();
			}
			didGoBack = true;
		}
		return didGoBack;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only when the web view actually moved. Otherwise the default handling
		// runs, which can close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && goBackInWebView()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	final boolean isSupportUrl(String url) {
		return url != null && url.startsWith(getString(R.string.m_url_support));
	}

	final boolean isSearchUrl(String url) {
		return url != null && url.startsWith(getString(R.string.m_url_search));
	}
	final boolean isKnowledgebaseUrl(String url) {
		return url != null && url.startsWith(getString(R.string.m_url_knowledgebase));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.m_help_activity, menu);
		String versionName = getString(R.string.m_menu_item_version_title_template, DeviceInfo.getVersionName(this));
		menu.findItem(R.id.m_menu_item_version).setTitle(versionName);
		// Until the menu is created, progressBar is null and showProgress and hideProgress do
		// nothing.
		progressBar = (ProgressBar) MenuItemCompat.getActionView(menu.findItem(R.id.m_menu_item_progress))
				.findViewById(R.id.m_loading_indicator);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Up acts like Back inside the web view. When there is no history, it falls through to
			// super.
			if (goBackInWebView()) {
				return true;
			}
		} else if (id == R.id.m_menu_item_version) {
			// the version item only displays the version
		} else if (id == R.id.m_menu_item_acknowledgements) {
			onAcknowledgmentsClick();
		}
		return super.onOptionsItemSelected(item);
	}

	private void onAcknowledgmentsClick() {
		Intent intent = new Intent(this, AcknowledgmentsActivity.class);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with restorePermanentMenuKey in onPause, which runs before super.onPause.
		getActivityHelper().disablePermanentMenuKey();
	}

	@Override
	public void onPause() {
		getActivityHelper().restorePermanentMenuKey();
		super.onPause();
	}

	@Override
	public void showProgress() {
		// Null until the options menu has been created, so early calls are ignored.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideProgress() {
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
}
