/*
 * Shows one day's storyline on a map, with places as markers and activities as polylines, and lets
 * the user step through the segments and correct them in a sliding options pane. The storyline
 * items come from an application attribute or, if that is absent, from a cursor loader on
 * storylineUri whose first column holds a JSON array of segments; loadStoryline wraps each item in
 * a StorylineSegmentMap, draws it and keeps the drawn ones in mapItems. A selection goes through
 * setSelectedItem and is held in pendingSelection until mapReady is true. A correction updates the
 * in-memory model and redraws it, queues an operation row through queryHandler and rewrites the
 * segment through SegmentTable. Place choices are filled into placeAdapter from Volley responses
 * that the parse methods turn into adapter entries.
 */
package com.allalix.moves.ui.phone;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.MovesApplication;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.operation.ActivityCorrectionOperation;
import com.allalix.moves.operation.ActivityCorrectionOperationBuilder;
import com.allalix.moves.operation.PlaceOperationBuilder;
import com.allalix.moves.places.PlacesSearchBuilder;
import com.allalix.moves.places.PlacesSearchRequest;
import com.allalix.moves.log.Logger;
import com.allalix.moves.place.search.PlaceSearchBuilder;
import com.allalix.moves.place.search.PlaceSearchRequest;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.provider.OperationTable;
import com.allalix.moves.provider.SegmentTable;
import com.allalix.moves.ui.DialogListener;
import com.allalix.moves.ui.IdentifiedDialogFragment;
import com.allalix.moves.ui.model.LocationModel;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.ui.widget.ActivityAdapter;
import com.allalix.moves.ui.widget.MapOptionsListView;
import com.allalix.moves.ui.widget.PlaceAdapter;
import com.allalix.moves.ui.widget.PlaceSearchView;
import com.allalix.moves.ui.widget.StopTouchEventsView;
import com.allalix.moves.util.ActivityJson;
import com.allalix.moves.util.BitmapLruCache;
import com.allalix.moves.util.BitmapUtils;
import com.allalix.moves.util.ImageLoader2;
import com.allalix.moves.util.InputUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map of the user's places at a specific day.
 */
public class MapActivity extends MovesFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        DialogListener {

    static final String TAG = Logger.tagFor(MapActivity.class);

    /** Enables debug logging. */
    static final boolean DEBUG = DeepLinks.debugMode;

    /** Id of the storyline loader. */
    static final int LOADER_STORYLINE = 0x01;

    /** Request code for naming a place in the place editor. */
    private static final int REQUEST_NEW_PLACE = 0;

    /** Request code for editing an existing place in the place editor. */
    private static final int REQUEST_EDIT_PLACE = 1;

    /** Index of the current storyline item. Applies to both places and activities. */
    private int selectedIndex = -1;

    /** Whether the map layout has completed; selections are deferred until then. */
    boolean mapReady = false;

    /**
     * Used by collapseHeaderForIme to test whether the search field currently holds the input
     * method.
     */
    private InputMethodManager inputMethodManager;

    /** Content of the options pane: 0 none, 1 place options, 2 activity options. */
    int optionsMode = 0;

    /**
     * Written into the fbPlacePick event as pickeridx; no code in this class changes it from -1.
     */
    int pickerIndex = -1;

    /** Inserts operations into the operations table. */
    private AsyncQueryHandler queryHandler;

    /** Camera position saved before the options pane moved the camera. */
    private CameraPosition savedCameraPosition;

    /**
     * Receives message 1, sent with a 300 ms delay by onSearchTextChanged, and is also handed to
     * the content observer.
     */
    private final Handler handler = new MapHandler(this);

    /**
     * Registered on storylineUri in onResume and unregistered in onPause, so storyline changes are
     * observed only while the screen is in the foreground.
     */
    private final ContentObserver contentObserver = new LoaderContentObserver(this, handler);

    /**
     * Created on the first activity options request and reused after that.
     */
    ActivityAdapter activityAdapter;

    /**
     * Created in onCreate before restoreState runs; it holds the selectable places and filters
     * them by the search text.
     */
    PlaceAdapter placeAdapter;

    // Storyline Items
    private ArrayList<StorylineSegmentMap> mapItems;
    /**
     * Null until a selection is made; prepareOptions checks for null, but the place editing
     * methods expect it to be set.
     */
    StorylineSegmentMap selectedItem;

    LoaderManager loaderManager;

    /**
     * Holds a PendingPlaceAction for a selection made before the map layout completed.
     */
    Runnable pendingSelection;

    /** Label showing the subtitle of the selected item. */
    private TextView infoLabel;
    /**
     * Both label animations are built on first use from the label height at that moment and are
     * reused afterwards.
     */
    private Animation infoSlideIn;
    private Animation infoSlideOut;

    /** Stops touch events from reaching the map until it is removed. */
    private View touchBlocker;

    /** Top padding of the options list, in pixels. */
    private int optionsTopPadding;

    /** Options panel, for editing a place or activity. */
    ViewGroup optionsContainer;

    /**
     * Built on the first show or hide from the container height measured then; while either is
     * still running, toggleOptionsPane returns without changing anything.
     */
    private Animation optionsShowAnimation;

    private Animation optionsHideAnimation;

    /** Content uri of the day's storyline. */
    private Uri storylineUri;

    /** Day shown on the map. */
    private Date targetDate;

    /**
     * Stays null if the fragment gives no map; ensureMap tries again on each onResume.
     */
    GoogleMap map;
    /**
     * The map fragment's view; focusSelectedItem centres horizontally on its width.
     */
    ViewGroup mapContainer;

    /**
     * Carries the place searches and icon downloads; onDestroy stops it so no further requests are
     * dispatched.
     */
    private RequestQueue requestQueue;
    /**
     * Downloads the marker icon after a place change and is passed to placeAdapter for its own
     * icons.
     */
    private ImageLoader imageLoader;

    /**
     * Session timing, the beta flag and the record of chosen template places.
     */
    private ProfileStore sessionStore;

    /**
     * densityDpi selects the place icon URL, and the metrics scale marker icons.
     */
    private DisplayMetrics displayMetrics;

    /** Loader for place icons. */
    private ImageLoader2 imageCache;

    /** A request to download a place icon */
    private ImageLoader.ImageContainer iconRequest;

    /**
     * Found lazily by ensureOptionsView; row 0 is the header spacer, so adapter rows are shifted
     * by one.
     */
    private MapOptionsListView optionsList;

    /** Header view that sets the top offset of the options list. */
    private View optionsHeader;

    /** Search field used to filter places */
    private PlaceSearchView searchView;

    /**
     * Both are assigned in onCreateOptionsMenu and enabled from selectedIndex in
     * onPrepareOptionsMenu.
     */
    private MenuItem nextMenuItem;
    private MenuItem previousMenuItem;

    /** Facebook places near the selected place, or {@code null} if none were received yet. */
    private ArrayList<PlaceAdapter.Entry> nearbyFbEntries;

    /** Facebook results from text search */
    private ArrayList<PlaceAdapter.Entry> searchFbEntries;

    /** Background of the actionbar in normal mode. */
    private Drawable actionBarBackground;

    /** Background of the actionbar while the options pane is shown. */
    private Drawable editingBackground;

    /** Whether options panel is visible or hidden. */
    boolean optionsPaneVisible;

