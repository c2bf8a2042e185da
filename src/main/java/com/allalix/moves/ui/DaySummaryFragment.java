/*
 * Shows one day's activity summary as a list header above that day's segment list, fed by two
 * cursor loaders on the day and segment uris built from the "date" argument. onSummaryLoaded
 * updates the header, shows or hides spinners and may request a summary sync, while
 * onSegmentsLoaded hands a changed segments cursor to a background task. Content observers, local
 * broadcast receivers and MessageHandler, all in this package, call back into the package-private
 * fields and methods to reload, show spinners or update steps. Observers and the steps receiver
 * live from onResume to onPause, the sync receiver from onStart to onStop and the refresh receiver
 * from onActivityCreated to onDestroy.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ListView;

import com.allalix.moves.AppConfig;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.MovesIntents;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.collector.service.CollectorPreferences;
import com.allalix.moves.collector.service.SyncService;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.DailySummaryTable;
import com.allalix.moves.provider.SegmentTable;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.Intents;
import com.allalix.moves.ui.model.GsonObjectFactory;
import com.allalix.moves.ui.model.RecordsModel;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.ui.phone.MapActivity;
import com.allalix.moves.ui.phone.SummaryActivity;
import com.allalix.moves.ui.widget.SegmentsAdapter;
import com.allalix.moves.ui.widget.SummaryView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class DaySummaryFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    static final String TAG = Logger.tagFor(DaySummaryFragment.class);
    /**
     * Debug logging here and in the helper classes is gated on DeepLinks.debugMode, read once when
     * the class loads.
     */
    static final boolean debug = DeepLinks.debugMode;

    /**
     * Log a debug message when debugging is enabled.
     */
    private void logDebug(final String message) {
        if (debug) Logger.logDebug(TAG, message);
    }

    /**
     * Loader id for summary refresh.
     */
    static final int SUMMARY_LOADER_ID = 1;

    /**
     * Loader id for segments list refresh.
     */
    static final int SEGMENTS_LOADER_ID = 2;

    /**
     * Message id for async (segments) loader restart.
     */
    static final int LOADER_RESTART_MSG = 1;

    /**
     * Message id for hiding spinners after a timeout.
     */
    static final int HIDE_SPINNERS_MSG = 2;

    /**
     * Message id for a delayed collection recycle.
     */
    static final int DELAYED_UPLOAD_MSG = 3;

    /**
     *   Date label for this fragment.
     */
    String dateLabel;

    /**
     *   Uri for day record.
     */
    Uri dayUri;

    /**
     *   Uri for segments load.
     */
    Uri segmentsUri;

    /**
     *   Date value for this fragment.
     */
    Date date;

    /**
     *   Flag indicating this fragment is for today.
     */
    boolean isToday;

    /**
     * Profile settings obtained in onActivityCreated; consulted for first-time use and for the
     * mock summary setting.
     */
    private ProfileStore settings;

    /**
     * Set in onActivityCreated; every register and unregister of the three receivers goes through
     * it, so it must exist before onStart registers syncReceiver.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Activity summary view.
     */
    SummaryView summaryView;

    /**
     * Set by playPendingAnimation when the records animation is requested before a summary is
     * shown; onSummaryLoaded checks it after setting a summary.
     */
    private boolean pendingAnimation;

    /**
     * List adapter for segments.
     */
    SegmentsAdapter adapter;

    /**
     * Used to over-write summary for today with more accurate data.
     */
    CollectorPreferences stepCounter;

    /**
     * Handler for message processing.
     */
    private final Handler handler = new MessageHandler(this);

    /**
     * Etag of current summary.
     */
    private String summaryEtag;

    /**
     * Etag of current segments.
     */
    private String segmentsEtag;

    /**
     * Previous dirty status of a summary.
     */
    private boolean previousDirty = false;

    /**
     * Flag for showing loading spinners.
     */
    private boolean spinnersShowing;

    /**
     * Start time of the segments load, for timing logs.
     */
    long loadStartMillis;

    /**
     * Restarts the summary loader on changes to dayUri; registered in onResume and unregistered in
     * onPause.
     */
    private final ContentObserver dayObserver = new DayObserver(this, handler);

    /**
     * Restarts the segments loader on changes to segmentsUri, with the same onResume/onPause
     * registration.
     */
    private final ContentObserver segmentsObserver = new SegmentsObserver(this, handler);

    /**
     * Shows spinners when an upload carrying data for this day begins; registered in onStart and
     * unregistered in onStop.
     */
    private final BroadcastReceiver syncReceiver = new SyncReceiver(this);

    /**
     * Updates today's step count on step broadcasts; registered in onResume and unregistered in
     * onPause.
     */
    private final BroadcastReceiver stepsReceiver = new StepsReceiver(this);

    /**
     * Reapplies the host's records when they are loaded; lives from onActivityCreated to
     * onDestroy.
     */
    private final BroadcastReceiver refreshReceiver = new RefreshReceiver(this);

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle b) {
        return onCreateLoader(id);
    }

    /**
     * Instantiate a loader.
     */
    private Loader<Cursor> onCreateLoader(final int id) {
        // Returns null for any id other than the two loader ids. Both loaders read all rows at
        // their uri with no selection, and the fragment reads columns by index, so the column
        // arrays fix what each index means.
        CursorLoader loader = null;
        switch (id) {
            case SUMMARY_LOADER_ID:
                loader = new CursorLoader(getActivity(), dayUri, SyncTableColumns.columns, null, null, null);
                break;
            case SEGMENTS_LOADER_ID:
                loader = new CursorLoader(getActivity(), segmentsUri, SyncSummaryColumns.columns, null, null, null);
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);
        final Bundle args = getArguments();
        // Requires the arguments bundle set by newInstance; without it getArguments returns null
        // and this line throws.
        dateLabel = args.getString("date");
        // The uris, the Date and the today flag all derive from the one label; isToday is computed
        // once here and not refreshed later in this class.
        dayUri = DailySummaryTable.buildUri(dateLabel);
        segmentsUri = SegmentTable.buildUri(dateLabel);
        date = DailySummaryTable.parseDate(dateLabel);
        isToday = DateHelper.isToday(date);
        if (debug) logDebug("onCreate, mDate: " + dateLabel + "activity: " + getActivity());
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onActivityCreated.
        broadcastManager.unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public String toString() {
        return "{mDateLabel: " + dateLabel + "}";
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        return inflater.inflate(R.layout.m_fragment_summary, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedState) {
        super.onViewCreated(view, savedState);
        final ListView list = getListView();
        list.setDivider(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Activity activity = getActivity();
        final ContentResolver resolver = activity.getContentResolver();
        // Observers are registered with notifyForDescendants false, so only notifications for
        // exactly these uris trigger a reload.
        resolver.registerContentObserver(dayUri, false, dayObserver);
        resolver.registerContentObserver(segmentsUri, false, segmentsObserver);
        summaryView.onResume();
        final LoaderManager manager = getLoaderManager();
        // The summary loader restarts at once; the segments loader restarts 50 ms later through
        // LOADER_RESTART_MSG in MessageHandler, so the summary load is requested first.
        manager.restartLoader(SUMMARY_LOADER_ID, null, this);
        handler.sendEmptyMessageDelayed(LOADER_RESTART_MSG, 50);
        final IntentFilter filter = new IntentFilter(MovesIntents.ACTION_ACTIVITY_UNIT_CHANGE);
        filter.addAction(MovesIntents.ACTION_STEP_RECOGNIZED);
        broadcastManager.registerReceiver(stepsReceiver, filter);
        // consumeBounce is called only when the host is a SummaryActivity; when it returns true an
        // AnimateValueRunnable runs one second later on the handler.
        if (activity instanceof SummaryActivity && ((SummaryActivity) activity).consumeBounce()) {
            handler.postDelayed(new AnimateValueRunnable(this), 1000);
        }
    }

    @Override
    public void onPause() {
        // Pending messages are removed first so no delayed loader restart, spinner timeout or
        // upload request fires after the loaders are destroyed below.
        handler.removeMessages(LOADER_RESTART_MSG);
        handler.removeMessages(HIDE_SPINNERS_MSG);
        handler.removeMessages(DELAYED_UPLOAD_MSG);
        final LoaderManager manager = getLoaderManager();
        manager.destroyLoader(SEGMENTS_LOADER_ID);
        manager.destroyLoader(SUMMARY_LOADER_ID);
        summaryView.onPause();
        final ContentResolver resolver = getActivity().getContentResolver();
        resolver.unregisterContentObserver(dayObserver);
        resolver.unregisterContentObserver(segmentsObserver);
        broadcastManager.unregisterReceiver(stepsReceiver);
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listens for upload begin and end actions while the fragment is started, not only while
        // resumed.
        final IntentFilter filter = Intents.collectionFilter(SyncService.uploadBeginAction, SyncService.uploadEndAction);
        broadcastManager.registerReceiver(syncReceiver, filter);
    }
    
    @Override
    public void onStop() {
        broadcastManager.unregisterReceiver(syncReceiver);
        super.onStop();
    }

    /**
     * Create a new summary fragment for loader operations.
     */
    public static DaySummaryFragment newInstance(final String date, final int pos, final int count) {
        // pos and count are stored alongside the date label; onCreate in this class reads only
        // "date".
        final DaySummaryFragment fragment = new DaySummaryFragment();
        final Bundle args = new Bundle();
        args.putString("date", date);
        args.putInt("pos", pos);
        args.putInt("count", count);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create a new summary fragment for loader operations.
     */
    public static DaySummaryFragment newInstance(final Date date, final int pos, final int count) {
        // Formats the Date with DailySummaryTable.formatDate so it takes the same label path as
        // the String overload.
        return newInstance(DailySummaryTable.formatDate(date), pos, count);
    }

    @Override
    public void onActivityCreated(final Bundle savedState) {
        super.onActivityCreated(savedState);
        if (debug) logDebug("onActivityCreated: " + dateLabel);
        final FragmentActivity activity = getActivity();
        // These references must exist before onResume, which uses summaryView and
        // broadcastManager.
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        settings = ProfileStore.getInstance(activity);
        summaryView = new SummaryView(activity);
        summaryView.setId(R.id.m_summary);
        stepCounter = CollectorPreferences.getInstance(activity);
        // Registered here and removed in onDestroy, so records refreshes arrive even while the
        // fragment is paused.
        broadcastManager.registerReceiver(refreshReceiver, new IntentFilter(SummaryActivity.recordsLoadedAction));
        // On first-time use the summary view's children animate in with m_activity_summary_in.
        if (settings.isFirstTimeUse()) {
            final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.m_activity_summary_in);
            LayoutAnimationController controller = new LayoutAnimationController(animation);
            summaryView.setLayoutAnimation(controller);
        }
        if (activity instanceof SummaryView.OnSummaryViewListener) {
            summaryView.setOnSummaryViewListener((SummaryView.OnSummaryViewListener) activity);
        }
        // Applies records the host already holds, so the header shows them without waiting for the
        // refresh broadcast.
        if (activity instanceof SummaryActivity) {
            final RecordsModel records = ((SummaryActivity) activity).getRecordsModel();
            setRecords(records);
        }
        final ListView list = getListView();
        // The summary view is a non-selectable header at list position 0, which is why
        // onListItemClick subtracts one.
        list.addHeaderView(summaryView, null, false);
        final Resources resources = getResources();
        // Footer spacer so the last rows can scroll up: 30% of the screen height plus a dimension,
        // for example 576 px plus m_summary_bottom_spring_height on a 1920 px tall screen.
        final View springView = new View(activity);
        springView.setMinimumWidth(1);
        final int footerMinHeightDepItem = resources.getDimensionPixelSize(R.dimen.m_summary_bottom_spring_height);
        final float footerMinHeightIdp = 0.3f * (float) resources.getDisplayMetrics().heightPixels;
        final int footerHeight = (int) footerMinHeightIdp + footerMinHeightDepItem;
        springView.setMinimumHeight(footerHeight);
        list.addFooterView(springView, null, false);
        // The adapter starts with no cursor; the host must implement PlaceProvider and
        // BitmapCacheProvider, since the two casts below throw ClassCastException otherwise.
        adapter = new SegmentsAdapter(getActivity(), null, date);
        adapter.setPlaceManager(((PlaceProvider) activity).getPlace());
        adapter.setFirstLevelCache(((BitmapCacheProvider) activity).getBitmapCache());
        setListAdapter(adapter);
        //   start loader
        getLoaderManager().initLoader(SUMMARY_LOADER_ID, null, this);
        // Starts the timer that onSegmentsLoaded logs against; SegmentsObserver resets it on each
        // reload.
        loadStartMillis = SystemClock.uptimeMillis();
    }
    
    @Override
    public void onDetach() {
        final LoaderManager manager = getLoaderManager();
        // Any failure while destroying loaders is swallowed so super.onDetach still runs.
        try {
            manager.destroyLoader(SUMMARY_LOADER_ID);
            manager.destroyLoader(SEGMENTS_LOADER_ID);
        } catch (final Throwable e) {
            // ignored
        }
        super.onDetach();
    }
    
    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }
    
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        dispatchLoadFinished(loader, cursor);
    }

    /**
     * Dispatch loader completion request.
     */
    public void dispatchLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        // Late deliveries are dropped: a null or closed cursor, or a detached fragment, produces
        // no update. Otherwise the loader id picks the handler and unknown ids are ignored.
        if (cursor == null || cursor.isClosed() || isDetached()) return;
        switch (loader.getId()) {
            case SUMMARY_LOADER_ID:
                onSummaryLoaded(cursor);
                break;
            case SEGMENTS_LOADER_ID:
                onSegmentsLoaded(cursor);
                break;
            default:
                break;
        }
    }

    @Override
    public void onListItemClick(final ListView list, final View view,
                                final int position, final long id) {
        // hide spinners
        hideSpinners();
        // Spinners are hidden first; the whole segment list goes to MapActivity through an
        // application attribute rather than the intent, and selected_index is the list position
        // minus the summary header.
        final MovesApplication application = MovesApplication.getInstance();
        application.setAttribute("storyline", adapter.getSegments());
        final Intent intent = new Intent(getActivity(), MapActivity.class);
        intent.setData(segmentsUri);
        intent.putExtra("selected_index", position - 1);
        intent.putExtra("target_date", date);
        getActivity().startActivity(intent);
    }

    /**
     * Return the date for this summary.
     */
    public Date getDate() {
        return date;
    }

    /**
     * Return summary view.
     *
     * @return Summary view for this fragment.
     */
    public SummaryView getSummaryView() {
        return summaryView;
    }

    /**
     * Clears shown records before checking the input, so null or a model without records leaves
     * the header with none. Monthly records are shown before all-time ones, each filtered to this
     * date by showRecords.
     */
    @UiThread
    public void setRecords(final RecordsModel records) {
        if (debug) logDebug("setRecords, day: " + dateLabel + ", records: " + records);
        summaryView.removeAllRecords();
        if (records == null || !records.hasRecords()) {
            return;
        }
        showRecords(records.monthlyRecords);
        showRecords(records.allTimeRecords);
    }

    /**
     * Launch the animation immediately or set the pending flag.
     */
    public void playPendingAnimation() {
        // Defers when the view or its summary is missing; onSummaryLoaded later sees
        // pendingAnimation and posts RecordsAnimationRunnable, which calls back here to animate
        // and clear the flag.
        if (summaryView == null || summaryView.getSummary() == null) {
            pendingAnimation = true;
            if (debug) logDebug("no summary/model view yet, setting pending animation, this: " + this);
            return;
        }
        summaryView.animateRecords();
        pendingAnimation = false;
    }

    /**
     * Shows only records whose day label equals this fragment's label by String equality, so
     * records for other days in the same list are skipped.
     */
    private void showRecords(final List<RecordsModel.ActivityRecord> records) {
        RecordsModel.ActivityRecord record;
        for (int i = 0, size = records.size(); i < size; i++) {
            record = records.get(i);
            if (record.day.equals(dateLabel)) {
                summaryView.showRecord(record);
            }
        }
    }

    /**
     * True when either end timestamp falls on this fragment's day; a range whose start and end
     * both fall on other days gives false even if it spans this day.
     */
    boolean overlapsDay(final long start, final long end) {
        final long y000mts = date.getTime();
        return DateHelper.isSameDayMillis(start, y000mts) || DateHelper.isSameDayMillis(end, y000mts);
    }

    private void onSegmentsLoaded(final Cursor cursor) {
        final FragmentActivity activity = getActivity();
        if (activity == null) return;
        if (debug) logDebug(dateLabel + ", onSegmentsLoaded in (ms): " + (SystemClock.uptimeMillis() - loadStartMillis));
        // An empty cursor leaves the list as it is.
        if (!cursor.moveToFirst()) return;
        // Column 3 holds the segments etag and column 2 a timestamp; an etag equal to the last one
        // handled skips parsing, while a null etag always reparses.
        final String etag = cursor.getString(3);
        if (etag != null && etag.equals(segmentsEtag)) {
            if (debug) logDebug("segments data already loaded for etag: " + etag);
        } else {
            final long timestamp = cursor.getLong(2);
            segmentsEtag = etag;
            // Parsing runs on the shared AsyncTask pool; the etag is stored before the task
            // starts, and a rejected task is only logged.
            try {
                new SegmentsLoadTask(this, cursor, activity, timestamp)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } catch (final RejectedExecutionException e) {
                Logger.logError(TAG, "executing task to parse segments was rejected", e);
            }
        }
    }
    
    /**
     * Requests a summary sync for a past day whose segments were loaded at least 24 hours
     * (86400000 ms) ago and whose last segment ends on this date. For example, a timestamp 30
     * hours old gives 108000000 ms and passes the age check.
     */
    void syncSegmentsIfStale(final ArrayList<StorylineItemModel> segments, final long timestamp) {
        final FragmentActivity activity = getActivity();
        if (activity == null || isToday) {
            if (debug) logDebug("activity detached or today, no need to sync by segments");
            return;
        }
        if (System.currentTimeMillis() - timestamp < 86400000L) {
            if (debug) logDebug("segments last loaded within 24hrs, no need to sync by segments");
            return;
        }
        if (segments == null || segments.isEmpty()) {
            return;
        }
        final StorylineItemModel lastItemModel = segments.get(segments.size() - 1);
        // compareDates returning 0 means the last segment ends on this same date; any other result
        // stops here.
        if (DateHelper.compareDates(date, lastItemModel.endTime) != 0) return;
        if (debug) logDebug("end time for last segment <= midnight, and last loaded timestamp is from +24hrs," +
                " calling sync, date: " + date + ", last segment endtime: " + lastItemModel.endTime);
        CollectorScheduler.startSummarySync(activity, dayUri);
    }

    /**
     * Acts only for today with no segments and no upload request already pending, so repeated
     * empty loads schedule one request 60 seconds out.
     */
    void scheduleUploadIfEmpty(final ArrayList<StorylineItemModel> segments) {
        if (isToday && (segments == null || segments.isEmpty()) && !handler.hasMessages(DELAYED_UPLOAD_MSG)) {
            if (debug) logDebug("todays storyline is empty, scheduling upload in: " + DateUtils.formatElapsedTime(60000));
            handler.sendEmptyMessageDelayed(DELAYED_UPLOAD_MSG, 60000);
        }
    }

    /**
     * Totals steps, distance and duration per type, stopping at the first segment that has an end
     * time and starts after now, so later segments are not counted. The result is posted through
     * the handler as a SummaryUpdateRunnable.
     */
    void updateActivitySummary(final ArrayList<StorylineItemModel> segments) {
        if (segments == null || segments.isEmpty()) return;
        // roll up new summary from segments
        final long now = System.currentTimeMillis();
        StorylineItemModel segment;
        String type;
        SummaryModel.Activity walking = null;
        SummaryModel.Activity cycling = null;
        SummaryModel.Activity running = null;
        for (int i = 0, count = segments.size(); i < count; i++) {
            segment = segments.get(i);
            if (segment.endTime != null && segment.startTime.getTime() > now) {
                break;
            }
            type = segment.activityType;
            // Only types "wlk", "cyc" and "run" are summed; segments of other types are skipped.
            if ("wlk".equals(type)) {
                walking = accumulateActivity(segment, walking);
            } else if ("cyc".equals(type)) {
                cycling = accumulateActivity(segment, cycling);
            } else if ("run".equals(type)) {
                running = accumulateActivity(segment, running);
            }
        }
        final SummaryModel summary = new SummaryModel();
        final ArrayList<SummaryModel.Activity> list = new ArrayList<>();
        // The summary lists walking, then running, then cycling, leaving out any type with no
        // segments; with none of them the array is empty.
        if (walking != null) {
            list.add(walking);
        }
        if (running != null) {
            list.add(running);
        }
        if (cycling != null) {
            list.add(cycling);
        }
        summary.activities = list.toArray(new SummaryModel.Activity[list.size()]);
        handler.post(new SummaryUpdateRunnable(this, summary));
    }

    /**
     * Creates a zeroed accumulator on a type's first segment and adds to it afterwards; for
     * example "wlk" segments with 100 and 250 steps give 350 steps.
     */
    private SummaryModel.Activity accumulateActivity(final StorylineItemModel segment,
                                                     final SummaryModel.Activity storylineActivity) {
        final SummaryModel.Activity acc;
        if (storylineActivity == null) {
            acc = new SummaryModel.Activity();
            acc.activity = segment.activityType;
            acc.steps = 0L;
            acc.distance = 0.0;
            acc.duration = 0.0;
        } else {
            acc = storylineActivity;
        }
        acc.steps += segment.steps;
        acc.distance += segment.totalDistance;
        acc.duration += segment.totalSeconds;
        return acc;
    }

    /**
     * Show loading spinners; they are hidden again after a timeout.
     */
    private void showSpinners() {
        if (debug) logDebug(dateLabel + ", showing spinners");
        // The flag makes repeat calls do nothing until hideSpinners runs; the first call also arms
        // a 65-second HIDE_SPINNERS_MSG so spinners come down even if no clean summary arrives.
        if (!spinnersShowing) {
            summaryView.showSpinners();
            adapter.showLoadingIndicator(true);
            spinnersShowing = true;
            handler.sendEmptyMessageDelayed(HIDE_SPINNERS_MSG, 65000L);
        }
    }

    /**
     * Hide loading spinners.
     */
    final void hideSpinners() {
        if (debug) logDebug(dateLabel + ", hiding spinners");
        // Cancels the pending timeout so it cannot fire after a later showSpinners.
        handler.removeMessages(HIDE_SPINNERS_MSG);
        summaryView.hideSpinners();
        adapter.hideLoadingIndicator();
        spinnersShowing = false;
    }

    private void onSummaryLoaded(final Cursor cursor) {
        // load summary data
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            // ignore late calls
            return;
        }
        if (cursor.moveToFirst()) {
            // Column indices: 1 summary JSON, 2 dirty flag, 3 sync state, 4 last status, 5 last
            // start, 6 last success, 7 etag.
            final boolean isDirty = cursor.getInt(2) == 1;
            final String syncState = cursor.getString(3);
            final int lastStatus = cursor.getInt(4);
            final long lastStart = cursor.getLong(5);
            final long lastSuccess = cursor.getLong(6);
            final String newEtag = cursor.getString(7);
            if (debug) logDebug(dateLabel + ", onSummaryLoaded, isDirty: " + isDirty + ", syncState: " + syncState +
                    ", mPreviousDirty: " + previousDirty + ", lastStatus: " + lastStatus + ", lastStart: " + lastStart +
                    ", lastSuccess: " + lastSuccess + ", mEtag: " + summaryEtag + ", etag: " + newEtag);
            if (isDirty) {
                 // Spinners appear when the summary has just turned dirty or a sync state is
                 // recorded; a row still dirty with no sync state leaves them as they are.
                 if (!previousDirty || syncState != null) {
                     showSpinners();
                 }
                boolean shouldSync = shouldSync(isDirty, syncState, lastStatus, lastStart, lastSuccess);
                if (shouldSync) {
                    CollectorScheduler.startSummarySync(getActivity(), dayUri);
                }
            } else {
                // summary is not dirty, hide loading spinners
                hideSpinners();
            }
            // Mock summaries win when debug mode and the mock setting are both on; when
            // AppConfig.DEFAULT reports logging enabled and the day is today, the loaded summary
            // is not applied.
            if (DeepLinks.debugMode && settings.isMockSummaryEnabled()) {
                summaryView.setSummary(SummaryModel.randomSummary(true, true, true), true);
            } else if (AppConfig.DEFAULT.isLoggingEnabled() && isToday) {
                Logger.logDebug(TAG, "app in demo mode and date is current date, not setting summary from summary data");
            } else {
                // The JSON is parsed only when the etag is null or changed, or no summary is shown
                // yet, so reloads with an unchanged etag skip parsing.
                if (newEtag == null || !newEtag.equals(summaryEtag) || summaryView.getSummary() == null) {
                    final String summaryJson = cursor.getString(1);
                    summaryView.setSummary(GsonObjectFactory.parseSummary(summaryJson), true);
                    if (pendingAnimation) {
                        if (debug) logDebug("summary loaded with pending records animation");
                        summaryView.postDelayed(new RecordsAnimationRunnable(this), 500);
                    }
                }
                // For today the step count is replaced with the collector's cached count.
                if (isToday) {
                    final int cachedSteps = stepCounter.getCachedSteps();
                    summaryView.setCachedSteps(cachedSteps, false);
                }
            }
            // Stored after every row, so the next load compares against this one.
            summaryEtag = newEtag;
            previousDirty = isDirty;
        } else {
            // No row: a placeholder summary is shown. A past day forces a summary sync with
            // spinners; today schedules an upload request in 20 seconds unless one is already
            // pending.
            summaryView.setSummary(SummaryModel.PLACEHOLDER, false);
            if (!isToday) {
                Logger.logDebug(TAG, "onLoadFinished: no match for uri: " + dayUri + ", asking sync");
                showSpinners();
                CollectorScheduler.startSummarySync(getActivity(), dayUri, true);
            } else if (!handler.hasMessages(DELAYED_UPLOAD_MSG)) {
                if (debug) logDebug("onLoadFinished: no record for current date, scheduling upload in " +
                        DateUtils.formatElapsedTime(20));
                handler.sendEmptyMessageDelayed(DELAYED_UPLOAD_MSG, 20000);
            }
        }
    }

    /**
     * Syncs only when dirty, measuring age from the later of lastStart and lastSuccess. With
     * status 200, 304 or 0 it syncs when no sync state is set or over 180000 ms have passed; any
     * other status waits at least 600000 ms. Example: lastStart 1000, lastSuccess 5000 and now
     * 200000 give 195000 ms, which syncs for status 200.
     */
    private static boolean shouldSync(boolean isDirty, String syncState, int lastStatus, long lastStart, long lastSuccess) {
        boolean shouldSync = false;
        if (isDirty) {
            final long lastRequest = Math.max(lastStart, lastSuccess);
            final long sinceLastRequest = System.currentTimeMillis() - lastRequest;
            if (lastStatus == 200 || lastStatus == 304 || lastStatus == 0) {
                shouldSync = syncState == null || sinceLastRequest > 180000L;
            } else {
                shouldSync = sinceLastRequest >= 600000;
            }
        }
        return shouldSync;
    }

}
