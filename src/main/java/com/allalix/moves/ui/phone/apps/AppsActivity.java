/*
 * Fills the content container with one fragment tagged "contentFragment": an AppListFragment for
 * approved apps, or an InAppWebFragment for all apps. ApprovedAppsTask loads the list and calls
 * back into showApprovedApps, showAllApps or setProgressAndError, and loadTask tracks the fetch in
 * flight so onPause can cancel it. The list reloads on each resume unless all apps are shown, and
 * again whenever a back-stack change leaves the list visible. Back-stack listening is registered
 * only between onResume and onPause.
 */
package com.allalix.moves.ui.phone.apps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.appinfo.AppInfo;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.apps.AppListFragment;
import com.allalix.moves.ui.apps.InAppWebFragment;
import com.allalix.moves.util.Intents;

import org.json.JSONArray;

/**
 * Lists the apps the user has approved, or all apps when none are approved.
 * 
 * When launched with an authorize uri, the request parameters are read from it
 * and the authorization flow is started without showing this view.
 */
public class AppsActivity extends BaseAppsActivity implements FragmentManager.OnBackStackChangedListener {

	static final String TAG = Logger.tagFor(AppsActivity.class);
	static final boolean DEBUG = DeepLinks.debugMode;

	private FragmentManager fragmentManager;
	private View errorView;
	private View progressView;
	
	/**
	 * Set by loadApprovedApps and cleared by ApprovedAppsTask when it delivers a result; onPause
	 * cancels it if it is still set.
	 */
	FetchApprovedAppsTask loadTask;
	
	/* overrides */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHandlesBack(true);
		setContentView(R.layout.m_activity_connected_apps);
		fragmentManager = getSupportFragmentManager();
		errorView = findViewById(R.id.m_error);
		progressView = findViewById(R.id.m_progress);
		findViewById(R.id.m_retry).setOnClickListener(new RetryClickListener(this));
		
		Intent callee = getIntent();
		Uri launcherUri = callee.getData();
		
		// The query parameters are passed on unchecked; startAuthorization answers with
		// "invalid_request" when client_id or redirect_uri is empty or the scope parses to 0.
		if (Intents.isAuthorizeUri(launcherUri)) {
			if (DEBUG) Logger.logDebug(TAG, "in-app flow, authorize request: " + launcherUri);
			String clientId = launcherUri.getQueryParameter("client_id");
			String redirectUri = launcherUri.getQueryParameter("redirect_uri");
			String scope = launcherUri.getQueryParameter("scope");
			String state = launcherUri.getQueryParameter("state");
			startAuthorization(clientId, redirectUri, scope, state);
			// hide this view while the authorization request is handled
			setVisible(false);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// While the all-apps web fragment is shown, a reload is skipped; a non-empty result would
		// otherwise replace it with the list.
		if (!isShowingAllApps()) {
			if (DEBUG) Logger.logDebug(TAG, "onResume, reloading approved apps");
			loadApprovedApps(false);
		} else if (DEBUG) {
			Logger.logDebug(TAG, "onResume, showing all apps");
		}
		fragmentManager.addOnBackStackChangedListener(this);
	}
	
	@Override
	protected void onPause() {
		if (loadTask != null) {
			// Passing true allows the running fetch to be interrupted; AsyncTask then does not
			// call onPostExecute, so no fragment change follows the pause.
			loadTask.cancel(true);
		}
		fragmentManager.removeOnBackStackChangedListener(this);
		super.onPause();
	}

	// workaround for bug 19917
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917", "WORKAROUND_FOR_BUG_19917");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up is consumed when it is treated as back or pops a fragment, for example returning from
		// all apps to the list; otherwise the base class navigates to the parent.
		if (item.getItemId() == android.R.id.home && (isBackHandled() || fragmentManager.popBackStackImmediate())) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private Fragment findContentFragment() {
		return fragmentManager.findFragmentByTag("contentFragment");
	}
	
	private boolean isShowingApprovedApps() {
		Fragment fragment = findContentFragment();
		return (fragment != null && fragment instanceof AppListFragment);
	}
	
	private boolean isShowingAllApps() {
		Fragment fragment = findContentFragment();
		return (fragment != null && fragment instanceof InAppWebFragment);
	}

	@Override
	protected void onAuthResult(AuthStatus status, String pinOrError, Bundle extras) {
		// nothing to do here
	}

	@Override
	public void onBackStackChanged() {
		// Reached, for example, when Back pops the all-apps fragment and the list shows again, so
		// its contents are refreshed.
		if (isShowingApprovedApps()) {
			// refresh approved apps
			loadApprovedApps(false);
		}
	}
	
	/* methods */
	
	void showApprovedApps(JSONArray apps, boolean addBackStack) {
		if (DEBUG) Logger.logDebug(TAG, "showing approved apps, add to backstack: " + addBackStack);
		setProgressAndError(false, false);
		Fragment fragment = findContentFragment();
		// An existing list fragment is updated in place; any other content, such as the web
		// fragment, is removed and replaced by a new list.
		if (fragment instanceof AppListFragment) {
			((AppListFragment)fragment).setApps(apps, true);
		} else {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			if (fragment != null) {
				transaction.remove(fragment);
			}
			transaction.add(R.id.m_content, AppListFragment.newInstance(apps), "contentFragment");
			if (addBackStack) {
				transaction.addToBackStack(null);
			}
			// This runs from a task callback that may arrive after state is saved, where plain
			// commit would throw; the change may then be lost on restore.
			transaction.commitAllowingStateLoss();
		}
	}
	
	/* callbacks */
	
	@Override
	public void onShowAppDetails(AppInfo appInfo) {
		startActivity(Intents.appInfoIntent(this, appInfo));
	}
	
	@Override
	public void onShowAllApps() {
		showAllApps(true);
	}
	
	void showAllApps(boolean addBackStack) {
		if (isFinishing()) {
			return;
		}
		// Guards against stacking a second web fragment when the user asks for all apps again.
		if (isShowingAllApps()) {
			if (DEBUG) {
				Logger.logDebug(TAG, "already showing all apps");
			}
			return;
		}
		setProgressAndError(false, false);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// remove the current content fragment
		Fragment approvedAppsFragment = findContentFragment();
		if (approvedAppsFragment != null) {
			transaction.remove(approvedAppsFragment);
		}
		Fragment fragment = InAppWebFragment.newInstance();
		transaction.add(R.id.m_content, fragment, "contentFragment");
		// Opened from the list, the fragment goes on the back stack so Back returns to the list;
		// when shown because no apps are approved, it is kept across configuration changes
		// instead.
		if (addBackStack) {
			transaction.addToBackStack(null);
		} else {
			fragment.setRetainInstance(true);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Each flag maps to VISIBLE or GONE: a failed load passes (false, true), showing only the
	 * error view, and Retry passes (true, false).
	 */
	void setProgressAndError(boolean showProgress, boolean showError) {
		progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
		errorView.setVisibility(showError ? View.VISIBLE : View.GONE);
	}
	
	void loadApprovedApps(boolean addBackStack) {
		if (DEBUG) Logger.logDebug(TAG, "reloading approved apps");
		// The new task replaces loadTask, and addBackStack decides how the fragment it leads to is
		// added.
		loadTask = new ApprovedAppsTask(this, this, addBackStack);
		loadTask.execute();
	}

}
