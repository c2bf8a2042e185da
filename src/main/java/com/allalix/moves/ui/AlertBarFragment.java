/*
 * Shows device, account, terms and campaign alerts in a bar at the top of the screen, one at a
 * time, and carries out each alert's action. On resume, loadAlerts checks permissions, location
 * providers, wifi, network, free space, sign-in state and terms, and adds or removes alerts in the
 * shared AlertManager; updateAlert then takes the manager's next alert and either hands it to the
 * activity or fills one of two views in a ViewSwitcher, sliding the bar in or fading it out.
 * Helper classes (listener, receiver, animation listeners, tasks) hold this fragment and call its
 * package-private members and fields. They are hooked up only between onResume and onPause.
 * Actions that open other screens use request codes 1 to 4, and onActivityResult removes the
 * matching alerts when those screens return OK.
 */
package com.allalix.moves.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.allalix.moves.AccountManager;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.alert.AlertListener;
import com.allalix.moves.alert.AlertManager;
import com.allalix.moves.alert.PersistentAlert;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.phone.MovesFragmentActivity;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.DeviceInfo;
import com.allalix.moves.util.Intents;
import com.allalix.moves.util.IoUtils;

import java.io.File;

/** Fragment for displaying alerts in a bar.
 *  <p>
 *  Each alert shows a message with an optional action and an optional close button.
 *  Alerts 1006 and 1007 are not shown in the bar but handed to the holding activity,
 *  which must implement {@link AlertActionHandler}.
 */
public class AlertBarFragment extends TrackedFragment {
	
	private static final String TAG = Logger.tagFor(AlertBarFragment.class);
	private static final boolean DEBUG = DeepLinks.debugMode;
	
	// animation durations
	private static final long SLIDE_DURATION_MS = 500L;
	
	// view state objects
	private AlertBarView primaryAlertView;
	/**
	 * There are two views so the switcher can fill the hidden one while the other is still shown
	 * and then push it in; showAlert decides which of the two to write into.
	 */
	private AlertBarView secondaryAlertView;
	ViewSwitcher switcher;  //present primary/secondary view inside static alert area
	ViewGroup alertBarContainer;
	
	// alert state
	Alert currentAlert;
	/**
	 * Set in onResume and cleared by the next updateAlert that shows a bar alert, so the first
	 * alert after resuming is written into the current view without the switcher animation.
	 */
	private boolean resumed; //changes behavior of updateAlert()
	AlertManager alertManager;
	/**
	 * Kept in a field so the same instance is passed to setListener in onResume and to
	 * clearListener in onPause.
	 */
	private final AlertListener alertListener = new AlertBarListener(this);
	
	// animations
	Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private Animation slideInAnimation;
	Animation slideOutAnimation;
	
	AccountManager userSession;
	ProfileStore appSettings;
	/**
	 * Holds the times of the last account and email reminders, which loadAlerts reads and writes
	 * and onCloseClicked marks.
	 */
	private CollectorPreferences collectorState; //read/write reminder state
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getActivity();
		primaryAlertView = new AlertBarView(this, context);
	    secondaryAlertView = new AlertBarView(this, context);

	    alertManager = AlertManager.getInstance(context.getApplicationContext());

