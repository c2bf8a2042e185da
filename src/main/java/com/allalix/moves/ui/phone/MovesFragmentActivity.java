package com.allalix.moves.ui.phone;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.ui.DialogCallbacks;
import com.allalix.moves.ui.DialogListener;
import com.allalix.moves.ui.campaigns.ActivityDelegate;
import com.allalix.moves.ui.campaigns.FragmentCallbacks;
import com.allalix.moves.util.Intents;

/**
 * Base of the app's screens. It owns an ActivityDelegate and hands it the lifecycle (resume,
 * pause, stop, destroy) and the common menu items, sends events to CollectorService, receives
 * dialog callbacks, and lets a registered fragment handle Back first.
 */
public class MovesFragmentActivity extends AppCompatActivity implements DialogCallbacks, DialogListener {

	private static final String TAG = Logger.tagFor(MovesFragmentActivity.class);

	private ActivityDelegate activityHelper;

	/**
	 * The fragment asked first on Back, when handlesBack is set. TrackedFragment and
	 * TrackedListFragment register on attach and clear on destroy.
	 */
	private FragmentCallbacks backHandler;
	private boolean handlesBack = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityHelper = new ActivityDelegate(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		activityHelper.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityHelper.onResume();
	}

	@Override
	protected void onPause() {
		activityHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// The active count raised in onStart is lowered here.
		activityHelper.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		activityHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The delegate handles settings, help, connected apps and home.
		return activityHelper.onMenuItemSelected(item.getItemId()) || super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		if (!isBackHandled()) {
			super.onBackPressed();
		}
	}

	public ActivityDelegate getActivityHelper() {
		return activityHelper;
	}

	/**
	 * True when the helper reports that this screen opened a new session of the app (the app came
	 * back from the background).
	 */
	public boolean isHelperActive() {
		return activityHelper != null && activityHelper.isReturnFromBackground();
	}

	/**
	 * Sends the event to CollectorService, which records it.
	 */
	public void logEvent(MovesContract.Event event) {
		Intents.startCollectorService(this, event);
	}

	/**
	 * With true, Back and Up are offered to the registered back handler first.
	 */
	public void setHandlesBack(boolean handlesBack) {
		this.handlesBack = handlesBack;
	}

	public void setBackHandler(FragmentCallbacks handler) {
		this.backHandler = handler;
	}

	/**
	 * Clears the handler only if it is the one registered, so a later fragment keeps its place.
	 */
	public void clearBackHandler(FragmentCallbacks handler) {
		if (this.backHandler == handler) {
			this.backHandler = null;
		}
	}

	/**
	 * Asks the registered handler to handle Back. FragmentCallbacks.isFullScreen is the handler's
	 * back method (WebViewFragment goes back in its history there) and returns true when it
	 * handled it.
	 */
	public boolean isBackHandled() {
		return handlesBack && backHandler != null && backHandler.isFullScreen();
	}

	@Override
	public void onDialogConfirmed(DialogFragment dialog) {
		Logger.logWarning(TAG, "dialog confirm not handled for tag: " + dialog.getTag());
	}

	@Override
	public void onDialogCancelled(DialogFragment dialog) {
		Logger.logWarning(TAG, "dialog cancel not handled for tag: " + dialog.getTag());
	}

	@Override
	public void onDialogDismissed(DialogFragment dialog) {
		Logger.logWarning(TAG, "dialog dismiss not handled for tag: " + dialog.getTag());
	}

}
