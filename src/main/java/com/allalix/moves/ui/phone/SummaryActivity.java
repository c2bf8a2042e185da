/*
 * Hosts a pager of day summary cards, ordered oldest first with today last, and keeps it in step
 * with the clock, the records provider and account sync. onCreate wires the pager, a custom
 * scroller, the card transformer and list navigation. onResume registers receivers and the content
 * observer. Only when Play Services report success does it start the collector, roll the pager
 * over to a new day, restore the saved page and start step tracking. onPause undoes these
 * registrations and saves the page, units and settings. Records arrive through loader 1 as a JSON
 * string and are announced by local broadcast.
 */
package com.allalix.moves.ui.phone;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.allalix.moves.AccountManager;
import com.allalix.moves.AppConfig;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.alert.AlertManager;
import com.allalix.moves.collector.CollectionManager;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.log.Logger;
import com.allalix.moves.place.PlaceResolver;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.provider.ReportTable;
import com.allalix.moves.alert.Alert;
import com.allalix.moves.ui.AlertActionHandler;
import com.allalix.moves.ui.BitmapCacheProvider;
import com.allalix.moves.ui.DaySummaryFragment;
import com.allalix.moves.ui.MessageDialogFragment;
import com.allalix.moves.ui.OnDatePickerListener;
import com.allalix.moves.ui.PlaceProvider;
import com.allalix.moves.ui.campaigns.DurationScroller;
import com.allalix.moves.ui.campaigns.UiUtils;
import com.allalix.moves.ui.campaigns.UnitManager;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.ui.widget.SummaryView;
import com.allalix.moves.util.ActivityHelper;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.Intents;
import com.allalix.moves.util.TaskBuilder;
import com.allalix.moves.util.TaskCanceller;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Main user-facing Activity. Allows day-picking and actually displays daily movement
 * data to the user.
 */