		// animations: push up for the bar, fade for the alert views
	    fadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
	    fadeOutAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
	    slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.m_push_up_in);
	    slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.m_push_up_out);

	    // isAlertBarOpen and isAlertBarClosed read the started and ended flags of these same four
	    // animation objects, so each must stay a single shared instance.
	    fadeOutAnimation.setAnimationListener(new AlertBarHideAnimationListener(this));
	    slideOutAnimation.setDuration(SLIDE_DURATION_MS);
	    slideOutAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
	    slideOutAnimation.setAnimationListener(new AlertBarFadeOutListener(this));
	    slideInAnimation.setDuration(SLIDE_DURATION_MS);
	    slideInAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
	    slideInAnimation.setAnimationListener(new AlertBarShowListener(this));
	    
	    //local objects
	    userSession = AccountManager.create(context);
	    appSettings = ProfileStore.getInstance(context);
	    collectorState = CollectorPreferences.getInstance(context);
	    
	    // drop account alerts left from earlier runs
	    alertManager.removeAlert(1010, false);
	    alertManager.removeAlert(1011, false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.m_fragment_alertbar, container, false);
    	Context context = getActivity();
	    
	    v.setOnTouchListener(new AlertBarTouchListener(this));
	    alertBarContainer = (ViewGroup) v.findViewById(R.id.m_alertbar_container);
	    switcher = (ViewSwitcher) v.findViewById(R.id.m_alertbar_switcher);
	    
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_VERTICAL;
	    switcher.addView(primaryAlertView, params);
	    switcher.addView(secondaryAlertView, params);
	    switcher.setAnimateFirstView(true);
	    
	    switcher.setInAnimation(context, R.anim.m_push_left_in);
	    switcher.setOutAnimation(context, R.anim.m_push_left_out);
	    
	    return v;
	}
	
	@Override
	public void onStop() {
		// The bar is hidden without animation only when the delegate reports the app is going to
		// the background.
		if (getDelegate().isLeaveToBackground()) hideAlertBar(false);
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
    	this.resumed = true;
    	
		MovesFragmentActivity activity = getMovesActivity();
		if (activity.isHelperActive()) alertManager.clearIgnored();
    	
	    IntentFilter localFilter = new IntentFilter();
	    localFilter.addAction(AccountManager.ACTION_ACCOUNT_UPDATED);
	    localFilter.addAction(ProfileStore.ACTION_CAMPAIGNS_RECEIVED);
		// The same receiver is registered twice: here for local account and campaign broadcasts,
		// and below with the activity for system wifi and connectivity broadcasts; onPause
		// unregisters both.
		LocalBroadcastManager.getInstance(activity).registerReceiver(alertReceiver, localFilter);
		
		// Alerts are loaded before the listener is attached, and updateAlert then reads the next
		// alert directly so one is shown at once.
		loadAlerts();
	    alertManager.setListener(alertListener, false);
	    updateAlert();
	    
	    IntentFilter globalFilter = new IntentFilter();
	    globalFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	    globalFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	    activity.registerReceiver(alertReceiver, globalFilter);
	}
	
	@Override
	public void onPause() {
		Activity activity = getActivity();
		activity.unregisterReceiver(alertReceiver);
	    alertManager.clearListener(alertListener);
	    // Clearing this makes the first updateAlert after the next resume treat any alert as new
	    // and show it even if its id has not changed.
	    this.currentAlert = null;
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(alertReceiver);
	    super.onPause();
	}
	
	private final BroadcastReceiver alertReceiver =  new AlertBarReceiver(this) ;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes match those used in performAlertAction. Codes 1 and 2 break before
		// super is called. Code 3 falls into case 4, so a successful return from location settings
		// also removes alert 1014; codes 3, 4 and any other code reach super.onActivityResult.
		switch(requestCode) {
		case 1: // wifi scanning / wifi settings
			if (resultCode == Activity.RESULT_OK) alertManager.removeAlert(1004, false);
			break;
		case 2: // account creation
			if (resultCode == Activity.RESULT_OK) {
				alertManager.removeAlert(1009, false); 
				alertManager.addAlerts(Alert.accountCreatedAlert(getActivity()));	
			} break;
		case 3: // location settings, falls through
			if (resultCode == Activity.RESULT_OK) {
				alertManager.removeAlert(1003, false);
				alertManager.removeAlert(1002, false);
				alertManager.removeAlert(1008, false);
			}
    	case 4: // runtime permissions, falls through
    		if (resultCode == Activity.RESULT_OK) alertManager.removeAlert(1014, false);
    	default:
    		super.onActivityResult(requestCode, resultCode, data);
    		break;
		}
	}
	
	/**
	 * Compares the manager's next alert with the one on screen. A matching id is ignored. Ids 1006
	 * and 1007 go to the activity. Any other alert fills the bar. With no alert left, the bar is
	 * hidden and currentAlert is cleared.
	 */
	final void updateAlert() {
		Alert newAlert = alertManager.getNextAlert();
		if (newAlert != null && currentAlert != null && newAlert.id == this.currentAlert.id) {
			if(DEBUG) Logger.logDebug(TAG, "notification fired with alert we already have");
		} else if (newAlert != null) {
			this.currentAlert = newAlert;
			if (1006 == newAlert.id || 1007 == newAlert.id) {
				showAlertInActivity(newAlert);
			} else {
				// showAlertBar always runs first, because it is the left side of the ||. Example:
				// bar closed, so the slide-in starts and returns true, and animate is false, so
				// the alert is written into the current view while the bar slides up. Bar already
				// open and not just resumed: animate is true and the switcher pushes the new alert
				// in from the side.
				boolean animate = ! (this.showAlertBar(true) || resumed);
				resumed = false;
				showAlert(newAlert, animate);
			}
		} else {
			//no alert, close the alert area
			if (DEBUG) Logger.logDebug(TAG, "no more alerts to show, closing alert bar");
			// Fades out only if the bar is fully open; otherwise it is hidden at once.
			hideAlertBar(isAlertBarOpen());
			this.currentAlert = null;
		}
	}
	
	/**
	 * Has effect only while the given alert is still on screen, so a late call for an alert that
	 * has since been replaced leaves the current view alone.
	 */
	final void setActionEnabledFor(boolean enabled, int alertId) {
		if (this.currentAlert != null && this.currentAlert.id == alertId) 
			setActionEnabled(enabled);
	}
	
	private void setActionEnabled(boolean enabled) {
		AlertBarView currentView = (AlertBarView) switcher.getCurrentView();
		currentView.actionView.setEnabled(enabled);
	}
	
    // interaction 
	
	final void performAlertAction() {
		if (this.currentAlert != null) {
			switch(currentAlert.id) {
			case 1001:
				runVerificationCheck();
				break;
			case 1002:
			case 1003:
			case 1008:
				startActivityForResult((Intents.locationPermissionIntent(getActivity())), 3);
				break;
			case 1004:
				// The always-available scanning request exists from API 18; on older versions only
				// the wifi settings screen is opened, without a result code.
				if (Build.VERSION.SDK_INT >= 18) {
					//turn on wifi scanning if the user responds
					Intent scanningIntent = new Intent(WifiManager.ACTION_REQUEST_SCAN_ALWAYS_AVAILABLE);
	            	startActivityForResult(scanningIntent, 1);
				} else {
					//open wifi settings as best guess for relevant setting
					startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
				}
				break;
			case 1009:
				Intent createIntent = Intents.createAccountIntent(getActivity());
				startActivityForResult(createIntent, 2);
				break;
			case 1011:
				resendVerificationEmail();
				break;
			case 1012:
				// Relies on alerts with id 1012 being PersistentAlert instances that carry a JSON
				// payload.
				PersistentAlert campaignAlert = (PersistentAlert)this.currentAlert;
				String actionUrl = campaignAlert.payload.optString("actionURL");
				if (actionUrl != null && !actionUrl.isEmpty()) {
					if (actionUrl.startsWith("market://")) {
						Intent marketIntent = new Intent(Intent.ACTION_VIEW);
						marketIntent.setData(Uri.parse(actionUrl));
				        startActivity(marketIntent);
					} else {
						Intent webIntent = Intents.viewWebPageIntent(getActivity()
								, campaignAlert.payload.optString("actionURL")
								, campaignAlert.payload.optString("pageTitle"));
						startActivity(webIntent);
					}
				}
				// With autoClose set, the campaign is removed and marked as seen by its payload
				// id, so it does not come back after the action.
				if (campaignAlert.payload.optBoolean("autoClose", false)) {
					alertManager.removeAlert(1012, false);
					ProfileStore.getInstance(getActivity()).markCampaignSeen(
							campaignAlert.payload.optString("id"))
							.applyChanges();
				}
				break;
			case 1013:
				// Records the current terms version as accepted and starts the profile service
				// before removing the terms alert.
				appSettings.setTermsAcceptedVersion(appSettings.getTermsVersion()).applyChanges();
				appSettings.startProfileService(getActivity());
				alertManager.removeAlert(1013, false);
				break;
			case 1014: // API level >=23
				String[] androidPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.WRITE_EXTERNAL_STORAGE };
				Intent permissionIntent = Intents.runtimePermissionIntent(getActivity(), androidPermissions);
				startActivityForResult(permissionIntent, 4);
				break;
			default:
				break;
			}
		}
	}
	
	private void resendVerificationEmail() {
		new AlertBarLoadTask(this, getActivity(), R.string.m_account_email_verification_resent_error_general, 
				R.string.m_account_email_verification_resent_error_no_email).execute();
    }
    
	final void onBarTapped() {
	}
    
	/**
	 * getActivity() returns null once the fragment is detached, which can happen before a callback
	 * runs; in that case no toast is shown.
	 */
	final void showResentToast() {
	    FragmentActivity activity = getActivity();
	    if (activity != null) {
	    	String toastMessage = getString(R.string.m_account_email_verification_resent_dialog_msg, 
	    			userSession.getAccountName());
	    	Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
	    }
	}
	
	final void onCloseClicked() {
		if (this.currentAlert != null) {
			if (DEBUG) Logger.logDebug(TAG, "close clicked, cancelling current alert");
			// Only this path passes true to removeAlert. currentAlert still refers to the removed
			// alert, so the switch below uses its id.
			this.alertManager.removeAlert(currentAlert.id, true);
			switch(currentAlert.id) {
			case 1009:
				// Stores the reminder time that loadAlerts compares against the reminder window.
				collectorState.markAccountReminder();
			break;
			case 1011:
				getActivity().startService(Intents.accountSyncIntent(getActivity()));
			break;
			case 1012:
				PersistentAlert campaignAlert = (PersistentAlert)this.currentAlert;
				ProfileStore.getInstance(getActivity()).markCampaignSeen(
						campaignAlert.payload.optString("id"))
						.applyChanges();
			break;
			default:
			break;
		} }
	}
	
	// verification check 
	
	private void runVerificationCheck() {
		FragmentActivity activity = getActivity();
		new AlertBarRefreshTask(this, activity).execute();
	}
	
	// present alerts
	
	private boolean showAlert(Alert alert, boolean animate) {
		boolean shown = true;
		if (DEBUG) Logger.logDebug(TAG, "setAlert:\n\tnewAlert: " + alert 
				+ "\n\tanimate:" + animate);
		
		AlertBarView alertView;
		if (animate) alertView = (AlertBarView)switcher.getNextView();
		else alertView = (AlertBarView)switcher.getCurrentView(); //un-queued
		
		alertView.actionView.setEnabled(true);
		alertView.closeView.setEnabled(true);
		alertView.actionView.setVisibility(View.GONE);
	    alertView.closeView.setVisibility(alert.cancellable ? View.VISIBLE : View.GONE);
	    // set properties - main logic
	    boolean useHtml = false;
	    switch (alert.id) {
			case 1001:
				alertView.actionView.setVisibility(View.VISIBLE);
				alertView.actionView.setText(R.string.m_alert_bar_action_resume);
				break;
			case 1002:
			case 1003:
			case 1008:
				alertView.actionView.setVisibility(View.VISIBLE);
				alertView.actionView.setText(R.string.m_alert_bar_action_turn_on);
				break;
			case 1004:
				alertView.actionView.setVisibility(View.VISIBLE);
				alertView.actionView.setText(R.string.m_alert_bar_action_settings);
				break;
			case 1005:
			case 1010:
				//warnings only, no action
				break;
			// Returns before anything is shown, leaving the handling to the activity.
			case 1006: //handled outside of the alert bar
				showAlertInActivity(alert);
				return false;
			case 1009:
				alertView.actionView.setVisibility(View.VISIBLE);
				alertView.actionView.setText(R.string.m_alert_bar_action_create);
				break;
			case 1011:
				alertView.actionView.setVisibility(View.VISIBLE);
				alertView.actionView.setText(R.string.m_alert_bar_action_resend);
				break;
			case 1012:
				PersistentAlert pAlert = (PersistentAlert)alert;
				String campaignActionText = pAlert.payload.optString("actionText");
				if (campaignActionText != null && !campaignActionText.isEmpty()) {
					alertView.actionView.setVisibility(View.VISIBLE);
					alertView.actionView.setText(campaignActionText);
				}
				break;
			case 1013:
				alertView.actionView.setVisibility(View.VISIBLE);
				alertView.actionView.setText(R.string.m_alert_bar_action_accept);
				useHtml = true;
				break;
			case 1014: // API level >=23
				alertView.actionView.setVisibility(View.VISIBLE);
				alertView.actionView.setText(R.string.m_alert_bar_action_turn_on);
				break;
			// An unknown id is logged and not shown, although its view has already been partly
			// reset.
			default:
				Logger.logError(TAG, "no presentation logic for alert id: " + alert.id);
				return false;
	    }
	    // divider placement depends on whether the close button is shown
	    if (alertView.actionView.getVisibility() == View.VISIBLE && !alert.cancellable) { 
	    	alertView.actionsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_BEGINNING);
	    } else alertView.actionsLayout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
	    
	    // Only the terms alert (1013) sets useHtml, so only its message is parsed as HTML.
	    if (useHtml) alertView.messageView.setText(Html.fromHtml(alert.message));
	    else alertView.messageView.setText(alert.message);
	    
	    if (animate) switcher.showNext();
	    return shown;
	}
	
	/**
	 * The bar is hidden and the alert removed from the manager whether or not the activity
	 * implements AlertActionHandler.
	 */
	private void showAlertInActivity(Alert alert) {
		Activity activity = getActivity();
		if (activity instanceof AlertActionHandler) {
			((AlertActionHandler) activity).onSelected(alert);
		} else {
			Logger.logError(TAG, "could now show alert " + alert + ", since holding activity " 
					+ activity + " does not implement " + AlertActionHandler.class.getName());
		}
		hideAlertBar(false);
		alertManager.removeAlert(alert.id, false);
	}
	
	// animate alert bar (-> message views)
	
	private boolean showAlertBar(boolean animate) {
		boolean alertBarVisible = isAlertBarOpen();
		if(DEBUG) {
			Logger.logDebug(TAG, "showAlertBar: animate: " + animate 
				+ ", isOpenOrOpening: " + alertBarVisible 
				+ ", mAlertBarContainer.height: " + alertBarContainer.getHeight());
		}
		if (!animate) {
			switcher.clearAnimation();
			alertBarContainer.clearAnimation();
			alertBarContainer.setVisibility(View.VISIBLE);
			switcher.setVisibility(View.VISIBLE);
			return false;
		} else if (!alertBarVisible) {
			switcher.clearAnimation();
			// The switcher stays INVISIBLE while the container slides in; nothing in this method
			// makes it visible again.
			switcher.setVisibility(View.INVISIBLE);
			alertBarContainer.startAnimation(slideInAnimation);
			alertBarContainer.setVisibility(View.VISIBLE);
			return true;
		} else 
			return false;
	}
	
	/**
	 * Without animation the container becomes INVISIBLE at once. With animation only the switcher
	 * fade-out is started, and only if the bar is not already closed or closing; in that case this
	 * method leaves the container's visibility unchanged.
	 */
	private void hideAlertBar(boolean animate) {
		boolean alertsClosed = isAlertBarClosed();
		if(DEBUG) Logger.logDebug(TAG, "hideAlertBar, animate: " + animate +
				", isClosedOrClosing: " + alertsClosed);
		if (!animate) {
			switcher.clearAnimation();
			alertBarContainer.clearAnimation();
			alertBarContainer.setVisibility(View.INVISIBLE);
		} else if (!alertsClosed) {
			switcher.startAnimation(fadeOutAnimation);
		}
	}
	
	/**
	 * hasStarted equal to hasEnded means an animation is either not started or finished. Example:
	 * a fade-out that has started but not ended makes this false even while the container is still
	 * VISIBLE.
	 */
	private boolean isAlertBarOpen() {
		return alertBarContainer.getVisibility() == View.VISIBLE
				&& (fadeOutAnimation.hasStarted() == fadeOutAnimation.hasEnded()
				&& slideOutAnimation.hasStarted() == slideOutAnimation.hasEnded());
	}
	
	/**
	 * The counterpart of isAlertBarOpen: INVISIBLE, with neither the fade-in nor the slide-in
	 * still running.
	 */
	private boolean isAlertBarClosed() {
		return alertBarContainer.getVisibility() == View.INVISIBLE
				&& (fadeInAnimation.hasStarted() == fadeInAnimation.hasEnded()
				&& slideInAnimation.hasStarted() == slideInAnimation.hasEnded());
	}
	
	// load alerts state from device checks and stored settings
	private void loadAlerts() {
		// Each check adds its alert when the condition holds and removes it otherwise, so repeated
		// resumes keep the manager in line with the device. The free-space check is an exception:
		// it only ever adds.
		Context context = getActivity();
		ProfileStore profile = ProfileStore.getInstance(context);

		// Before API 23 permissions are granted at install, so the alert is removed there; from 23
		// on, a missing coarse location or storage permission adds it.
		if (Build.VERSION.SDK_INT >= 23 && (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED || context.checkSelfPermission(
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			alertManager.addAlerts(Alert.runtimePermissionOffAlert(context));
		} else {
			alertManager.removeAlert(1014, false);
		}
		
		if (profile.isTrackingDisabled()) {
			alertManager.addAlerts(Alert.trackingOffAlert(context));
		} else {
			alertManager.removeAlert(1001, false);
		}
		
		LocationManager locationManager = DeviceInfo.getLocationManager(context);
		WifiManager wifiManager = DeviceInfo.getWifiManager(context);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean locationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean wifiEnabled = wifiManager.isWifiEnabled();
		
		if (Build.VERSION.SDK_INT >= 18) {
			if (wifiManager.isScanAlwaysAvailable()) {
				// With scanning always available, wifi counts as usable for location even when it
				// is switched off.
				wifiEnabled = true; //scanning works even with wifi switched off
			} else if (DEBUG) {
				Logger.logDebug(TAG, "SDK 18+, wifi scanning disabled");
			}
		}
		
		// Wifi is usable but the network location provider is off.
		if (wifiEnabled && !locationEnabled) {
			alertManager.addAlerts(Alert.networkLocationsOffAlert(context));
		} else {
			alertManager.removeAlert(1008, false);
		}
		
		// Exactly one of four states applies. With both GPS and wifi off, the combined alert is
		// added and no removals are made. With only GPS off, the GPS alert is added. With only
		// wifi off, the wifi alert is added. With both on, alerts 1002 and 1003 are removed.
		if (!gpsEnabled && !wifiEnabled) {
			alertManager.addAlerts(Alert.locationServicesOffAlert(context));
		} else if (!gpsEnabled) {
			alertManager.removeAlert(1002, false);
			alertManager.removeAlert(1004, false);
			alertManager.addAlerts(Alert.gpsOffAlert(context));
		} else if (!wifiEnabled){ //gpsEnabled
			alertManager.removeAlert(1002, false);
			alertManager.removeAlert(1003, false);
			alertManager.addAlerts(Alert.wifiOffAlert(context));
		} else { //wifiAndGpsEnabled
			alertManager.removeAlert(1003, false);
			alertManager.removeAlert(1002, false);
		}
		
		ConnectivityManager connectionManager = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectionManager.getActiveNetworkInfo();
		// A null active network counts as offline.
		if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
			alertManager.addAlerts(Alert.noInternetAlert(context));
		} else {
			alertManager.removeAlert(1005, false);
		}
		
		if (DEBUG) Logger.logDebug(TAG, "GPS enabled: " + gpsEnabled 
			+ ", wifi enabled: " + wifiEnabled
			+ ", activeNetwork: " + netInfo);

		// warn below 5 MB of free space
		File root = Environment.getDataDirectory(); 
		// Integer division rounds down. Example: 5,242,879 bytes gives 4 MB, which is below 5, so
		// the alert is added.
		long freeMb = IoUtils.getAvailableBytes(root)/(1024 * 1024L);
		if (freeMb < 5L) {
			alertManager.addAlerts(Alert.diskFullAlert(context));
		}
		
 		// The create-account alert is always removed first and added back only when the checks
 		// below call for it.
 		alertManager.removeAlert(1009, false);
 		if (!userSession.isSignedIn()) {
 			int reminderDays = appSettings.getTrendWindowDays();
 			int activeDays = appSettings.getDaysSinceStart();
 			if (DEBUG) Logger.logDebug(TAG,  "user not signed in, reminder in " 
 					+ reminderDays + ", has history: " + activeDays);
 			// Example: reminderDays 7 and activeDays 10. A last reminder 3 days ago suppresses the
 			// alert; one 8 days ago, or none at all (0), adds it.
 			if (activeDays >= reminderDays) {
	 			long lastReminderTime = collectorState.getLastAccountReminder();
	 			if (lastReminderTime != 0
	 					&& DateHelper.daysBetween(lastReminderTime, System.currentTimeMillis()) <= reminderDays) {
	 				Logger.logDebug(TAG, "time since last create-account-reminder: " 
	 						+ DateHelper.formatElapsedSince(lastReminderTime));
	 			} else alertManager.addAlerts(Alert.accountCreateReminderAlert(context));
 			}
 		} else {
 			// The email reminder applies only when this is the only activity and the signed-in
 			// account is not yet valid; marking the time here limits it to once per 24 hours.
 			if (MovesApplication.getInstance().isOnlyActivity() && !userSession.hasValidAccount()) {
 				long lastEmailReminderTime = collectorState.getLastEmailReminder();
 				// remind at most once a day
 				if (lastEmailReminderTime == 0 
 						|| System.currentTimeMillis() - lastEmailReminderTime > 86400000L) {
	 				alertManager.addAlerts(Alert.verifyEmailAlert(context));
 					collectorState.markEmailReminder();
 				} 
 			}
 		}
 		
		// The terms alert shows only while the latest terms are unaccepted and the terms period is
		// running.
		if (!appSettings.hasAcceptedLatestTerms() && appSettings.isInsideTermsPeriod()) {
			alertManager.addAlerts(Alert.termsAlert(context));
		} else {
			alertManager.removeAlert(1013, false);
		}
	}
}