    /**
     * Builds the action bar, the loaders and caches, then reads the day and the selection from the
     * intent before restoring and blocking touches.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        Resources res = getResources();
        setContentView(R.layout.m_activity_map);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // toggleOptionsPane switches between these two backgrounds to show when editing is in
        // progress.
        actionBarBackground = new ColorDrawable(res.getColor(R.color.m_actionbar_background_map_color));
        editingBackground = new ColorDrawable(res.getColor(R.color.m_actionbar_background_map_color_editing));
        actionBar.setBackgroundDrawable(actionBarBackground);

        infoLabel = (TextView) findViewById(R.id.m_info_label);

        loaderManager = getSupportLoaderManager();
        // Operation rows are inserted through this AsyncQueryHandler, so the inserts run off the
        // main thread.
        queryHandler = new MapNetworkOperationsQueryHandler(this, this);

        requestQueue = Volley.newRequestQueue(this);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache(20));
        sessionStore = ProfileStore.getInstance(this);
        // Opened afresh, the screen starts a session; only a resume after 15 idle minutes closes it.
        if (savedInstanceState == null) {
            sessionStore.updateSessionAccess().applyChanges();
        }

        displayMetrics = res.getDisplayMetrics();
        optionsTopPadding = res.getDimensionPixelSize(R.dimen.m_map_options_top_padding);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Disk cache for place icons
        imageCache = ImageLoader2.getInstance();

        // The directory is set only when the loader has none yet; if setting it fails, the error
        // is logged and the screen still opens.
        if (imageCache.getCacheDirectory() == null && !imageCache.setCacheDirectory(getCacheDir())) {
            Log.e(TAG, "cannot set the image cache directory " + getCacheDir());
        }

        Intent intent = getIntent();
        storylineUri = intent.getData();

        // With no extra given, the default of 0 selects the first segment.
        selectedIndex = intent.getIntExtra("selected_index", 0);
        // The date is later passed to StorylineItemModel.parseSegments when the segments come from
        // the loader.
        targetDate = (Date) intent.getExtras().get("target_date");

        placeAdapter = new PlaceAdapter(this, imageLoader, R.string.m_place_names_header_provider_subtitle);
        // restoreState relies on loaderManager being set and can build and select map items right
        // away.
        restoreState(savedInstanceState);
        // The blocker covers the map until removeTouchBlocker is called; until then taps do not
        // reach the map.
        addTouchBlocker();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An expired session ends the screen before any observer, map or step tracker is set up.
        if (sessionStore.isSessionExpired()) {
            finish();
            // Prevents the exit animation.
            overridePendingTransition(0, 0);
        } else {
            sessionStore.updateSessionAccess().applyChanges();
            // Repeats the map lookup in case the fragment gave no map during onCreate.
            ensureMap();
            // With false, only a change notified for storylineUri itself reaches the observer, not
            // one for a descendant URI.
            getContentResolver().registerContentObserver(storylineUri, false, contentObserver);
            CollectorScheduler.startStepTracker(this);
        }
    }

    @Override
    protected void onPause() {
        // Undoes both registrations made in onResume, in the same pairing.
        getContentResolver().unregisterContentObserver(contentObserver);
        CollectorScheduler.stopStepTracker(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the queue before the activity is torn down, so no queued place or icon request is
        // dispatched afterwards.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (DEBUG) {
            Logger.logDebug(TAG, "onSaveInstanceState");
        }

        // optionsPaneVisible is always saved; the selection only when one exists, and the camera
        // only when a map exists.
        outState.putBoolean("optionsPaneVisible", optionsPaneVisible);

        if (selectedIndex != -1) {
            outState.putInt("selected_index", selectedIndex);
        }

        if (map != null) {
            outState.putParcelable("cameraPosition", map.getCameraPosition());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (DEBUG) {
            Logger.logDebug(TAG, "onRestoreInstanceState");
        }

        if (savedInstanceState.containsKey("selected_index")) {

            int tmpSelectedIndex = savedInstanceState.getInt("selected_index");

            // A saved index at or beyond the item count is ignored, as is one given before the
            // loader has delivered the items (restoreState has already kept it for them).
            if (mapItems != null && tmpSelectedIndex < mapItems.size()) {
                selectedIndex = tmpSelectedIndex;
                selectedItem = mapItems.get(tmpSelectedIndex);
            }
        }

        if (savedInstanceState.containsKey("cameraPosition")) {
        }

        // The pane reopens only if an item is already selected at this point, as when the items
        // came from the shared attribute during onCreate; prepareOptions fills the list before the
        // toggle slides it in.
        boolean restoredVisible = savedInstanceState.getBoolean("optionsPaneVisible", false);
        if (restoredVisible && selectedItem != null) {
            prepareOptions();
            toggleOptionsPane();
        }
    }

    /**
     * Restores the selected index and loads the storyline, either from the shared object or from the database.
     *
     * @param savedState
     */
    private void restoreState(Bundle savedState) {

        // The map must be looked up first, because loadStoryline draws onto it straight away.
        ensureMap();

        if (savedState != null && savedState.containsKey("selected_index")) {
            selectedIndex = savedState.getInt("selected_index");
            if (DEBUG) {
                Logger.logDebug(TAG, "restored selected index as: " + selectedIndex);
            }
        }

        // The unchecked cast requires the attribute to hold an ArrayList of StorylineItemModel;
        // when it is present, no database load is needed.
        ArrayList<StorylineItemModel> items = (ArrayList<StorylineItemModel>) MovesApplication.getInstance().getAttribute("storyline");

        if (items != null) {
            if (DEBUG) {
                Logger.logDebug(TAG, "using storyline from shared object");
            }
            loadStoryline(items);
        } else {
            if (DEBUG) {
                Logger.logDebug(TAG, "initializing storyline from database");
            }
            // Otherwise the cursor loader delivers to onLoadFinished, which parses the segments
            // and calls loadStoryline.
            loaderManager.initLoader(LOADER_STORYLINE, null, this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back always restores the header height. With the pane open, it also closes the pane,
        // animates back to the camera saved by focusSelectedItem and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            resetHeaderHeight();
            if (optionsPaneVisible) {
                hideOptionsPane();
                restoreCameraPosition(640);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Both editor request codes return the place as JSON under placeExtra; a parse failure is
        // logged and the result is dropped.
        switch (requestCode) {
            case REQUEST_NEW_PLACE:
            case REQUEST_EDIT_PLACE:
                if (resultCode == RESULT_OK) {
                    try {
                        PlaceModel place = new PlaceModel(data.getStringExtra(PlaceEditorActivity.placeExtra));
                        onPlaceEdited(requestCode, place);
                    } catch (JSONException e) {
                        Logger.logError(TAG, "deserializing edited place failed", e);
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Ensure map is available. May be called multiple times.
     */
    private void ensureMap() {

        // Listeners are attached only on the call that first obtains the map; after that, map is
        // non-null and later calls do nothing.
        if (map == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.m_map);
            map = mapFragment.getMap();

            if (map != null) {
                setupMapListeners();
            } else {
                Logger.logWarning(TAG, "could not get map from fragment");
            }
        }
    }

    private void setupMapListeners() {

        // The fragment's view is the container whose layout MapLayoutListener watches.
        mapContainer = (ViewGroup) getSupportFragmentManager().findFragmentById(R.id.m_map).getView();

        // addOnGlobalLayoutListener throws on an observer that is no longer alive, so the check
        // comes first.
        if (mapContainer.getViewTreeObserver().isAlive()) {
            mapContainer.getViewTreeObserver().addOnGlobalLayoutListener(new MapLayoutListener(this));
        }

        map.setOnCameraChangeListener(new MapCameraListener(this));
        map.setOnMarkerClickListener(new MapMarkerClickListener(this));
        map.setOnInfoWindowClickListener(new MapInfoWindowClickListener(this));
        map.setOnMapClickListener(new MapTapListener(this));
        map.setInfoWindowAdapter(new MapInfoWindowAdapter(this));
    }

    private void ensureOptionsView() {

        // Runs once. The header is an empty view optionsTopPadding high that pushes the list down;
        // addHeaderView with isSelectable false keeps it from being checked, and it is added
        // before any adapter is set.
        if (optionsContainer == null) {
            optionsHeader = new View(this);
            optionsHeader.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, optionsTopPadding));

            optionsHeader.setOnClickListener(new MapClickListener(this));
            optionsContainer = (ViewGroup) findViewById(R.id.m_options_container);
            optionsList = (MapOptionsListView) findViewById(R.id.m_options);
            optionsList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            optionsList.addHeaderView(optionsHeader, null, false);
        }
    }

    /**
     * Fills the options list for the selected item: places for a place segment, activity types otherwise.
     */
    final void prepareOptions() {

        // A segment of type "place" gets the place list; every other type gets the activity list.
        final StorylineSegmentMap item = selectedItem;
        if (item == null) {
            Logger.logError(TAG, "cannot prepare options list, nothing selected");
            return;
        }

        final String type = item.getSegment().segmentType;
        if ("place".equals(type)) {
            showPlaceOptions(item);
        } else {
            showActivityOptions(item);
        }
    }

    /**
     * Finds the storyline item represented by the specific marker.
     * @param marker
     * @return
     */
    StorylineSegmentMap findItemForMarker(Marker marker) {

        // Linear scan in map order; returns the first item that owns the marker, or null when none
        // does.
        StorylineSegmentMap item;
        final int n = mapItems.size();

        for (int i = 0; i < n; i++) {
            item = mapItems.get(i);
            if (item.isMarkerOf(marker)) {
                return item;
            }
        }

        return null;
    }

    /**
     * Selects the matching item without moving the camera; findItemNear has already shown its info
     * window at the tapped point.
     */
    void selectItemNear(LatLng coords) {
        StorylineSegmentMap item = findItemNear(coords, true, true);
        if (item != null) {
            setSelectedItem(item, false, false);
        }
    }

    /**
     * Finds the first storyline item whose route passes close to the specified coordinates.
     * @param coords
     * @return
     */
    private StorylineSegmentMap findItemNear(LatLng coords, boolean showMarker, boolean moveMarker) {

        // The match radius in metres shrinks with the fourth power of zoom: at zoom 10 it is
        // 2,500,000 / 10,000 = 250 m, and at zoom 15 it is 2,500,000 / 50,625, cut to 49 m.
        float zoom = map.getCameraPosition().zoom;
        int distance = (int) (2500 * 1000 / Math.pow(zoom, 4));
        if (DEBUG) {
            Logger.logDebug(TAG, "matching activity with distance of: " + distance + "zoom level: " + zoom);
        }

        LatLng match = null;
        StorylineSegmentMap item;
        StorylineSegmentMap matchItem = null;

        // distanceBetween writes the distance in metres to d[0]; the other slots can take
        // bearings.
        float[] d = new float[3];
        int n = mapItems.size();

        // Only items drawn as a Polyline are tested. The first point within the radius wins,
        // scanning items and then their points in order.
        for (int i = 0; i < n; i++) {
            item = mapItems.get(i);
            Object shape = item.getAddedObject();
            if (shape != null && shape instanceof Polyline) {
                Polyline shape2 = (Polyline) shape;
                List<LatLng> points = shape2.getPoints();

                for (int j = 0, m = points.size(); j < m; j++) {
                    match = points.get(j);
                    Location.distanceBetween(coords.latitude, coords.longitude, match.latitude, match.longitude, d);
                    if (d[0] < distance) {
                        matchItem = item;
                        break;
                    }
                }

                if (matchItem != null) {
                    break;
                }
            }
        }

        if (matchItem != null) {
            if (moveMarker) {
                // match still holds the point that broke the loop, so the info marker moves to the
                // matched spot on the route.
                matchItem.getInfoMarker().setPosition(match);
            }

            if (showMarker) {
                matchItem.getInfoMarker().showInfoWindow();
            }
        }

        return matchItem;
    }

    private void showActivityOptions(StorylineSegmentMap item) {

        ensureOptionsView();
        if (activityAdapter == null) {
            activityAdapter = new ActivityAdapter(this);
        }

        String activityType = item.getSegment().activityType;
        optionsMode = 2;

        optionsList.setAdapter(activityAdapter);
        optionsList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        optionsList.setItemsCanFocus(false);

        final Resources res = getResources();
        optionsList.setDivider(res.getDrawable(R.drawable.m_list_divider_horizontal_w_padding));
        // The +1 skips the header view at list position 0, so the row of the current activity type
        // appears checked.
        optionsList.setItemChecked(activityAdapter.getPosition(activityType) + 1, true);
        // The listener is bound to this item, so a later tap changes the type of this segment even
        // if the selection has moved.
        optionsList.setOnItemClickListener(new ActivityItemClickListener(this, item));
    }

    void changeActivityType(StorylineSegmentMap item, String newType) {

        hideOptionsPane();
        restoreCameraPosition(960);

        StorylineItemModel model = item.getSegment();

        // The builder reads model.activityType as the old type, so it must run before the model's
        // type is overwritten below.
        ActivityCorrectionOperation correction = new ActivityCorrectionOperationBuilder()
                .withStartTime(model.startTime)
                .withOldActivity(model.activityType)
                .withNewActivity(newType)
                .withSeconds(model.totalSeconds)
                .withSummaryUri(SegmentTable.summaryUriOf(storylineUri))
                .build();

        // The cookie is null because an activity correction needs no id assigned, unlike a place
        // create in updatePlace.
        queryHandler.startInsert(0, null, OperationTable.contentUri, correction.toValues());

        // Updates the in memory instance, then persists it in DB.
        String oldType = model.activityType;
        // The in-memory model changes first so refreshOnMap draws the new type; the database row
        // is then rewritten from the old type to the new one.
        model.activityType = newType;
        item.refreshOnMap(map);
        SegmentTable.updateActivityType(getContentResolver(), storylineUri, model.startTime, oldType, newType);
    }

    /**
     * Shows places we can choose for the current segment.
     * @param item
     */
    private void showPlaceOptions(StorylineSegmentMap item) {

        ensureOptionsView();
        optionsMode = 1;

        if (DEBUG) {
            Logger.logDebug(TAG, "preparing options for " + item.getSegment().place);
        }

        // The adapter is told the current place and reinitialised before the two requests below
        // add nearby entries to it.
        placeAdapter.setSelectedPlace(item.getSegment().place);
        placeAdapter.init();
        placeAdapter.setOnActionListener(new PlaceEditListener(this));

        optionsList.setDividerHeight(0);
        optionsList.setDivider(null);
        optionsList.setAdapter(placeAdapter);
        optionsList.setOnItemClickListener(new PlaceItemClickListener(this));

        // Two requests go out: nearby places from the place search, and an FB query with no text
        // whose response is treated as nearby results.
        requestNearbyPlaces(item);
        queueFbPlacesUpdate(item, null);
    }

    private void logFbPlacePick(PlaceModel newPlace, StorylineItemModel segment) {

        HashMap vars = new HashMap();

        vars.put("pickeridx", pickerIndex);

        if (!newPlace.isFB()) {
            vars.put("placeid", null);
        } else {
            vars.put("placeid", newPlace.extra.optString("id"));
        }

        vars.put("name", newPlace.name);

        // The coordinates come from segment.place, which still holds the old place because
        // updatePlace calls this before replacing it.
        vars.put("lat", segment.place.location.latitude);
        vars.put("lon", segment.place.location.longitude);

        // Millisecond times become whole seconds, e.g. 90,500 ms gives 90.
        vars.put("visit_start", segment.startTime.getTime() / 1000L);
        vars.put("visit_end", segment.endTime.getTime() / 1000L);

        // Includes the search text if the user had entered any.
        PlaceSearchView sv = searchView;
        // Any text typed in the search field goes into the event alongside both result lists.
        String searchString = sv.getUserText();
        if (searchString != null && searchString.length() > 0) {
            vars.put("query_string", searchString);
        }

        // A null list gives an empty array, so both result keys are always present.
        List<Object> nearbyJson = buildPlaceJsonList(nearbyFbEntries);
        vars.put("nearby_results", new JSONArray(nearbyJson));

        List<Object> searchJson = buildPlaceJsonList(searchFbEntries);
        vars.put("search_results", new JSONArray(searchJson));

        logEvent(MovesContract.Event.createEvent("fbplaces", "fbPlacePick", new JSONObject(vars).toString()));
    }

    /**
     * Turns each entry into an object with fbid and name; an entry without an FB id gets "na".
     */
    private List<Object> buildPlaceJsonList(ArrayList<PlaceAdapter.Entry> entries) {

        List<Object> json = new ArrayList<Object>();
        if (entries != null) {
            for (PlaceAdapter.Entry entry : entries) {
                HashMap vars = new HashMap();

                String fbId = entry.place.fbPlaceId();
                if (fbId == null) {
                    fbId = "na";
                }

                vars.put("fbid", fbId);
                vars.put("name", entry.place.name);
                json.add(new JSONObject(vars));
            }
        }

        return json;
    }

    /**
     * Requests places near the item's location.
     * @param item
     */
    private void requestNearbyPlaces(StorylineSegmentMap item) {

        // Nothing is requested when the place has no location; the response goes to a listener
        // bound to this item.
        LocationModel loc = item.getSegment().place.location;
        if (loc == null) {
            return;
        }

        PlacesSearchRequest r = new PlacesSearchBuilder(this)
                .withRadius(200)
                .withLimit(30)
                .withLocation(loc.latitude, loc.longitude)
                .withErrorListener(new NearbyPlacesErrorListener(this))
                .withListener(new PlaceDetailsResponseListener(this, item))
                .build();

        requestQueue.add(r);
    }

    /**
     * Sends the request right away; the delay while typing comes from onSearchTextChanged instead.
     */
    private void queueFbPlacesUpdate(StorylineSegmentMap item, String text) {
        requestFbPlaces(item, text);
    }

    /**
     * Queries Facebook places near the item's place.
     *
     * @param item
     * @param filter Any filter entered by the user. If not empty, results are handled as search
     *          results, otherwise as nearby results.
     */
    void requestFbPlaces(StorylineSegmentMap item, String filter) {

        if (DEBUG) {
            Logger.logDebug(TAG, "updateFBPlaces request queued");
        }

        // The segment and its place are checked because a delayed request can arrive after the
        // selection has changed.
        if (item != null && item.getSegment() != null && item.getSegment().place != null) {

            LocationModel loc = item.getSegment().place.location;
            if (loc == null) {
                return;
            }

            // A null or empty filter means nearby results and any text means search results; the
            // choice is fixed now and carried by the listener.
            boolean isFilterSearch = !TextUtils.isEmpty(filter);

            PlaceSearchRequest req = new PlaceSearchBuilder(this)
                    .withRadius(200)
                    .withLimit(30)
                    .withLocation(loc.latitude, loc.longitude)
                    .withText(filter)
                    .withListener(new FacebookResponseListener(this, isFilterSearch))
                    .withErrorListener(new FoursquarePlacesErrorListener(this))
                    .build();

            requestQueue.add(req);

        } else {
            Logger.logWarning(TAG, "unhandled condition, delayed FB places update with map item that has already changed"
                    + " since: " + item);
        }
    }

    /**
     * Adds the nearby places of the response to the place adapter.
     * @param response
     */
    void parseNearbyPlaces(JSONObject response) {

        // Entries are built in response order; places typed "unknown" are logged and left out.
        try {
            JSONArray places = response.getJSONArray("places");
            int nearbyCount = places.length();

            ArrayList<PlaceAdapter.Entry> nearbyEntries = new ArrayList<PlaceAdapter.Entry>(nearbyCount);
            for (int i = 0; i < nearbyCount; i++) {
                JSONObject p = places.getJSONObject(i);

                if (p.getString("type").equals("unknown")) {
                    Logger.logWarning(TAG, "server returned an unknown place, skipping: " + p);
                } else {
                    nearbyEntries.add(placeAdapter.createPlaceEntry(new PlaceModel(p)));
                }
            }

            // With beta enabled, an empty list is passed instead of the parsed entries.
            if (sessionStore.isBetaEnabled()) {
                placeAdapter.addNearbyPlaces(new ArrayList<PlaceAdapter.Entry>());
            } else {
                placeAdapter.addNearbyPlaces(nearbyEntries);
            }

            // Reapplies the current search text so the new entries obey the filter already typed.
            placeAdapter.getFilter().filter(searchView.getUserText());

        } catch (JSONException e2) {
            Logger.logError(TAG, "failed to parse nearby options from: " + response, e2);
        }
    }

    /**
     * Adds entries returned by a FB places search to the place adapter.
     * @param response
     * @param isSearch If {@code true} these are search results. Otherwise they are nearby places.
     */
    void parseFbPlaces(JSONObject response, boolean isSearch) {

        // Each FB result becomes a PlaceModel with id -1, type "facebook" and an extra holding id,
        // category and the first category's icon.
        try {

            JSONArray places = response.getJSONArray("places");
            int fbPlaceCount = places.length();
            ArrayList<PlaceAdapter.Entry> adapterEntries = new ArrayList<PlaceAdapter.Entry>(fbPlaceCount);
            for (int i = 0; i < fbPlaceCount; i++) {
                JSONObject p = places.getJSONObject(i);

                PlaceModel place = new PlaceModel();
                place.id = -1L;
                place.name = p.getString("name");
                place.type = "facebook";

                JSONObject location = p.getJSONObject("location");
                place.location = new LocationModel(location.getDouble("latitude"), location.getDouble("longitude"));

                JSONObject extra = new JSONObject();
                extra.put("id", p.getString("id"));
                extra.put("category", p.getString("category"));
                JSONArray categories = p.optJSONArray("category_list");
                if (categories != null && categories.length() > 0) {
                    String icon = categories.getJSONObject(0).optString("icon");
                    if (icon != null) {
                        extra.put("icon", icon);
                    }
                }

                place.extra = extra;
                adapterEntries.add(placeAdapter.createPlaceEntry(place));
            }

            if (!isSearch) {

                // Nearby results: keep the first ones and add them to the list.
                if (nearbyFbEntries == null) {
                    // Only the first nearby response is stored; later ones are still added to the
                    // adapter but are not used for merging or pick logging.
                    nearbyFbEntries = adapterEntries;
                }

                placeAdapter.addFBPlaces(adapterEntries);
            } else {

                // Search results: keep them and add them to the list, followed by the nearby ones.
                searchFbEntries = adapterEntries;
                placeAdapter.addFBPlaces(adapterEntries, true);
                if (nearbyFbEntries != null) {
                    placeAdapter.addFBPlaces(nearbyFbEntries, false);
                }
            }

            placeAdapter.getFilter().filter(searchView.getUserText());
        } catch (Exception e) {
            Logger.logError(TAG, "failed to parse FB places", e);
        }
    }

    /**
     * Replaces the place of the selected item and queues the matching operation.
     * @param oldPlace
     * @param newPlace
     */
    private void updatePlace(PlaceModel oldPlace, PlaceModel newPlace) {

        if (DEBUG) {
            Logger.logDebug(TAG, "createOrUpdatePlace, from: " + oldPlace + ", to: " + newPlace);
        }

        // An equal place means no change, so no operation is queued and nothing is redrawn.
        if (oldPlace.equals(newPlace)) {
            if (DEBUG) {
                Logger.logDebug(TAG, "old and new places are equal, nothing to update");
            }

            return;
        }

        StorylineSegmentMap item = selectedItem;
        StorylineItemModel segment = item.getSegment();

        // The pick is logged only for a place without an id, and before the segment changes,
        // because the log reads segment.place.
        if (!newPlace.hasId()) {
            logFbPlacePick(newPlace, segment);
        }

        // Cancels the icon download for the previous place so it cannot finish on the new place's
        // marker.
        if (iconRequest != null) {
            iconRequest.cancelRequest();
        }

        segment.place = newPlace;
        selectedItem.refreshOnMap(map);

        if (newPlace.isFB() || newPlace.isFoursquare()) {

            // Reuse the id of a matching place already known to the adapter.
            PlaceModel cachedPlace = placeAdapter.matchFirst(newPlace);
            if (cachedPlace != null) {
                newPlace.id = cachedPlace.id;
            }

            String iconUrl = newPlace.icon(displayMetrics.densityDpi);
            if (iconUrl != null) {
                // The loaded icon is passed to MapIconImageListener with this item; the request is
                // kept so the next change can cancel it.
                iconRequest = imageLoader.get(iconUrl, new MapIconImageListener(this, item));
            }
        }

        Uri summaryUri = SegmentTable.summaryUriOf(storylineUri);

        // Every place change starts as an update of oldPlace to newPlace over the segment's time
        // range.
        PlaceOperationBuilder model = new PlaceOperationBuilder()
                .withSegment(segment.startTime, segment.endTime)
                .withPlace(newPlace)
                .withSummaryUri(summaryUri)
                .withOldPlace(oldPlace)
                .update();

        PlaceModel assignId = null;
        // A place still without an id is also created; it is passed as the insert cookie so its id
        // can be filled in once the create has run.
        if (!newPlace.hasId()) {
            model.create();
            assignId = newPlace;
        }

        queryHandler.startInsert(0, assignId, OperationTable.contentUri, model.build().toValues());

        // The segment row is changed to the new place after the operation has been queued.
        SegmentTable.replacePlace(getContentResolver(), storylineUri, oldPlace, newPlace);
    }

    void startPlaceEditor(PlaceModel place) {
        startActivityForResult(PlaceEditorActivity.createIntent(this, place), REQUEST_EDIT_PLACE);
    }

    void confirmDeletePlace(PlaceModel place) {

        // Dialog id 0 and tag "tagDeletePlace" tie the answer to onDialogDismissed.
        DialogFragment confirmDialog = IdentifiedDialogFragment.newInstance(0L,
                getString(R.string.m_dialog_delete_place_confirm_title),
                getString(R.string.m_dialog_delete_place_confirm_message, place.name),
                getString(R.string.m_dialog_button_yes),
                getString(R.string.m_dialog_button_no));

        // Keeps the place to delete with the dialog.
        try {
            // The place travels as JSON in the dialog arguments, so onDialogDismissed can rebuild
            // it after recreation; a failure to serialise is raised as an IllegalStateException.
            confirmDialog.getArguments().putString("place", place.toJSON().toString());
        } catch (JSONException e) {
            throw new IllegalStateException("place to json failed", e);
        }

        confirmDialog.show(getSupportFragmentManager(), "tagDeletePlace");
    }

    private void clearPlaceName() {

        StorylineSegmentMap item = selectedItem;
        StorylineItemModel segment = item.getSegment();
        PlaceModel oldPlace = segment.place;

        // Builds an unnamed place with id -1 at the segment's own location; updatePlace then
        // treats it as a new place to create.
        PlaceModel newPlace = new PlaceModel(oldPlace); // to copy
        newPlace.type = "unknown";
        newPlace.name = null;
        newPlace.extra = null;
        newPlace.id = -1L;
        newPlace.location = new LocationModel(segment.location);

        updatePlace(oldPlace, newPlace);

        hideOptionsPane();
        animateToSelected(960);
    }

    void startNamingPlace(String text) {
        InputUtils.hideKeyboard(this, optionsContainer);
        // The copy keeps the current place's fields, takes type "user" and the typed name, and
        // goes to the editor as a new place.
        PlaceModel place = new PlaceModel(selectedItem.getSegment().place);
        place.type = "user";
        place.name = text;

        startActivityForResult(PlaceEditorActivity.createIntent(this, place), REQUEST_NEW_PLACE);
    }

    /**
     * Called when user returns from place editor with an (edited) place.
     *
     * @param requestCode Same as in call to start activity for result.
     * @param place Choices made by user.
     */
    private void onPlaceEdited(int requestCode, PlaceModel place) {

        // Both cases read selectedItem, so a selection must exist when the editor returns.
        StorylineItemModel segment = selectedItem.getSegment();

        switch (requestCode) {

            case REQUEST_NEW_PLACE:
                updatePlace(segment.place, place);

                hideOptionsPane();
                animateToSelected(640);

                break;

            case REQUEST_EDIT_PLACE:

                // An edited place is queued as an update with itself as both the old and the new
                // place.
                PlaceOperationBuilder model = new PlaceOperationBuilder()
                        .withPlace(place)
                        .withOldPlace(place).update();

                queryHandler.startInsert(0, null, OperationTable.contentUri, model.build().toValues());

                placeAdapter.updatePlace(place);
                PlaceModel match = selectedItem.getSegment().place;
                // The selected segment is refreshed only when it holds the same place that was
                // edited; otherwise only the adapter changes.
                if (place.isSame(match)) {
                    match.updateFrom(place);
                    selectedItem.refreshOnMap(map);
                } else {
                    if (DEBUG) {
                        Logger.logDebug(TAG, "our selected place does not match edited, not refreshing, selected: " + match + ", edited: " + place);
                    }
                }
                break;

            default:
                break;
        }

        // Edit mode is turned off on every path, including unknown request codes.
        placeAdapter.setEditMode(false);
    }

    void onPlaceSelected(PlaceModel selectedPlace) {

        if (DEBUG) {
            Logger.logDebug(TAG, "place selected: " + selectedPlace);
        }

        StorylineItemModel segment = selectedItem.getSegment();
        PlaceModel oldPlace = segment.place;
        // Starts from a copy of the current place and overwrites its identity, extra, name and
        // type with the chosen one.
        PlaceModel newPlace = new PlaceModel(oldPlace); // to copy

        newPlace.id = selectedPlace.id;
        newPlace.extra = ActivityJson.copyJson(selectedPlace.extra);
        newPlace.name = selectedPlace.name;
        newPlace.type = selectedPlace.type;

        if (selectedPlace.isTemplate()) {
            // A template choice is recorded in the session store and placed at the segment's
            // location instead of its own.
            sessionStore.addSelectedTemplatePlace(selectedPlace.type).applyChanges();
            // Template places take the segment's location.
            newPlace.location = new LocationModel(segment.location);
        } else {
            newPlace.location = new LocationModel(selectedPlace.location);
        }

        updatePlace(oldPlace, newPlace);

        hideOptionsPane();
        animateToSelected(960);
    }

    final void hideOptionsPane() {

        // Does nothing when the pane is hidden; otherwise it also hides the keyboard, leaves edit
        // mode and resets optionsMode.
        if (optionsPaneVisible) {
            toggleOptionsPane();
            InputUtils.hideKeyboard(this, optionsContainer);
            if (placeAdapter != null) {
                placeAdapter.setEditMode(false);
            }
            optionsMode = 0;
        }
    }

    /**
     * Slides the options pane in or out.
     */
    final void toggleOptionsPane() {

        if (DEBUG) {
            Logger.logDebug(TAG, "toggleOptionsPane: mOptionsPaneVisible: " + optionsPaneVisible);
        }

        // Ensures the container exists before its height is used to build the animations.
        ensureOptionsView();

        Animation.AnimationListener listener = new OptionsAnimationListener(this);

        if (optionsPaneVisible) {

            if (optionsHideAnimation == null) {
                optionsHideAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, optionsContainer.getHeight());
                optionsHideAnimation.setDuration(400L);
                optionsHideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                optionsHideAnimation.setAnimationListener(listener);
            } else {

                if (!optionsHideAnimation.hasEnded()) {
                    // Still animating.
                    return;
                }
            }

            // The flag changes before the animation starts, so the menu invalidated next sees the
            // new state.
            optionsPaneVisible = false;

            // Force menu to redraw.
            invalidateOptionsMenu();

            optionsContainer.startAnimation(optionsHideAnimation);

            setHandlesBack(false);

            getSupportActionBar().setBackgroundDrawable(actionBarBackground);
        } else {

            if (optionsShowAnimation == null) {
                optionsShowAnimation = new TranslateAnimation(0.0f, 0.0f, optionsContainer.getHeight(), 0.0f);
                optionsShowAnimation.setDuration(400L);
                optionsShowAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                optionsShowAnimation.setAnimationListener(listener);
            } else {

                if (!optionsShowAnimation.hasEnded()) {
                    // Still animating.
                    return;
                }
            }

            // The pane is marked visible before the camera move, so code reacting to the move sees
            // it open.
            optionsPaneVisible = true;
            optionsContainer.startAnimation(optionsShowAnimation);

            if (searchView != null) {
                // The search text is cleared each time the pane opens.
                searchView.setUserText(null, false);
            }

            getSupportActionBar().setBackgroundDrawable(editingBackground);

            // true animates the camera over 640 ms; the position it had before is saved for
            // restoreCameraPosition.
            focusSelectedItem(true);

            invalidateOptionsMenu();
        }
    }

    /**
     * Shrinks the options pane header to the action bar height while the search field has the input method.
     */
    final void collapseHeaderForIme() {

        // Only while the pane is open and the search field holds the input method does the header
        // shrink to the action bar height, lifting the list above the keyboard.
        if (optionsPaneVisible && inputMethodManager.isActive(searchView.getEditText())) {
            if (DEBUG) {
                Logger.logDebug(TAG, "imm active with search edit text, hide header");
            }

            setHeaderHeight(getSupportActionBar().getHeight());
        }
    }

    /**
     * Resets the option pane header to the predefined value.
     */
    final void resetHeaderHeight() {
        if (optionsHeader != null) {
            setHeaderHeight(optionsTopPadding);
        }
    }

    /**
     * Returns true only when the height differs and a layout was requested; an equal height does
     * nothing.
     */
    boolean setHeaderHeight(int newHeightPx) {

        boolean invalidated = false;

        AbsListView.LayoutParams currentLayout = (AbsListView.LayoutParams) optionsHeader.getLayoutParams();
        if (currentLayout.height != newHeightPx) {
            currentLayout.height = newHeightPx;
            optionsHeader.requestLayout();
            invalidated = true;
        }

        return invalidated;
    }

    /**
     * Saves the camera position and moves the camera so that the selected item sits below the action bar.
     */
    private void focusSelectedItem(boolean addOptionsPadding) {

        // The camera position saved here is restored once by restoreCameraPosition.
        savedCameraPosition = map.getCameraPosition();
        final int actionBarHeight = getSupportActionBar().getHeight();

        final int targetScreenX = mapContainer.getWidth() / 2;
        // The target point is horizontally centred, half the header padding below the action bar.
        int targetScreenY = actionBarHeight + optionsTopPadding / 2;

        final LatLng position = selectedItem.getInfoMarker().getPosition();

        Projection projection = map.getProjection();
        Point markerPosition = projection.toScreenLocation(position);

        int xAdjust = targetScreenX - markerPosition.x;
        int yAdjust = targetScreenY - markerPosition.y;

        // Shifting the camera's screen point against the marker's offset moves the marker onto the
        // target. With width 1080, bar 168 and padding 400, the target is (540, 368); a marker at
        // (300, 900) gives an offset of (240, -532), so a camera point at (540, 960) moves to
        // (300, 1492).
        Point originalCameraPosition = projection.toScreenLocation(map.getCameraPosition().target);
        if (DEBUG) {
            Logger.logDebug(TAG, "camera starting from screen coords " + originalCameraPosition.x + "," + originalCameraPosition.y);
        }

        originalCameraPosition.x -= xAdjust;
        originalCameraPosition.y -= yAdjust;

        if (DEBUG) {
            Logger.logDebug(TAG, "moving map camera by: " + xAdjust + "," + yAdjust);
        }
        CameraUpdate update = CameraUpdateFactory.newLatLng(projection.fromScreenLocation(originalCameraPosition));

        // The flag only chooses between a 640 ms animation and an instant move.
        if (addOptionsPadding) {
            map.animateCamera(update, 640, null);
        } else {
            map.moveCamera(update);
        }
    }

    /**
     * Centers the camera on the selected item.
     */
    private void animateToSelected(int durationMs) {
        // Centres the info marker, which can sit at a tapped point on a route rather than at the
        // segment's middle.
        LatLng position = selectedItem.getInfoMarker().getPosition();
        map.animateCamera(CameraUpdateFactory.newLatLng(position), durationMs, null);
    }

    private void restoreCameraPosition(int durationMs) {
        // The saved position is used once and then cleared, so a second back press does not move
        // the camera again.
        if (savedCameraPosition != null) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(savedCameraPosition), durationMs, null);
            savedCameraPosition = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Logger.logDebug(TAG, "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.m_map_activity, menu);

        nextMenuItem = menu.findItem(R.id.m_menu_item_next);
        previousMenuItem = menu.findItem(R.id.m_menu_item_previous);

        MenuItem searchItem = menu.findItem(R.id.m_menu_item_search);
        // searchView is assigned only here, and the menu and filter code that follows relies on
        // it.
        searchView = (PlaceSearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnTextChangeListener(new SearchTextListener(this));

        searchView.getEditText().setOnFocusChangeListener(new SearchFocusListener(this, menu));

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (DEBUG) {
            Logger.logDebug(TAG, "onPrepareOptionsMenu");
        }

        // While the search field has focus, the place naming group is disabled.
        final boolean otherFocused = searchView.getEditText().hasFocus();

        if (optionsPaneVisible) {

            menu.setGroupVisible(R.id.m_menu_group_navigation, false);
            menu.setGroupVisible(R.id.m_menu_group_place_naming, optionsMode == 1);

            // Search is only shown for place options
            final MenuItem searchItem = menu.findItem(R.id.m_menu_item_search);
            searchItem.setVisible(optionsMode == 1);

            if (optionsMode == 1) {

                // Naming is enabled when the search field is not focused and either the place is
                // known or nearby places have arrived.
                menu.setGroupEnabled(R.id.m_menu_group_place_naming,
                        !otherFocused && (!selectedItem.getSegment().place.isUnknown()
                                || placeAdapter.getCountNearbyPlaces() > 0));

                final MenuItem editItem = menu.findItem(R.id.m_menu_item_edit);
                editItem.setTitle(placeAdapter.isEditMode() ? R.string.m_menu_item_place_edit_stop
                        : R.string.m_menu_item_place_edit_places);
            }

        } else {

            menu.setGroupVisible(R.id.m_menu_group_navigation, true);
            menu.setGroupVisible(R.id.m_menu_group_place_naming, false);

            // Enable next / previous based on the selected index
            if (mapItems != null) {
                // With 5 items, index 4 disables next and index 0 disables previous.
                nextMenuItem.setEnabled(selectedIndex + 1 < mapItems.size());
                previousMenuItem.setEnabled(selectedIndex > 0);
            } else if (DEBUG) {
                Logger.logWarning(TAG, "onPrepareOptionsMenu called but no items!");
            }

            final MenuItem searchItem = menu.findItem(R.id.m_menu_item_search);
            searchItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean handleMenuItem(MenuItem menuItem) {

        int id = menuItem.getItemId();
        boolean handled = true;

        // Home closes the screen; the navigation and clear items are handled here and return true.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.m_menu_item_previous) {
            showPrevious();
        } else if (id == R.id.m_menu_item_next) {
            showNext();
        } else if (id == R.id.m_menu_clear_name) {
            clearPlaceName();
        } else {
            // The edit item toggles the adapter's edit mode yet still reports unhandled, so the
            // superclass also receives it.
            if (id == R.id.m_menu_item_edit) {
                menuItem.setChecked(placeAdapter.toggleEditMode());
                invalidateOptionsMenu();
            }
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        if (handleMenuItem(menuItem)) {
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    public int getItemCount() {
        return mapItems.size();
    }

    public void showNext() {
        if (DEBUG) {
            Logger.logDebug(TAG, "next, current " + selectedIndex);
        }

        // The index is advanced before selectItem; setSelectedItem then sets it again from the
        // item's position in mapItems.
        if (selectedIndex >= 0 && (selectedIndex + 1) < getItemCount()) {
            selectItem(mapItems.get(++selectedIndex), true);
        }
    }

    public void showPrevious() {
        if (DEBUG) {
            Logger.logDebug(TAG, "prev, current " + selectedIndex);
        }

        // Requires a current index of 1 or more, so there is a previous item to step back to.
        if (selectedIndex > 0 && (selectedIndex - 1) < getItemCount()) {
            selectItem(mapItems.get(--selectedIndex), true);
        }
    }

    private void updateTitle(StorylineSegmentMap item) {
        getSupportActionBar().setTitle(item.getTitle());
    }

    private void updateInfoLabel(StorylineSegmentMap item, boolean animate) {

        // A null subtitle hides the label; otherwise the text is always updated, and the label is
        // shown only if it was hidden.
        String text = item.getSubtitle();
        boolean isVisible = infoLabel.getVisibility() == View.VISIBLE;

        if (text != null) {
            infoLabel.setText(text);
            if (!isVisible) {
                showInfoLabel(animate);
            }
        } else if (isVisible) {
            hideInfoLabel(animate);
        }
    }

    private void showInfoLabel(boolean animate) {

        infoLabel.setVisibility(View.VISIBLE);
        // Clears the offset left by a hide without animation, which pushed the label down by its
        // own height.
        infoLabel.setTranslationY(0);

        if (animate) {

            // Cancels a running hide so the two animations do not overlap.
            if (infoSlideOut != null) {
                infoSlideOut.cancel();
                infoSlideOut.reset();
            }

            if (infoSlideIn == null) {
                // Create animation on demand
                infoSlideIn = new TranslateAnimation(0.0f, 0.0f, infoLabel.getHeight(), 0.0f);
                // fillAfter keeps the label at the animation's end position.
                infoSlideIn.setFillAfter(true);
                infoSlideIn.setDuration(250L);
                infoSlideIn.setInterpolator(new AccelerateDecelerateInterpolator());
            }

            infoLabel.startAnimation(infoSlideIn);
        }
    }

    private void hideInfoLabel(boolean animate) {

        infoLabel.setVisibility(View.INVISIBLE);

        if (animate) {

            if (infoSlideIn != null) {
                infoSlideIn.cancel();
                infoSlideIn.reset();
            }

            if (infoSlideOut == null) {
                infoSlideOut = new TranslateAnimation(0.0f, 0.0f, 0.0f, infoLabel.getHeight());
                infoSlideOut.setFillAfter(true);
                infoSlideOut.setDuration(250L);
                infoSlideOut.setInterpolator(new AccelerateDecelerateInterpolator());
            }

            infoLabel.startAnimation(infoSlideOut);
        } else {
            // Without animation, the label is pushed down by its height; showInfoLabel resets that
            // offset.
            infoLabel.setTranslationY(infoLabel.getHeight());
        }
    }

    private void refreshOptionsMenu() {
        invalidateOptionsMenu();
    }

    void selectItem(StorylineSegmentMap item, boolean animate) {
        // A selection made through here always moves the camera to the item's bounds.
        setSelectedItem(item, true, animate);
    }

    private void setSelectedItem(StorylineSegmentMap item, boolean updateCamera, boolean animate) {

        // Returns when an item is already selected and equals the new one, so reselecting the
        // current item does nothing.
        if (!(selectedItem == null || !item.equals(selectedItem))) {
            return;
        }

        // indexOf gives -1 for an item that is not in mapItems.
        selectedIndex = mapItems.indexOf(item);

        StorylineSegmentMap previousItem = selectedItem;
        selectedItem = item;

        if (DEBUG) {
            Logger.logDebug(TAG, "set selected map item: " + selectedItem + ", at index: " + selectedIndex + ", map completed: " + mapReady);
        }

        // Before the map layout completes, the selection is stored and applied later through
        // pendingSelection.
        if (mapReady) {
            applySelection(previousItem, updateCamera, animate);
        } else {
            pendingSelection = new PendingPlaceAction(this, previousItem, updateCamera, animate);
        }
    }

    /**
     * Updates user interface and state to reflect a selection change event.
     * @param previousItem
     * @param updateCamera
     * @param animate
     */
    final void applySelection(StorylineSegmentMap previousItem, boolean updateCamera, boolean animate) {

        // Moves the info window from the old item to the new one before the camera, title, label
        // and menu are updated.
        if (previousItem != null) {
            previousItem.setInfoWindowShown(false);
        }

        selectedItem.setInfoWindowShown(true);

        if (updateCamera) {
            moveCameraToBounds(selectedItem.getBounds(), animate);
        }

        updateTitle(selectedItem);
        updateInfoLabel(selectedItem, animate);

        refreshOptionsMenu();

        // With the pane open, the camera follows the new item at once, and the saved camera
        // position is replaced.
        if (optionsPaneVisible) {
            focusSelectedItem(false);
        }
    }

    final void removeTouchBlocker() {
        if (touchBlocker != null) {
            View mapView = getSupportFragmentManager().findFragmentById(R.id.m_map).getView();
            // The blocker is removed and forgotten only when the fragment view exists; after that,
            // further calls do nothing.
            if (mapView != null) {
                ((ViewGroup) mapView).removeView(touchBlocker);
                touchBlocker = null;
            }
        }
    }

    private void addTouchBlocker() {

        ViewGroup mapFragment = (ViewGroup) getSupportFragmentManager().findFragmentById(R.id.m_map).getView();

        // Reuses an existing blocker and sizes it to fill the map view.
        if (touchBlocker == null) {
            touchBlocker = new StopTouchEventsView(this);
            FrameLayout.LayoutParams paddingLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            touchBlocker.setLayoutParams(paddingLayout);
        }

        mapFragment.addView(touchBlocker);
    }

    private void moveCameraToBounds(LatLngBounds bounds, boolean animate) {

        CameraUpdate update;

        // Bounds without extent: center on their midpoint.
        if (bounds.northeast.latitude <= bounds.southwest.latitude || bounds.northeast.longitude <= bounds.southwest.longitude) {

            update = CameraUpdateFactory.newLatLngZoom(new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2), 17.0f);

        } else {

            // Leaves a margin around the bounds, based on the action bar height.
            update = CameraUpdateFactory.newLatLngBounds(bounds, (int) Math.round(getSupportActionBar().getHeight() * 1.3));
        }

        if (DEBUG) {
            Logger.logDebug(TAG, "Camera update to " + bounds);
        }

        if (animate) {
            map.animateCamera(update);
        } else {
            map.moveCamera(update);
        }
    }

    // Loader callbacks
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only one loader exists, so the id is ignored; the query reads storylineUri with the
        // columns from ProjectionColumns.
        return new CursorLoader(this, storylineUri, ProjectionColumns.projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onSegmentsLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    void updateMarkerIcon(StorylineSegmentMap item, Bitmap previewIcon, boolean refreshMarker) {

        final Resources res = getResources();

        final StorylineItemModel seg = item.getSegment();

        // The marker shows an inverted copy of the preview icon.
        Bitmap iconSelect = BitmapUtils.invert(previewIcon);

        if (seg.place != null && (seg.place.isFoursquare() || seg.place.isFB())) {
            // FB icons are scaled to a base of 24 and Foursquare icons to 44 before density is
            // applied.
            int wh = seg.place.isFB() ? 24 : 44;
            iconSelect = BitmapUtils.scaleForDensity(iconSelect, wh, wh, displayMetrics);
        }

        try {
            Bitmap base = BitmapFactory.decodeResource(res, R.drawable.m_map_marker_icon);

            // The icon is centred horizontally and lifted by one eighth of the base height. A
            // 96×128 base with a 48×48 icon gives adjust -16, x 24 and y -16 + 40 = 24.
            int adjust = Math.round(-0.125f * base.getHeight());

            item.setIcon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.drawOverlay(res, base, iconSelect,
                    (base.getWidth() - iconSelect.getWidth()) / 2,
                    adjust + (base.getHeight() - iconSelect.getHeight()) / 2, iconSelect.getWidth(), iconSelect.getHeight())));

            // A marker that is already drawn is removed and added again so it shows the new icon.
            if (refreshMarker) {
                item.removeFromMap();
                item.addToMap(map);
            }

        } catch (Exception e) {
            Logger.logError(TAG, "setting map icon failed", e);
        }
    }

    private void clearMapItems() {

        // The list object is reused, and map.clear removes every marker and polyline before the
        // rebuild.
        if (mapItems != null) {
            mapItems.clear();
        } else {
            mapItems = new ArrayList<StorylineSegmentMap>();
        }

        map.clear();
    }

    private void loadStoryline(ArrayList<StorylineItemModel> items) {

        try {
            final GoogleMap mapModel = this.map;
            final Resources res = getResources();

            StorylineSegmentMap markerItem, selected = null;

            clearMapItems();

            int itemCount = items != null ? items.size() : 0;

            StorylineItemModel item;

            for (int i = 0; i < itemCount; i++) {

                item = items.get(i);

                // The selection is matched against positions in the source list, including
                // segments that end up not drawn.
                final boolean isSelected = (i == selectedIndex);

                final String type = item.segmentType;

                markerItem = new StorylineSegmentMap(this, res, item, isSelected);
                // Segments that addToMap does not draw are left out of mapItems and only logged.
                boolean rendered = markerItem.addToMap(mapModel);

                if (rendered) {
                    mapItems.add(markerItem);

                    if (isSelected) {
                        selected = markerItem;
                    }

                    // Facebook and Foursquare places have downloadable icons.
                    if ("place".equals(type)
                            && item.place != null
                            && (item.place.isFB() || item.place.isFoursquare())) {

                        final String url = item.place.icon(displayMetrics.densityDpi);

                        // Only http or https icon URLs are fetched through the disk cache, with a
                        // callback bound to this marker item.
                        if (url != null && url.startsWith("http")) {
                            imageCache.load(url, new ImageDownloadCallback(this, markerItem));
                        }
                    }
                } else if (DEBUG) {
                    Logger.logDebug(MapActivity.TAG, "Skipped unknown segment type: " + type);
                }
            }

            if (selected != null) {
                // The selection moves the camera without animation, or waits in pendingSelection
                // until the map is laid out.
                selectItem(selected, false);
            }

        } catch (Exception e) {
            // Any failure is logged, and the items drawn up to that point stay on the map.
            Logger.logError(MapActivity.TAG, "failed to initialize map" + e, e);
        }
    }

    public void onSegmentsLoaded(Loader<Cursor> cursorLoader, Cursor cursor) {

        // A load arriving while the screen is finishing is ignored.
        if (isFinishing()) {
            return;
        }

        if (cursor.moveToFirst()) {
            ArrayList<StorylineItemModel> items;
            try {
                // The first row's first column holds the day's segments as a JSON array; a parse
                // failure leaves the current map unchanged.
                JSONArray data = new JSONArray(cursor.getString(0));
                items = StorylineItemModel.parseSegments(this, data, targetDate, true);
            } catch (JSONException e) {
                Logger.logError(TAG, "failed to create json array from segments data", e);
                return;
            }

            // Each delivery clears and rebuilds every map item.
            loadStoryline(items);
        } else {
            Logger.logWarning(TAG, "no segment data found for " + storylineUri);
        }
    }

    void onSearchTextChanged(String newText) {

        if (DEBUG) {
            Logger.logDebug(TAG, "onPlaceSearchChange: " + newText);
        }

        // Local filtering happens on every change, while the network search is debounced: each
        // change removes the pending message 1 before posting another.
        if (placeAdapter != null) {
            placeAdapter.setUserTextEntry(newText);
            placeAdapter.getFilter().filter(newText);

            if (TextUtils.isEmpty(newText)) {
                placeAdapter.setUserTextEntry(null);

                handler.removeMessages(1);
                // Clearing the text posts message 1 with null after 300 ms.
                handler.sendMessageDelayed(handler.obtainMessage(1, null), 300L);
            } else if (newText.length() >= 3) {
                handler.removeMessages(1);
                handler.sendMessageDelayed(handler.obtainMessage(1, newText), 300L);
            }
        }
    }

    @Override
    public void onDialogConfirmed(DialogFragment dialog) {
        super.onDialogConfirmed(dialog);
    }

    @Override
    public void onDialogDismissed(DialogFragment dialog) {

        try {
            // The delete runs when the "tagDeletePlace" dialog is dismissed; every other dialog
            // goes to the superclass.
            if ("tagDeletePlace".equals(dialog.getTag())) {

                PlaceModel ref = new PlaceModel(dialog.getArguments().getString("place"));
                // expired is a copy, so ref stays the unchanged old place for the update.
                PlaceModel expired = new PlaceModel(ref);

                boolean removed = placeAdapter.removePlace(ref, true);

                if (!removed) {
                    Logger.logError(TAG, "place to remove was not removed from places adapter: " + ref);
                }

                // A template is only recorded in the session store; any other place gets an update
                // operation that marks it expired.
                if (ref.isTemplate()) {
                    sessionStore.addSelectedTemplatePlace(ref.type).applyChanges();
                } else {
                    expired.markExpired();

                    PlaceOperationBuilder pb = new PlaceOperationBuilder()
                            .withOldPlace(ref)
                            .withPlace(expired)
                            .update();

                    queryHandler.startInsert(0, null, OperationTable.contentUri, pb.build().toValues());
                }

                placeAdapter.setEditMode(false);
                // Returns before the superclass, so this dialog is fully handled here.
                return;
            }
        } catch (JSONException e) {
            throw new IllegalStateException("failed to parse place to delete", e);
        }

        super.onDialogDismissed(dialog);
    }

}