public class SummaryActivity extends MovesFragmentActivity implements
        LoaderManager.LoaderCallbacks<Cursor>, PlaceProvider, BitmapCacheProvider,
        OnDatePickerListener, SummaryView.OnSummaryViewListener, AlertActionHandler {

    /**
     * Sent locally by setRecordsModel each time the held RecordsModel reference changes, including
     * a change to null.
     */
    public static final String recordsLoadedAction =
            AppConfig.actionKey("ACTION_RECORDS_LOADED");

    /**
     * Boolean launch extra copied into pendingBounce in onCreate; consumeBounce reports it only
     * once.
     */
    public static final String bounceExtra = AppConfig.extraKey("EXTRA_BOUNCE");

    static final String logTag = Logger.tagFor(SummaryActivity.class);
    static final boolean debug = DeepLinks.debugMode;

    /**
     * Target of message 1, which checkDayChange posts with a delay; also handed to the records
     * content observer.
     */
    private final Handler handler = new SummaryPageHandler(this);

    private LocalBroadcastManager localBroadcast;
    private ConnectivityManager connectivity;

    private CollectorScheduler syncManager;

    private PlaceResolver placeDisplay;
    /**
     * Bitmaps shared with fragments through getBitmapCache; nulled in onDestroy, so the getter
     * returns null afterwards.
     */
    private LruCache<Object, Bitmap> imageCache;

    ViewPager viewPager;
    /**
     * Installed in place of the pager's own scroller, so page moves can use durations from
     * getAnimationDuration.
     */
    DurationScroller pageScroller;
    CardPageTransformer pageTransformer;

    private TitleSpinnerItemsAdapter navigationAdapter;
    SummaryPagerAdapter pagerAdapter;
    ProfileStore settings;

    private RecordsModel records;
    /**
     * True until consumeBounce is first called after a launch that carried bounceExtra.
     */
    private boolean pendingBounce;

    /**
     * Deep-link data from the launch intent. restorePage applies it once and clears it, so later
     * resumes fall back to the saved day.
     */
    private Uri startupUri;
    /**
     * Non-null while a share task runs; Back and stopShare cancel it and clear it.
     */
    TaskCanceller shareSession;
    ShareProgressDialogFragment recordsLoader;

    /**
     * These three receivers are registered in onResume and unregistered in onPause.
     * dayChangeReceiver is registered on the connectivity-change filter.
     */
    private final BroadcastReceiver collectionReceiver = new CollectionCreatedReceiver(this);
    private final BroadcastReceiver timeTickReceiver = new SummaryRefreshReceiver(this);
    private final BroadcastReceiver dayChangeReceiver = new SummaryUpdateReceiver(this);

    private final AdapterView.OnItemClickListener navigationClickListener =
            new DatePickerItemListener(this);
    private final ActionBar.OnNavigationListener navigationListener =
            new SummaryNavigationListener(this);

    /**
     * Registered on ReportTable.recordsUri only between onResume and onPause.
     */
    private final ContentObserver eventsObserver =
            new LoaderRestartObserver(this, handler);

    /**
     * Registered in onCreate and unregistered in onDestroy, unlike the other receivers, so sign-in
     * and account-update broadcasts are heard while the activity is paused.
     */
    private final BroadcastReceiver syncReceiver = new DataRefreshReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (debug) {
            Logger.logDebug(logTag, "onCreate" + Intents.toDebugString(getIntent()));
        }

        super.onCreate(savedInstanceState);

        ActivityHelper.setUp(this);

        settings = ProfileStore.getInstance(this);
        UnitManager.getInstance(settings);

        setContentView(R.layout.m_activity_summary);

        pendingBounce = getIntent().getBooleanExtra(bounceExtra, false);

        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        localBroadcast = LocalBroadcastManager.getInstance(this);
        syncManager = CollectorScheduler.create(this);

        navigationAdapter = new TitleSpinnerItemsAdapter(this);
        // Each row pairs a label with its index, 0 to 2: today, yesterday and other.
        navigationAdapter.setItems(
                new Object[] { getString(R.string.m_summary_navigation_today), 0 },
                new Object[] { getString(R.string.m_summary_navigation_yesterday), 1 },
                new Object[] { getString(R.string.m_summary_navigation_other), 2 });
        navigationAdapter.setOnItemClickListener(navigationClickListener);

        pagerAdapter = new SummaryPagerAdapter(this, getSupportFragmentManager());

        placeDisplay = new PlaceResolver(this);
        // LruCache counts entries unless sizeOf is overridden, so this holds at most 50 bitmaps,
        // whatever their size.
        imageCache = new LruCache<Object, Bitmap>(50);

        viewPager = (ViewPager) findViewById(R.id.m_pager);
        viewPager.setAdapter(pagerAdapter);
        // ViewPager takes this margin between pages in pixels.
        viewPager.setPageMargin(30);
        viewPager.setOnPageChangeListener(new SummaryPageChangeListener(this));

        pageScroller = new DurationScroller(this, new DecelerateInterpolator(1.2f));
        UiUtils.swapScroller(viewPager, pageScroller);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The pager is made 30% taller than the screen. For example, a 1920-pixel screen gives
        // scaledHeight 576 and a pager height of 2496.
        final int scaledHeight = (int) (0.3f * metrics.heightPixels);
        viewPager.getLayoutParams().height = metrics.heightPixels + scaledHeight;
        viewPager.requestLayout();

        pageTransformer = new CardPageTransformer(getResources());
        // False keeps the normal child drawing order while the transformer is applied.
        viewPager.setPageTransformer(false, pageTransformer);

        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setHomeButtonEnabled(false);
        // The list callbacks are attached here, but updateActionBar decides whether list mode is
        // actually shown.
        ab.setListNavigationCallbacks(navigationAdapter, navigationListener);

        updateActionBar();
        updateTitle();

        startupUri = getIntent().getData();

        // Id 1 is the only id onCreateLoader accepts; any other id throws.
        getSupportLoaderManager().initLoader(1, null, this);

        // Without a valid account, a one-off account sync service is started.
        if (!AccountManager.create(this).hasValidAccount()) {
            startService(Intents.accountSyncIntent(this));
        }

        localBroadcast.registerReceiver(syncReceiver, Intents.actionFilter(
                AccountManager.ACTION_SIGN_IN, AccountManager.ACTION_ACCOUNT_UPDATED));

        final CollectorPreferences pref = CollectorPreferences.getInstance(this);
        // For example, if the last mark was 90 seconds ago, the periodic sync starts and the mark
        // is reset; at 30 seconds nothing happens.
        final long lastSyncCheck = pref.getLastSummaryActivityCreate();
        if ((System.currentTimeMillis() - lastSyncCheck) > DateUtils.MINUTE_IN_MILLIS) {
            // only check for account sync 1x/min
            startService(Intents.accountSyncPeriodicIntent(this));
            pref.markSummaryActivityCreated();
        }
    }

    @Override
    protected void onDestroy() {
        // The resolver is told whether tracking is enabled as it shuts down.
        placeDisplay.shutdown(settings.isTrackingEnabled());
        imageCache.evictAll();
        // After this, onLowMemory or getBitmapCache callers would see null.
        imageCache = null;

        localBroadcast.unregisterReceiver(syncReceiver);

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        imageCache.evictAll();
        super.onLowMemory();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A running share is cancelled before default Back handling, which may finish the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (shareSession != null) {
                stopShare();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        com.facebook.a.a_2.a(this);

        checkTermsDialog();
        updateNetworkState();

        // Each registration below has a matching unregister in onPause.
        IntentFilter collectionFilter = new IntentFilter(CollectionManager.ACTION_COLLECTION_CREATED);
        localBroadcast.registerReceiver(collectionReceiver, collectionFilter);

        IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        registerReceiver(timeTickReceiver, timeFilter);

        getContentResolver().registerContentObserver(
                ReportTable.recordsUri, false, eventsObserver);

        registerReceiver(dayChangeReceiver, Intents.connectivityChangeFilter());

        // The collector, day rollover, page restore and step tracking run only when the status is
        // SUCCESS. Otherwise only the error dialog appears and the pager keeps its page.
        final int playStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (playStatus == ConnectionResult.SUCCESS) {
            if (debug) {
                Logger.logDebug(logTag, "Google Play Services available, starting the collector");
            }

            syncManager.startCollector(false);

            // checkDayChange runs first so the adapter's day list includes today before
            // restorePage maps a date to a page index.
            checkDayChange();
            restorePage();
            updateActionBar();

            startSync();
            resumeSync();
        } else {
            // Request code 0 is passed for the dialog's resolution result.
            final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(playStatus, this, 0);
            Logger.logWarning(logTag, "Google Play Services not available (result " +
                    playStatus + "), displaying the error dialog");

            errorDialog.show();
        }
    }

    @Override
    protected void onPause() {
        localBroadcast.unregisterReceiver(collectionReceiver);
        getContentResolver().unregisterContentObserver(eventsObserver);

        unregisterReceiver(timeTickReceiver);
        unregisterReceiver(dayChangeReceiver);

        // The current day is saved before tracking stops and settings are flushed, so the next
        // restorePage can return to it.
        savePageState();
        saveAccountState();
        stopSync();

        settings.applyChanges();
        // Unit listeners are dropped while paused.
        UnitManager.getInstance(settings).clearListeners();

        if (debug) {
            Logger.logDebug(logTag, "1 level image cache statistics, hits: "
                    + imageCache.hitCount() + ", misses: " + imageCache.missCount());
        }

        com.facebook.a.a_2.b(this);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.m_summary_activity, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Only settings marks the item as consumed. Share shows its dialog but still falls through
        // to the superclass, whose result is returned.
        boolean consumed = false;

        if (id == R.id.m_menu_item_settings) {
            startActivity(Intents.settingsIntent(this));
            consumed = true;

        } else if (id == R.id.m_menu_item_share) {
            final ShareOptionsDialogFragment fragment = new ShareOptionsDialogFragment();
            fragment.setActivity(this);
            fragment.show(getSupportFragmentManager(), null);
        }

        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
        case 1:
            // The cursor covers the records URI with the data projection and no selection or sort
            // order.
            return new CursorLoader(this, ReportTable.recordsUri,
                    ProjectionConstants.dataProjection, null, null, null);
        default:
            throw new IllegalArgumentException("bad loader id: " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        onRecordsCursorLoaded(loader, cursor);
    }

    public void onRecordsCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
        case 1:
            // Only the first row's first column is read, as a JSON string. An empty cursor clears
            // the model.
            if (cursor.moveToFirst()) {
                setRecordsModel(RecordsModel.fromJSON(cursor.getString(0)));
            } else {
                setRecordsModel((RecordsModel) null);
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
        case 1:
            // A reset loader's cursor is no longer valid, so the model is dropped.
            setRecordsModel((RecordsModel) null);
            break;
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        if (fragment instanceof DaySummaryFragment) {
            final SummaryView view = ((DaySummaryFragment) fragment).getSummaryView();

            Logger.logDebug(logTag, "onAttachFragment: " + view);
        }
    }

    private void setRecordsModel(RecordsModel model) {
        if (debug) {
            Logger.logDebug(logTag, "setRecordsModel: " + model);
        }

        // The comparison is by reference. A repeated null does not rebroadcast, but any different
        // instance does, even if its content is equal.
        if (records != model) {
            records = model;
            localBroadcast.sendBroadcast(new Intent(SummaryActivity.recordsLoadedAction));
        }
    }

    public RecordsModel getRecordsModel() {
        return records;
    }

    private void checkTermsDialog() {
        // The dialog appears only when the latest terms are unaccepted and the terms period has
        // passed; within the period, it is skipped.
        if ((!settings.hasAcceptedLatestTerms() && settings.isPastTermsPeriod())) {
            UiUtils.showTermsDialogForVersion(this, settings.getTermsVersion(), false);
        }
    }

    @Override
    public void onDialogDismissed(DialogFragment dialog) {
        // For the terms dialog, a dismiss counts as acceptance. The version from its arguments is
        // stored, the profile service is started and alert 1013 is removed. A missing version (-1)
        // throws.
        if ("dialogTermsLearnMore".equals(dialog.getTag())) {
            final Bundle args = dialog.getArguments();
            final int version = args.getInt("version", -1);

            if (version == -1) {
                throw new IllegalStateException("accepted version not in extras");
            }

            if (debug) {
                Logger.logDebug(logTag, "user accepted terms version: " + version);
            }

            settings.setTermsAcceptedVersion(version).applyChanges();
            settings.startProfileService(this);

            final AlertManager alerts = AlertManager.getInstance(this);
            alerts.removeAlert(1013, false);

        } else {
            super.onDialogDismissed(dialog);
        }
    }

    @Override
    public void onDialogConfirmed(DialogFragment dialog) {
        // Confirming the terms dialog is ignored here, because acceptance is recorded on dismiss.
        if (!"dialogTermsLearnMore".equals(dialog.getTag())) {
            super.onDialogConfirmed(dialog);
        }
    }

    @Override
    public void onDialogCancelled(DialogFragment dialog) {
        if (debug) {
            Logger.logDebug(logTag, "onDialogDismiss: " + dialog.getTag());
        }

        // Cancelling the terms dialog closes the activity only after the terms period; before
        // that, the app stays open.
        if ("dialogTermsLearnMore".equals(dialog.getTag())) {
            if (settings.isPastTermsPeriod()) {
                // exit app if the user forces a dismiss
                finish();
            }

        } else {
            super.onDialogCancelled(dialog);
        }
    }

    void refreshShare(DaySummaryFragment fragment) {
        fragment.playPendingAnimation();
    }

    void startShare(boolean animate) {
        // The event records whether this share was started with animation.
        logEvent(MovesContract.Event.create("share.start", "storyline: " + animate));

        // The share uses the current page's list view and date, with the summary root as the
        // container and the pager as the empty view.
        final DaySummaryFragment fragment = pagerAdapter.getCurrentFragment();
        final ListView listView = fragment.getListView();
        final ViewGroup targetView = (ViewGroup) findViewById(R.id.m_summary_root);

        final ShareResultListener listener = new ShareResultListener(this);
        shareSession = new TaskBuilder(this)
                .setContainer(targetView)
                .setListView(listView)
                .setEmptyView((View) viewPager)
                .setCallback(listener)
                .setCenterInContainer(settings.isExperimentalEnabled())
                .setDate(fragment.getDate())
                .setAnimate(animate)
                .start();
    }

    final void stopShare() {
        // The null check means repeated calls do nothing after the first.
        if (shareSession != null) {
            shareSession.cancel();
            shareSession = null;
        }
    }

    private void restorePage() {
        int index;

        // A startup URI takes priority over the saved day. The index starts at 0, so a parse
        // failure lands on the oldest page. The finally clears the URI, so it applies only once.
        if (startupUri != null) {
            index = 0;

            try {
                final String date = DailySummaryTable.dateOf(startupUri);
                index = pagerAdapter.getIndexForDate(DailySummaryTable.parseDate(date));
                if (debug) {
                    Logger.logDebug(logTag, "restoring ViewPager from uri: "
                            + startupUri + " to page index: " + index);
                }
            } catch (Exception e) {
                Logger.logError(logTag, "failed to parse startup uri " + startupUri);
            } finally {
                startupUri = null;
            }

        } else {
            final CollectorPreferences pref = CollectorPreferences.getInstance(this);
            // The default is the last page, which is today. A saved day is restored only while the
            // session has not expired.
            index = pagerAdapter.getCount() - 1;

            if (!settings.isSessionExpired()) {
                final String lastSelected = pref.getLastSummaryDay();
                if (lastSelected != null) {
                    if (debug) {
                        Logger.logDebug(logTag, "restoring last selected day: "
                                + lastSelected);
                    }

                    index = pagerAdapter.getIndexForDate(DateHelper.parseDate(lastSelected));
                }
            } else {
                if (debug) {
                    Logger.logDebug(logTag, "session timed out, moving to today");
                }
            }
        }

        // Scrolling is smooth only within 10 pages. For example, moving from page 29 to 25
        // animates, while moving from 29 to 5 jumps directly. The adapter is refreshed first so
        // setCurrentItem sees the current page count.
        final int pageDistance = Math.abs(viewPager.getCurrentItem() - index);
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(index, pageDistance <= 10);
    }

    private void savePageState() {
        final int index = viewPager.getCurrentItem();
        final Date date = pagerAdapter.getDateForIndex(index);

        // An index with no date is only logged, and the previously saved day is kept.
        if (date != null) {
            final CollectorPreferences pref = CollectorPreferences.getInstance(this);
            pref.setLastSummaryDay(DateHelper.formatDate(date)).applyEdits();
        } else {
            Logger.logWarning(logTag, "failed to save viewPagerState, bad index for date: " + index);
        }
    }

    private void saveAccountState() {
        final UnitManager units = UnitManager.getInstance(settings);
        // Units from the UnitManager are copied into settings and written out.
        settings.applyUnitsFrom(units).applyChanges();
    }

    private void updateActionBar() {
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            int navMode = ActionBar.NAVIGATION_MODE_STANDARD;

            // List navigation (today, yesterday, other) is used only when more than one day
            // exists. With a single day, a plain title is shown instead.
            if (pagerAdapter.dayCount > 1) {
                navMode = ActionBar.NAVIGATION_MODE_LIST;
            }

            if (navMode == ActionBar.NAVIGATION_MODE_LIST) {
                bar.setDisplayShowTitleEnabled(false);
            } else {
                bar.setDisplayShowTitleEnabled(true);
            }
            bar.setNavigationMode(navMode);

            // The title is set after the mode because updateTitle writes it to a different place
            // in each mode.
            updateTitle();
        }
    }

    /**
     * Check if the current date cached by the adapter is different from the system date
     * and updates the page state if it's changed.
     */
    final void checkDayChange() {
        final Calendar adapterDate = pagerAdapter.getCalendar();
        final Calendar systemDate = Calendar.getInstance();

        if (!DateHelper.isSameDay(systemDate, adapterDate)) {
            final CollectorPreferences pref = CollectorPreferences.getInstance(this);
            // The cached step count is reset to 0 whenever the day rolls over.
            pref.setCachedSteps(0);
            // Read before updateDates adds today's page.
            final boolean wasOnLastPage = pagerAdapter.isOnLastPage();

            // update adapter state to match the system date
            pagerAdapter.updateDates();
            pagerAdapter.notifyDataSetChanged();

            updateActionBar();
            updateTitle();

            // If the user was on the newest page, message 1 is posted to the handler after 1000
            // ms, with the current item index in arg1.
            if (wasOnLastPage) {
                handler.sendMessageDelayed(handler.obtainMessage(
                        1,
                        viewPager.getCurrentItem(), 0), 1000);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (debug) {
            Logger.logDebug(logTag, "onTouchEvent: " + event);
        }

        return super.onTouchEvent(event);
    }

    final void updateTitle() {
        final int dayIndex = getSelectedDayOffset();
        final long dateMillis = getSelectedDate().getTimeInMillis();

        // Offsets 0 and 1 replace the formatted date with today or yesterday; older days keep the
        // abbreviated weekday and date.
        String title = formatDate(dateMillis);

        if (dayIndex == 0) {
            title = getString(R.string.m_general_today);
        } else if (dayIndex == 1) {
            title = getString(R.string.m_general_yesterday);
        }

        final ActionBar bar = getSupportActionBar();

        // In list mode the bar's own title is hidden, so the title goes to the navigation adapter
        // instead.
        if (bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
            navigationAdapter.setTitle(title);
        } else {
            getSupportActionBar().setTitle(title);
        }
    }

    public boolean consumeBounce() {
        if (pendingBounce) {
            pendingBounce = false;
            return true;
        }
        return false;
    }

    public Calendar getSelectedDate() {
        // The result is today minus the offset in days, at the current time of day.
        final Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, -getSelectedDayOffset());

        return date;
    }

    public int getSelectedDayOffset() {
        final int currentIndex = viewPager.getCurrentItem();
        // Pages run oldest to newest. For example, with dayCount 30, index 29 is offset 0 (today)
        // and index 27 is offset 2.
        final int dayOffset = (pagerAdapter.dayCount - (currentIndex + 1));
        return dayOffset;
    }

    private void startSync() {
        // The collection is recycled with a 60000 ms argument.
        CollectorScheduler.recycleCollection(this, 60000);
    }

    private void resumeSync() {
        CollectorScheduler.startStepTracker(this);
    }

    private void stopSync() {
        CollectorScheduler.stopStepTracker(this);
    }

    final void updateNetworkState() {
        final NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as no network.
        final boolean netAvailable = (netInfo != null) && netInfo.isConnectedOrConnecting();
        placeDisplay.setNetworkEnabled(netAvailable);
    }

    private String formatDate(long dateMillis) {
        // Shows an abbreviated weekday, month and day, without the year.
        return DateUtils.formatDateTime(this, dateMillis,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NO_YEAR
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY
                | DateUtils.FORMAT_ABBREV_MONTH);
    }

    // OnDatePickerListener

    @Override
    public void onDateSelected(int year, int month, int day) {
        // The month uses Calendar's zero-based numbering.
        navigateToDate(new GregorianCalendar(year, month, day));
    }

    // OnSummaryViewListener

    @Override
    public void onNavigatePrevious(SummaryView view) {
        // A one-page move uses getAnimationDuration(1), which is 800 ms. ViewPager clamps the
        // target index, so at the first page nothing moves.
        pageTransformer.setEnabled(true);
        pageScroller.setCustomDurationEnabled(true);
        pageScroller.setDuration(getAnimationDuration(1));

        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    @Override
    public void onNavigateNext(SummaryView view) {
        // Mirrors onNavigatePrevious; at the last page the clamped index leaves the pager where it
        // is.
        pageTransformer.setEnabled(true);
        pageScroller.setCustomDurationEnabled(true);
        pageScroller.setDuration(getAnimationDuration(1));

        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
    }

    void navigateToDaysAgo(int daysAgo) {
        // pages are indexed oldest - newest, we need to find the target page index
        final int targetIndex = pagerAdapter.dayCount - (Math.abs(daysAgo) + 1);
        final int dayDistance = Math.abs(viewPager.getCurrentItem() - targetIndex);

        // disable transition images, this allows us to page very quickly
        // without loading bitmaps in between
        pageTransformer.setEnabled(false);

        // set duration to a time that scales with the distance between pages
        pageScroller.setCustomDurationEnabled(true);
        pageScroller.setDuration(getAnimationDuration(dayDistance));

        // actually move the ViewPager to the day that is daysAgo dates from 'today'
        viewPager.setCurrentItem(targetIndex, true);
    }

    private void navigateToDate(Calendar month) {
        final long todayInMillis = System.currentTimeMillis();
        final long selectedInMillis = month.getTimeInMillis();

        // Whatever the sign of this count, navigateToDaysAgo uses only its magnitude.
        final int daysAgo = DateHelper.daysBetween(selectedInMillis, todayInMillis) - 1;

        if (debug) {
            Logger.logDebug(logTag, "days between selected and today: " + daysAgo);
        }

        navigateToDaysAgo(daysAgo);
    }

    private int getAnimationDuration(int distanceInDays) {
        if (distanceInDays <= 10) {
            // The duration is 100 ms per day above a 700 ms base, capped at 1200 ms. For example,
            // 1 day gives 800 ms, 4 days 1100 ms, and 6 to 10 days 1200 ms. Beyond 10 days, it
            // falls back to 700 ms.
            return Math.min(1200, Math.max(700, distanceInDays * 100 + 700));
        }
        return 700;
    }

    // AlertActionHandler

    /**
     * Alerts the alert bar does not show (disk full, tracking error) come here and are shown as a
     * dialog.
     */
    @Override
    public void onSelected(Alert alert) {
        // The tag includes the alert id, so dialogs for different alerts have distinct tags.
        MessageDialogFragment.newDialog(alert.title, alert.message,
                getString(android.R.string.ok), null, true, null)
                .show(getSupportFragmentManager(), "alert" + alert.id);
    }

    // PlaceProvider

    @Override
    public PlaceResolver getPlace() {
        // The same resolver instance is shared with fragments for the activity's lifetime and shut
        // down in onDestroy.
        return placeDisplay;
    }

    // BitmapCacheProvider

    @Override
    public LruCache<Object, Bitmap> getBitmapCache() {
        // This returns null once onDestroy has run.
        return imageCache;
    }

}
