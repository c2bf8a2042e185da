/*
 * Builds the rows of a day's storyline list from StorylineItemModel segments (moves, places and
 * off periods), plus an optional trailing loading row marked by one shared placeholder instance.
 * getView inflates or reuses a row, bindView fills its texts and icons and computes a row height
 * scaled from the segment's duration, and getView then applies that height to the row's layout
 * params. Place titles and pictures arrive later: PlaceResolveHandler sets titles from the
 * PlaceResolver, while DownloadHelper starts a PlaceImageTask that processes a downloaded bitmap
 * off the UI thread, stores it in the first-level LruCache and puts it on the row. Each callback
 * compares the ViewHolder's current position with the one captured when the request was made, so
 * results for a row that has since been rebound are dropped. A place manager and a first-level
 * cache are read without null checks when place rows are bound, so they should be supplied before
 * such rows appear.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.AppConfig;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.place.Place;
import com.allalix.moves.place.PlaceResolveListener;
import com.allalix.moves.place.PlaceResolver;
import com.allalix.moves.ui.model.ActivityModel;
import com.allalix.moves.ui.model.LocationModel;
import com.allalix.moves.ui.model.PlaceModel;
import com.allalix.moves.ui.model.StorylineItemModel;
import com.allalix.moves.util.BitmapUtils;
import com.allalix.moves.util.DateHelper;
import com.allalix.moves.util.DeviceInfo;
import com.allalix.moves.util.ImageDownloadListener;
import com.allalix.moves.util.ImageLoader2;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps a reference to the caller's segment list rather than a copy: the loading placeholder is
 * appended to and removed from that same list, so the caller's list changes too.
 */
public class SegmentsAdapter extends BaseAdapter {

    static final String TAG = Logger.tagFor(SegmentsAdapter.class);
    static final boolean LOCAL_LOGD = DeepLinks.debugMode;

    /**
     * Sentinel row compared by identity (==), never by equals; showLoadingIndicator only appends
     * it at the end, which is why every check looks at the last index. Its fields are never read
     * because getView returns the loading layout before any binding.
     */
    private static final StorylineItemModel LOADING_PLACEHOLDER = new StorylineItemModel();

    /**
     * Icon edge lengths in dip for category images; they are passed with the display metrics to
     * scaleForDensity both on a cache hit and after a download.
     */
    public static final int FOURSQUARE_ICON_SIZE_DIP = 44;
    public static final int FACEBOOK_ICON_SIZE_DIP = 24;

    /**
     * Per-row state stored as the view's tag: height is written by bindView and read by getView,
     * and position is rewritten on every getView so async callbacks can tell whether the row still
     * shows the segment they were started for.
     */
    public static class ViewHolder {
        TextView startTime;
        TextView endTime;
        TextView title;
        TextView activities;
        ImageView leftIcon;
        int height;
        int position;
        /**
         * True once the row's icon is final; cleared while a category or map image is still
         * pending, and set back to true by PlaceImageTask when it applies the image.
         */
        public boolean iconLoaded;
    }

    /**
     * Entry count for the lazily created cache; LruCache counts one unit per entry by default, so
     * this holds 30 bitmaps.
     */
    private static final int DEFAULT_FIRST_LEVEL_CACHE_SIZE = 30;

    /**
     * Fractions of the screen height in pixels; on a 1280 px tall screen activity rows range from
     * 88 to 400 px.
     */
    private static final float MIN_ACTIVITY_RELATIVE_HEIGHT = 0.06875F;
    private static final float MAX_ACTIVITY_RELATIVE_HEIGHT = 0.3125F;

    /**
     * On the same 1280 px screen, place and off rows range from 140 to 340 px.
     */
    private static final float MIN_PLACE_RELATIVE_HEIGHT = 0.109375F;
    private static final float MAX_PLACE_RELATIVE_HEIGHT = 0.265625F;

    /**
     * Duration ranges in seconds per activity type: a move at or below its minimum gets the
     * minimum row height, one at or above its maximum gets the maximum, and durations in between
     * are scaled linearly.
     */
    private static final int MIN_WALKING_DURATION = 5 * 60; // 5 minutes
    private static final int MAX_WALKING_DURATION = 75 * 60; // 75 minutes
    private static final int MIN_RUNNING_DURATION = 5 * 60; // 5 minutes
    private static final int MAX_RUNNING_DURATION = 90 * 60; // 90 minutes
    private static final int MIN_CYCLING_DURATION = 5 * 60; // 5 minutes
    private static final int MAX_CYCLING_DURATION = 120 * 60; // 120 minutes
    private static final int MIN_TRANSPORT_DURATION = 5 * 60; // 5 minutes
    private static final int MAX_TRANSPORT_DURATION = 180 * 60; // 180 minutes
    private static final int MIN_UNKNOWN_DURATION = 5 * 60; // 5 minutes
    private static final int MAX_UNKNOWN_DURATION = 180 * 60; // 180 minutes

    /**
     * Unknown places shorter than 600 s collapse to the mini place marker unless the segment is
     * both first and last; place and off durations are scaled against a range ending at 5 hours.
     */
    private static final int MIN_REAL_PLACE_DURATION = 10 * 60; // 10 minutes
    private static final int MAX_PLACE_DURATION = 5 * 60 * 60; // 5 hours

    private static final int MIN_DISPLAYABLE_ACTIVITY_DURATION = 0;
    /**
     * Zero lower bound used when scaling place and off durations into row heights.
     */
    private static final int MIN_DISPLAYABLE_PLACE_DURATION = 0;

    /**
     * Map id and marker file for the thumbnail request; medium and low density use the MDPI pair,
     * every other density the HDPI pair.
     */
    private static final String MAP_BOX_MAP_ID_HDPI = "YOUR_MAPBOX_MAP_ID_HDPI";
    private static final String MAP_BOX_MAP_ID_MDPI = "YOUR_MAPBOX_MAP_ID_MDPI";
    private static final String MAP_BOX_MARKER_HDPI = "marker.png";
    private static final String MAP_BOX_MARKER_MDPI = "marker-mdpi.png";
    /**
     * Filled in setMapBoxImage with map id, marker file, marker longitude and latitude, map centre
     * longitude and latitude, then pixel width and height; zoom is fixed at 15, and %% produces a
     * literal percent sign so the marker part reads %2F.
     */
    private static final String MAP_BOX_URI_TEMPLATE = "https://api.tiles.mapbox.com/v3/youraccount.%s/url-markers.example%%2F%s(%g,%g)/" +
            "%g,%g,15/%dx%d.png";
    /**
     * Divisors for the requested thumbnail size; any scale other than 1 makes PlaceImageTask
     * resize the result to mIconWidth by mMaxHeightPlace. Example: a 96 px wide icon at scale 0.75
     * requests 128 px, at 1.5 requests 64 px.
     */
    private static float MAP_BOX_SCALE_XXHDPI = 1.5F;
    private static float MAP_BOX_SCALE_XHDPI = 1F;
    private static float MAP_BOX_SCALE_HDPI = 0.75F;
    private static float MAP_BOX_SCALE_MDPI = 1F;
    private static float MAP_BOX_SCALE_LDPI = 0.75F;

    /**
     * Must be set through setPlaceManager before a place with an empty name or unknown type and a
     * location is bound, since bindView calls resolve on it directly.
     */
    private PlaceResolver mPlaceManager;
    private ArrayList<StorylineItemModel> mSegments;
    private LayoutInflater mInflater;
    private Context mContext;
    Resources mResources;
    final DisplayMetrics mDisplayMetrics;
    private Date mTargetDate;
    /**
     * Reused by bindView on every place bind to compute the day after mTargetDate; it is mutable
     * shared state touched only from bindView.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private DateFormat mTimeFormat;
    private ImageLoader2 mImageManager;
    /**
     * Keyed by URL for category icons and by "height,URL" for map thumbnails, and holds processed
     * bitmaps (inverted or rounded), not raw downloads. It stays null until setFirstLevelCache or
     * addToFirstLevelCache provides one, yet setCategoryImage and setMapBoxImage read it directly.
     */
    private LruCache<Object, Bitmap> mFirstLevelCache;
    int mIconWidth;
    int mCornerRadius;
    private int mActivityUnitTextSize;
    private int mActivityInsideUnitTextSize;
    private int mMinHeightActivity;
    private int mMaxHeightActivity;

    private int mMinHeightPlace;
    int mMaxHeightPlace;

    private int mMiniPlaceHeight;
    private boolean mIs12HourFormat;
    private String mMapBoxMapId;
    float mMapBoxScale;
    private String mMapBoxMarker;
    /**
     * When true, setSegments re-appends the loading row to the new list so it survives a data
     * refresh; cleared after that one use or when the row is hidden.
     */
    private boolean mStickySpinner;

    /**
     * Reads every size and density-dependent map setting once; the segment list may be null, in
     * which case getCount reports 0 rows.
     */
    public SegmentsAdapter(Context context, ArrayList<StorylineItemModel> segments, Date targetDate) {

        mSegments = segments;
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mResources = mContext.getResources();
        mTargetDate = targetDate;
        mDisplayMetrics = mContext.getResources().getDisplayMetrics();
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        mImageManager = ImageLoader2.getInstance();
        mIconWidth = mResources.getDimensionPixelSize(R.dimen.m_segments_pill_width);
        mCornerRadius = mResources.getDimensionPixelSize(R.dimen.m_segments_pill_corner_radius);
        mActivityUnitTextSize = mResources.getDimensionPixelSize(R.dimen.m_activity_duration_unit_text_size);
        mActivityInsideUnitTextSize = mResources.getDimensionPixelSize(R.dimen.m_activity_inside_duration_unit_text_size);

        // Bounds depend only on screen height so rows keep the same proportions across devices;
        // for example 0.06875 × 1920 gives 132 px.
        mMinHeightActivity = (int)(MIN_ACTIVITY_RELATIVE_HEIGHT * mDisplayMetrics.heightPixels);
        mMaxHeightActivity = (int)(MAX_ACTIVITY_RELATIVE_HEIGHT * mDisplayMetrics.heightPixels);

        mMinHeightPlace = (int)(MIN_PLACE_RELATIVE_HEIGHT * mDisplayMetrics.heightPixels);
        mMaxHeightPlace = (int)(MAX_PLACE_RELATIVE_HEIGHT * mDisplayMetrics.heightPixels);

        // Mini place rows take exactly the intrinsic height of their marker drawable.
        mMiniPlaceHeight = mResources.getDrawable(R.drawable.m_miniplace).getIntrinsicHeight();

        // Mirrors the user's 12/24 hour setting; only in 12-hour mode does formatTime post-process
        // the times.
        mIs12HourFormat = !android.text.format.DateFormat.is24HourFormat(context);
        // Low and medium density use the MDPI map and marker; every other density, including ones
        // not listed, uses the HDPI pair, with scale 1 in the default case.
        switch (mDisplayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_XXHIGH:
                mMapBoxMapId = MAP_BOX_MAP_ID_HDPI;
                mMapBoxScale = MAP_BOX_SCALE_XXHDPI;
                mMapBoxMarker = MAP_BOX_MARKER_HDPI;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                mMapBoxMapId = MAP_BOX_MAP_ID_HDPI;
                mMapBoxScale = MAP_BOX_SCALE_XHDPI;
                mMapBoxMarker = MAP_BOX_MARKER_HDPI;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                mMapBoxMapId = MAP_BOX_MAP_ID_HDPI;
                mMapBoxScale = MAP_BOX_SCALE_HDPI;
                mMapBoxMarker = MAP_BOX_MARKER_HDPI;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                mMapBoxMapId = MAP_BOX_MAP_ID_MDPI;
                mMapBoxScale = MAP_BOX_SCALE_MDPI;
                mMapBoxMarker = MAP_BOX_MARKER_MDPI;
                break;
            case DisplayMetrics.DENSITY_LOW:
                mMapBoxMapId = MAP_BOX_MAP_ID_MDPI;
                mMapBoxScale = MAP_BOX_SCALE_LDPI;
                mMapBoxMarker = MAP_BOX_MARKER_MDPI;
                break;
            default:
                mMapBoxMapId = MAP_BOX_MAP_ID_HDPI;
                mMapBoxScale = 1F;
                mMapBoxMarker = MAP_BOX_MARKER_HDPI;
                break;
        }

        // set where to store images
        File cacheDir = DeviceInfo.getCacheDir(context);
        // Failure is only logged; construction continues either way.
        boolean result = mImageManager.setCacheDirectory(cacheDir);
        if (!result) {
            Log.e(TAG, "cannot set the image cache directory " + cacheDir);
        }
    }

    /**
     * Empties the previous cache before dropping it; passing null leaves the adapter without a
     * cache until addToFirstLevelCache creates a default one.
     */
    public void setFirstLevelCache(LruCache<Object, Bitmap> cache) {
        if (mFirstLevelCache != null)
            mFirstLevelCache.evictAll();
        mFirstLevelCache = cache;
    }

    /**
     * Animated variant: appends the loading row and notifies the list right away.
     */
    public void showLoadingIndicator(boolean sticky) {
        showLoadingIndicator(true, sticky);
    }

    /**
     * Records the sticky flag before the early return, so even when nothing is appended (null
     * list, empty list or placeholder already last) a later setSegments can still add the row.
     * With animated false the list changes without notifyDataSetChanged, leaving notification to
     * the caller.
     */
    public void showLoadingIndicator(boolean animated, boolean sticky) {
        mStickySpinner = sticky;
        if (mSegments == null || mSegments.isEmpty() || mSegments.get(mSegments.size() - 1) == LOADING_PLACEHOLDER) {
            if (LOCAL_LOGD) Logger.logDebug(TAG, "not showing loading indicator since there are no segments or already" +
                    "showing, targetDate: " + mTargetDate + ", segments" + mSegments);
            return;
        }
        if (LOCAL_LOGD) Logger.logDebug(TAG, "showing loading indicator, targetDate: " + mTargetDate);
        mSegments.add(LOADING_PLACEHOLDER);
        if (animated) {
            notifyDataSetChanged();
        }

    }

    /**
     * Removes the trailing placeholder and clears the sticky flag so the next setSegments does not
     * bring it back; with no placeholder present it only logs.
     */
    public void hideLoadingIndicator() {
        // Diagnostic logging sits in a try so an exception while building the message cannot stop
        // the indicator from being hidden.
        if (LOCAL_LOGD) try {
            Logger.logDebug(TAG, "hiding loading indicator, mTargetDate: " + mTargetDate +
                    ", num segments: " + (mSegments != null ? mSegments.size() : 0) + ", last segment is spinner: " +
                    (mSegments != null && !mSegments.isEmpty() ? (mSegments.get(mSegments.size() - 1) == LOADING_PLACEHOLDER) :
                            false));
        } catch (Exception e) {
            Logger.logError(TAG, "error while debugging hideLoadingIndicator", e);
        }
        if (hasLoadingIndicator()) {
            mSegments.remove(mSegments.size() - 1);
            mStickySpinner = false;
            notifyDataSetChanged();
        } else {
            if (LOCAL_LOGD) Logger.logDebug(TAG, "no loading indicator to hide, " + mTargetDate);
        }
    }

    private boolean hasLoadingIndicator() {
        return mSegments != null && !mSegments.isEmpty() && mSegments.get(mSegments.size() - 1) == LOADING_PLACEHOLDER;
    }

    public void setPlaceManager(PlaceResolver placeManager) {
        mPlaceManager = placeManager;
    }

    /**
     * Replaces the list reference; a sticky spinner is appended to the new list without its own
     * notification, and the single notifyDataSetChanged covers both changes. Example: sticky set
     * and 5 new segments gives 6 rows with the loading row last; an empty new list gets no loading
     * row and the flag is still cleared.
     */
    public void setSegments(ArrayList<StorylineItemModel> segments) {
        mSegments = segments;
        if (mStickySpinner) {
            showLoadingIndicator(false, mStickySpinner);
            mStickySpinner = false;
        }
        notifyDataSetChanged();
    }

    public ArrayList<StorylineItemModel> getSegments() {
        return mSegments;
    }

    /**
     * Returning false makes the list consult isEnabled for each row.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * A place row is clickable only when its place has a location, a move row only when its track
     * has at least two points; loading and off rows are never enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        boolean enabled = false;
        if (mSegments != null && position >= 0 && position < getCount()) {
            StorylineItemModel segment = mSegments.get(position);
            if (segment != LOADING_PLACEHOLDER) {
                String segmentType = segment.segmentType;
                if (("place".equals(segmentType) && segment.place != null && segment.place.location != null) ||
                        ("move".equals(segmentType) && segment.track != null && segment.track.size() > 1)) {
                    enabled = true;
                }
            }
        }
        return enabled;
    }

    /**
     * Views are recycled per view type, so a loading view is not handed back as convertView for a
     * segment row and the ViewHolder cast from the tag holds.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        StorylineItemModel segmentItem = mSegments.get(position);

        if (segmentItem == LOADING_PLACEHOLDER) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.m_snippet_segment_list_item_loading, parent, false);
            }
            return convertView;
        }

        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.m_snippet_segment_list_item, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.startTime = (TextView) convertView.findViewById(R.id.m_starttime);
            viewHolder.endTime = (TextView) convertView.findViewById(R.id.m_endtime);
            viewHolder.title = (TextView) convertView.findViewById(R.id.m_title);
            viewHolder.activities = (TextView) convertView.findViewById(R.id.m_activities);
            viewHolder.leftIcon = (ImageView) convertView.findViewById(R.id.m_icon);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Written before binding so callbacks created inside bindView capture this position, while
        // older callbacks still holding this holder see a mismatch.
        viewHolder.position = position;

        bindView(convertView, viewHolder, segmentItem);

        // Pushes the height chosen by bindView into the list's layout params; a row without
        // AbsListView params gets new full-width ones.
        ViewGroup.LayoutParams lp = convertView.getLayoutParams();
        if (lp != null && lp instanceof AbsListView.LayoutParams) {
            if (lp.height != viewHolder.height) {
                lp.height = viewHolder.height;
            }
            convertView.requestLayout();
        } else {
            lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewHolder.height);
            convertView.setLayoutParams(lp);
        }

        if (LOCAL_LOGD) Logger.logDebug(TAG, "segment " + position + " height set to: " + viewHolder.height);

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return mSegments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return mSegments != null ? mSegments.size() : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return (mSegments.get(position) == LOADING_PLACEHOLDER) ? 1 : 0;
    }

    /**
     * Fills every view the row shows and sets viewHolder.height; each branch resets title, icon
     * and background because the holder may still carry another segment's state. Segment types
     * other than move, place and off throw IllegalArgumentException.
     */
    private void bindView(View view, ViewHolder viewHolder, StorylineItemModel segment) {
        String segmentType = segment.segmentType;
        // Hidden by default; only the place branch may show it again through
        // formatInPlaceActivities.
        viewHolder.activities.setVisibility(View.GONE);

        // Assumed loaded unless an image request below is left pending.
        viewHolder.iconLoaded = true;

        // Null text clears times left over from a previously bound segment.
        viewHolder.startTime.setText(segment.showStartTime ? formatStartTime(segment) : null);
        viewHolder.endTime.setText(segment.showEndTime ? formatEndTime(segment) : null);

        // Each known activity type picks its title string, colour, bar drawable and duration range
        // before the shared height calculation below.
        if ("move".equals(segmentType)) {
            String activityType = segment.activityType;
            int activityIcon;
            int minDuration;
            int maxDuration;
            if ("wlk".equals(activityType)) {
                String title = mResources.getString(R.string.m_segment_walk_title,
                        DateHelper.formatDuration(mResources, null, segment.totalSeconds, true));
                viewHolder.title.setText(createActivitySpannable(mResources, title, R.color.m_activity_wlk_color,
                        mActivityUnitTextSize));
                activityIcon = R.drawable.m_segment_activity_vbar_walk;
                minDuration = MIN_WALKING_DURATION;
                maxDuration = MAX_WALKING_DURATION;
            } else if ("run".equals(activityType)) {
                String title = mResources.getString(R.string.m_segment_running_title,
                        DateHelper.formatDuration(mResources, null, segment.totalSeconds, true));
                viewHolder.title.setText(createActivitySpannable(mResources, title, R.color.m_global_color_run,
                        mActivityUnitTextSize));
                activityIcon = R.drawable.m_segment_activity_vbar_run;
                minDuration = MIN_RUNNING_DURATION;
                maxDuration = MAX_RUNNING_DURATION;
            } else if ("cyc".equals(activityType)) {
                String title = mResources.getString(R.string.m_segment_cycling_title,
                        DateHelper.formatDuration(mResources, null, segment.totalSeconds, true));
                viewHolder.title.setText(createActivitySpannable(mResources, title, R.color.m_global_color_cycle,
                        mActivityUnitTextSize));
                activityIcon = R.drawable.m_segment_activity_vbar_cycle;
                minDuration = MIN_CYCLING_DURATION;
                maxDuration = MAX_CYCLING_DURATION;
            } else if ("trp".equals(activityType)) {
                String title = mResources.getString(R.string.m_segment_transport_title,
                        DateHelper.formatDuration(mResources, null, segment.totalSeconds, true));
                viewHolder.title.setText(createActivitySpannable(mResources, title, R.color.m_global_color_transport,
                        mActivityUnitTextSize));
                activityIcon = R.drawable.m_segment_activity_vbar_transport;
                minDuration = MIN_TRANSPORT_DURATION;
                maxDuration = MAX_TRANSPORT_DURATION;
            } else if ("062".equals(activityType)) {
                String title = mResources.getString(R.string.m_segment_airplane_title,
                        DateHelper.formatDuration(mResources, null, segment.totalSeconds, true));
                viewHolder.title.setText(createActivitySpannable(mResources, title, R.color.m_global_color_transport,
                        mActivityUnitTextSize));
                activityIcon = R.drawable.m_segment_activity_vbar_transport;
                minDuration = MIN_TRANSPORT_DURATION;
                maxDuration = MAX_TRANSPORT_DURATION;
            } else {
                // Debug builds fail fast on an unrecognised activity type; other builds fall back
                // to the unknown title without a coloured span.
                if (AppConfig.DEFAULT.isDebugBuild()) {
                    throw new IllegalArgumentException("don't know what to do with activity type: " + activityType);
                }
                viewHolder.title.setText(mResources.getString(R.string.m_segment_unknown_title,
                        DateHelper.formatDuration(mResources, null, segment.totalSeconds, true)));
                activityIcon = R.drawable.m_segment_activity_vbar_unknown;
                minDuration = MIN_UNKNOWN_DURATION;
                maxDuration = MAX_UNKNOWN_DURATION;
            }
            int minHeight;
            minHeight = mMinHeightActivity;
            // Linear map of duration onto the activity height range, clamped at both ends. Example
            // on a 1280 px screen: a 40 minute walk (2400 s) gives 88 + (2400 − 300) × 312 / 4200
            // = 88 + 156 = 244 px, while a 2 minute walk computes to about 75 and is clamped to
            // 88.
            viewHolder.height = Math.min(Math.max(
                    minHeight + Math.round((segment.totalSeconds - minDuration) * (mMaxHeightActivity - minHeight) /
                            (maxDuration - minDuration)), minHeight), mMaxHeightActivity);

            viewHolder.title.setTextAppearance(mContext, R.style.TextAppearance_Moves_Activity);
            viewHolder.leftIcon.setBackgroundResource(activityIcon);
            // A transparent image lets the bar background show and clears any icon left by a
            // recycled row.
            viewHolder.leftIcon.setImageResource(android.R.color.transparent);
            view.setBackgroundResource(R.drawable.m_segment_bg);

        } else if ("place".equals(segmentType)) {

            // The day after mTargetDate is the upper clamp and mTargetDate itself the lower one.
            mCalendar.setTime(mTargetDate);
            mCalendar.add(Calendar.DATE, 1);
            Date tomorrow = mCalendar.getTime();
            PlaceModel place = segment.place;
            String title = null;

            Date startTime = segment.startTime;
            Date endTime = segment.endTime;
            // An open-ended place gets an end derived from its duration, which is in milliseconds
            // here, as in the off branch where it is divided by 1000; startTime must be non-null.
            if (endTime == null) {
                endTime = new Date();
                endTime.setTime(startTime.getTime() + segment.getDuration());
            }

            // clamp the place to the target day
            if (startTime.before(mTargetDate)) startTime = mTargetDate;
            // Keeps the duration non-negative when the whole place ended before the target day.
            if (endTime.before(startTime)) endTime = startTime;
            if (endTime.after(tomorrow)) endTime = tomorrow;
            // Example: a stay from 22:00 the day before until 07:30 counts only from midnight,
            // giving 27000 s.
            long placeDuration = (endTime.getTime() - startTime.getTime()) / 1000;
            // Short unknown places collapse to a thin marker row unless the segment is the day's
            // only one; the early return skips title lookup, icons and in-place activities, so
            // everything visible is cleared here.
            if ("unknown".equals(place.type) && placeDuration < MIN_REAL_PLACE_DURATION &&
                    !(segment.first && segment.last)) {
                viewHolder.title.setText(null);
                viewHolder.leftIcon.setImageResource(android.R.color.transparent);
                viewHolder.leftIcon.setBackgroundResource(R.drawable.m_miniplace);
                viewHolder.startTime.setText(null);
                viewHolder.endTime.setText(null);
                viewHolder.height = mMiniPlaceHeight;
                view.setBackgroundResource(R.drawable.m_segment_bg);
                return;
            } else {
                if (segment.first) {
                    // don't count the first 7 hours of the day
                    placeDuration -= 7 * 60 * 60;
                    // Floored at zero so a first place ending before 07:00 gets the minimum
                    // height. Example: midnight to 09:00 is 32400 s, minus 25200 leaves 7200 s.
                    if (placeDuration < 0) placeDuration = 0;
                }
                long minDuration = MIN_DISPLAYABLE_PLACE_DURATION;
                long maxDuration = MAX_PLACE_DURATION;
                // Same clamped linear map over 0 to 5 h; placeDuration is a long, so the division
                // is integer. Example on a 1280 px screen: 7200 s gives 140 + 7200 × 200 / 18000 =
                // 220 px, and anything from 5 h up gets 340 px.
                viewHolder.height = Math.min(Math.max(
                        mMinHeightPlace + Math.round(((placeDuration - minDuration) * (mMaxHeightPlace - mMinHeightPlace)) /
                                (maxDuration - minDuration)), mMinHeightPlace), mMaxHeightPlace);
            }

            // Unnamed or unknown places are looked up by location: the resolver may answer at
            // once, otherwise the title stays null until PlaceResolveHandler sets it for this
            // holder.
            if (TextUtils.isEmpty(place.name) || "unknown".equals(place.type)) {
                if (place.location != null) {
                    LocationModel loc = place.location;
                    Place placeInfo = mPlaceManager.resolve(segment, loc.latitude, loc.longitude,
                            new PlaceResolveHandler(this, viewHolder));
                    if (placeInfo != null) {
                        title = getTitleForPlace(placeInfo);
                    }
                } else {
                    title = mResources.getString(R.string.m_segment_unknown_place);
                }
                viewHolder.title.setTextAppearance(mContext, R.style.TextAppearance_Moves_Place_Unknown);
            } else {
                viewHolder.title.setTextAppearance(mContext, R.style.TextAppearance_Moves_Place);
                title = place.name;
            }

            // The rounded-rectangle background is set first; for map thumbnails setMapBoxImage or
            // PlaceImageTask later replace it with the map bitmap.
            viewHolder.leftIcon.setBackgroundResource(R.drawable.m_segment_place_roundrect);
            int icon;
            if ("home".equals(place.type)) {
                icon = R.drawable.m_ic_marker_home;
            } else if ("work".equals(place.type)) {
                icon = R.drawable.m_ic_marker_work;
            } else if ("school".equals(place.type)) {
                icon = R.drawable.m_ic_marker_school;
            } else {
                // The category image URL is chosen for the screen density; a null URL or a false
                // result from setCategoryImage shows the dark placeholder marker.
                if (place.isFoursquare() || place.isFB()) {
                    String url = place.icon(mDisplayMetrics.densityDpi);
                    boolean loaded = url != null && setCategoryImage(viewHolder, place.isFoursquare(), place.isFB(), url);
                    if (loaded) {
                        // -1 tells the code below not to overwrite the image that setCategoryImage
                        // has set or will set.
                        icon = -1;
                    } else {
                        if (LOCAL_LOGD) Logger.logDebug(TAG, "setting placeholder for url: " + url);
                        icon = R.drawable.m_ic_marker_placeholder_dark;
                    }
                } else {
                    if (place.location != null) {
                        // When setMapBoxImage returns true the icon is made transparent so the
                        // background shows; when it returns false a loading marker is shown and
                        // iconLoaded is cleared.
                        if (setMapBoxImage(viewHolder, place)) {
                            icon = android.R.color.transparent;
                        } else {
                            icon = R.drawable.m_segment_marker_map_loading;
                            viewHolder.iconLoaded = false;
                        }
                    } else {
                        icon = android.R.color.transparent;
                        Logger.logWarning(TAG, "Unknown place with no location: " + place.type + " " + place);
                    }
                }

            }
            // Only a non-null array can make the view visible; formatInPlaceActivities shows it
            // only if some walk, run or cycle lasts at least 5 minutes.
            if (segment.inPlaceActivities != null) {
                viewHolder.activities.setTextAppearance(mContext, R.style.TextAppearance_Moves_Activity_Inside);
                formatInPlaceActivities(mResources, segment.inPlaceActivities, viewHolder.activities, mActivityInsideUnitTextSize);
            }
            viewHolder.title.setText(title);
            view.setBackgroundResource(R.drawable.m_segment_bg);
            // -1 icon means that the category image is handled by setCategoryImage
            if (icon != -1) {
                viewHolder.leftIcon.setImageResource(icon);
            }

        } else if ("off".equals(segmentType)) {
            // getDuration is in milliseconds; converted to seconds for both the title and the
            // height.
            long duration = segment.getDuration() / 1000;

            viewHolder.title.setTextAppearance(mContext, R.style.TextAppearance_Moves_Off);
            String title = mResources.getString(R.string.m_segment_moves_off,
                    DateHelper.formatDuration(mResources, null, duration, true));
            viewHolder.title.setText(createActivitySpannable(mResources, title,
                    R.color.m_segment_movesoff_text_color, mActivityUnitTextSize));

            long minDuration = MIN_DISPLAYABLE_PLACE_DURATION;
            long maxDuration = MAX_PLACE_DURATION;

            // The title is built before the 7 hour deduction, so it shows the full off time while
            // the height uses the reduced one. Example: a first off period of 10 h reads 10 h but
            // is sized as 3 h, 140 + 10800 × 200 / 18000 = 260 px on a 1280 px screen.
            if (segment.first) {
                duration -= 7 * 60 * 60;
                if (duration < 0) duration = 0;
            }

            viewHolder.height = Math.min(Math.max(
                    mMinHeightPlace + Math.round(((duration - minDuration) * (mMaxHeightPlace - mMinHeightPlace)) /
                            (maxDuration - minDuration)), mMinHeightPlace), mMaxHeightPlace);

            viewHolder.leftIcon.setBackgroundResource(R.drawable.m_segment_none);
            viewHolder.leftIcon.setImageResource(android.R.color.transparent);
            view.setBackgroundResource(R.drawable.m_segment_offtime_bg);
        } else {
            throw new IllegalArgumentException("don't know how to handle segment type: " + segmentType);
        }


    }

    /**
     * On a cache hit the stored inverted bitmap is scaled for density and shown at once, and true
     * is returned; on a miss iconLoaded is cleared, a download keyed by the URL is handed to
     * ImageLoader2 with a DownloadHelper, and the loader's result is returned. The holder's
     * position is passed as the loader's first argument.
     */
    private boolean setCategoryImage(ViewHolder viewHolder, boolean foursquare, boolean fb, String url) {
        // check cache registered by this adapter
        boolean imageLoaded = false;
        Bitmap bitmap = mFirstLevelCache.get(url);
        int iconSize = fb ? FACEBOOK_ICON_SIZE_DIP : FOURSQUARE_ICON_SIZE_DIP;
        if (bitmap != null) {
            if (LOCAL_LOGD) Logger.logDebug(TAG, "1st level cache hit for url: " + url);
            bitmap = BitmapUtils.scaleForDensity(bitmap, iconSize, iconSize, mDisplayMetrics);
            viewHolder.leftIcon.setImageBitmap(bitmap);
            imageLoaded = true;
        } else {
            if (LOCAL_LOGD) Logger.logDebug(TAG, "submitting image to load, url: " + url);
            viewHolder.iconLoaded = false;
            imageLoaded = mImageManager.load(String.valueOf(viewHolder.position), url,
                    new DownloadHelper(this, viewHolder, foursquare, fb, url));
        }
        return imageLoaded;
    }

    /**
     * Builds the static map request for the place and looks for an already rounded bitmap under
     * "height,URL"; the height is part of the key because PlaceImageTask rounds the bitmap to the
     * row height, so rows of different heights for one place get separate entries.
     */
    private boolean setMapBoxImage(ViewHolder viewHolder, PlaceModel place) {
        // The map centre sits deltaLat degrees north of the marker, so the marker appears below
        // the middle of the thumbnail; below high density the offset is halved to 0.00035.
        double deltaLat = 0.0007;
        // smaller offset below high density
        if (mDisplayMetrics.densityDpi < DisplayMetrics.DENSITY_HIGH) deltaLat /= 2;
        // Locale.US keeps decimal points in the coordinates whatever the device locale. The
        // requested size is the on-screen size divided by the scale, e.g. 96 × 340 px at scale
        // 0.75 requests 128 × 453.
        String placeHolderUrl = String.format(Locale.US, MAP_BOX_URI_TEMPLATE, mMapBoxMapId, mMapBoxMarker, place.location.longitude,
                place.location.latitude, place.location.longitude, place.location.latitude + deltaLat,
                Math.round(mIconWidth / mMapBoxScale), Math.round(mMaxHeightPlace / mMapBoxScale));
        String cacheKey = String.format(Locale.US, "%d,%s", viewHolder.height, placeHolderUrl);
        if (LOCAL_LOGD) Logger.logDebug(TAG, "setMapBoxImage: pos: " + viewHolder.position + ", name: " + place.name + ", key: " + cacheKey);
        Bitmap bitmap = mFirstLevelCache.get(cacheKey);
        boolean imageLoaded = false;
        if (bitmap != null) {
            if (LOCAL_LOGD) Logger.logDebug(TAG, "setMapBoxImage: 1st level cache hit for key: " + cacheKey);
            // A cache hit is shown at once as the background; bindView then sets a transparent
            // image over it.
            viewHolder.leftIcon.setBackgroundDrawable(new BitmapDrawable(mResources, bitmap));
            imageLoaded = true;
        } else {
            imageLoaded = mImageManager.load(String.valueOf(viewHolder.position), placeHolderUrl,
                    new DownloadHelper(this, viewHolder, false, false, cacheKey));
        }
        return imageLoaded;
    }

    /**
     * Uses the device's time format; in 12-hour mode formatTime decides whether the AM/PM marker
     * is kept.
     */
    private String formatStartTime(StorylineItemModel segment) {
        String result = mTimeFormat.format(segment.startTime);
        if (mIs12HourFormat) {
            result = formatTime(result, segment.showStartAMPM);
        }
        return result;
    }

    private String formatEndTime(StorylineItemModel segment) {
        String result = mTimeFormat.format(segment.endTime);
        if (mIs12HourFormat) {
            result = formatTime(result, segment.showEndAMPM);
        }
        return result;
    }

    /**
     * Relies on the first space separating the time from its marker. Example: "9:05 PM" becomes
     * "9:05" with a line break before "PM" when showAMPM is set, and "9:05" otherwise; a string
     * with no space comes back unchanged.
     */
    private static String formatTime(String text, boolean showAMPM) {
        if (LOCAL_LOGD)
            Logger.logDebug(TAG, "format startTime " + text + ", showAMPM: " + showAMPM);
        if (showAMPM) {
            text = text.replaceFirst(" ", "\n");
        } else {
            int idx = text.indexOf(" ");
            if (idx != -1) {
                text = text.substring(0, idx);
            }
        }
        return text;
    }

    /**
     * Colours everything before the first digit run and shrinks the text between and after digit
     * runs, leaving the numbers at full size. Example: in "Walked 1 h 25 min" the text before 1 is
     * coloured, while " h " and " min" get secondUnitTextSize. Text with no digits is returned
     * without spans.
     */
    private static Spannable createActivitySpannable(Resources resources, CharSequence text,
                                                     int colorId, int secondUnitTextSize) {
        if (LOCAL_LOGD) Logger.logDebug(TAG, "create activity spannable from: " + text);
        SpannableString ss = new SpannableString(text);
        Pattern p = Pattern.compile("[0-9]+");
        Matcher m = p.matcher(text);
        if (!m.find()) {
            return ss;
        }
        ss.setSpan(new ForegroundColorSpan(resources.getColor(colorId)), 0, m.start(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        int end = m.end();
        while (m.find()) {
            ss.setSpan(new AbsoluteSizeSpan(secondUnitTextSize), end, m.start(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            end = m.end();
        }
        int len = text.length();
        if (end < len) {
            ss.setSpan(new AbsoluteSizeSpan(secondUnitTextSize), end, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    /**
     * Returns the bitmap previously stored under the key, or null; a null key or bitmap is
     * ignored, which keeps failed PlaceImageTask results out of the cache. Creates a 30-entry
     * cache if none was supplied.
     */
    final Bitmap addToFirstLevelCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null)
            return null;
        if (mFirstLevelCache == null) {
            mFirstLevelCache = new LruCache<Object, Bitmap>(DEFAULT_FIRST_LEVEL_CACHE_SIZE);
        }
        return mFirstLevelCache.put(key, bitmap);
    }

    /**
     * Unnamed results fall back to the unknown-place string; a nameType of 1 shows the name as is,
     * and any other value wraps it in the address template.
     */
    final String getTitleForPlace(Place placeInfo) {
        if (placeInfo == null || TextUtils.isEmpty(placeInfo.name)) {
            return mResources.getString(R.string.m_segment_unknown_place);
        } else if (placeInfo.nameType == 1) {
            return placeInfo.name;
        } else {
            return mResources.getString(R.string.m_segment_place_by_address, placeInfo.name);
        }
    }

    /**
     * Joins one coloured line per walk, run or cycle activity of at least 5 minutes, separated by
     * line breaks, and skips other types. Example: 299 s is 4 whole minutes and is dropped, while
     * 300 s is kept.
     */
    private static void formatInPlaceActivities(Resources resources, ActivityModel[] activities, TextView view, int unitTextSize) {
        CharSequence text = null;
        for (ActivityModel activity: activities) {
            String type = activity.type;

            int duration = activity.totalTime; // all these are seconds
            if (duration / 60 < 5) continue; // remove what's less than 5 minutes

            CharSequence act = null;
            if ("wlk".equals(type)) {
                String message = resources.getString(R.string.m_inplace_activity_walk,
                        DateHelper.formatDuration(resources, null, duration, true));
                act = createActivitySpannable(resources, message, R.color.m_global_color_walk, unitTextSize);
            } else if ("run".equals(type)) {
                String message = resources.getString(R.string.m_inplace_activity_run,
                        DateHelper.formatDuration(resources, null, duration, true));
                act = createActivitySpannable(resources, message, R.color.m_global_color_run, unitTextSize);
            } else if ("cyc".equals(type)) {
                String message = resources.getString(R.string.m_inplace_activity_cycle,
                        DateHelper.formatDuration(resources, null, duration, true));
                act = createActivitySpannable(resources, message, R.color.m_global_color_cycle, unitTextSize);
            }
            if (act != null) {
                if (text == null) text = act;
                else text = TextUtils.concat(text, "\n", act);
            }
        }
        // Hides the view when nothing qualified, so a recycled row shows no stale activities.
        if (text == null) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }

    /**
     * Post-processes a downloaded bitmap on a worker thread, then on the UI thread caches it and
     * applies it to the row if the holder still shows the same position. Holder, position and
     * height are captured at construction, before the row can be rebound.
     */
    private static final class PlaceImageTask extends AsyncTask<Object, Object, Bitmap> {

        private Bitmap mRawBitmap;
        private ViewHolder mViewHolder;
        private int mPosition;
        private boolean mIsFoursquare;
        private String mCacheKey;
        private boolean mIsFB;
        private int mHeight;
        final SegmentsAdapter adapter;

        public PlaceImageTask(SegmentsAdapter adapter, Bitmap rawBitmap, ViewHolder viewHolder, int position, boolean isFoursquare,
                              boolean isFB, String cacheKey) {
            this.adapter = adapter;

            mRawBitmap = rawBitmap;
            mViewHolder = viewHolder;
            mPosition = position;
            mIsFoursquare = isFoursquare;
            mCacheKey = cacheKey;
            mIsFB = isFB;
            mHeight = viewHolder.height;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            Bitmap bitmap;
            // Category icons are only colour-inverted; the inverted bitmap is what gets cached,
            // and density scaling happens when it is displayed.
            if (mIsFoursquare || mIsFB) {
                bitmap = BitmapUtils.invert(mRawBitmap);
            } else {
                // A scale other than exactly 1 means the map was requested at a different size, so
                // it is resized back to the on-screen width and the maximum place height before
                // rounding.
                if (adapter.mMapBoxScale < 1 || adapter.mMapBoxScale > 1) {
                    if (LOCAL_LOGD) Logger.logDebug(TAG, "setMapBoxImage: scaling from " + mRawBitmap.getWidth() + "x" +
                            mRawBitmap.getHeight() + " to " + adapter.mIconWidth + "x" + adapter.mMaxHeightPlace);
                    mRawBitmap = Bitmap.createScaledBitmap(mRawBitmap, adapter.mIconWidth, adapter.mMaxHeightPlace, true);
                }
                // Uses the holder's height taken when the task was created. It is expected to match
                // the height in mCacheKey, since the row's position is checked before the task starts.
                bitmap = BitmapUtils.createRoundedBitmap(mRawBitmap, adapter.mIconWidth, mHeight, adapter.mCornerRadius);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Cached even when the row has moved on, so the next bind of that segment hits the
            // cache; addToFirstLevelCache ignores a null result.
            adapter.addToFirstLevelCache(mCacheKey, bitmap);
            // Position equality is how recycling is detected, since getView rewrites the holder's
            // position each time it rebinds the holder.
            if (mViewHolder.position == mPosition && bitmap != null) {
                mViewHolder.iconLoaded = true;
                if (mIsFoursquare || mIsFB) {
                    int iconSize = mIsFB ? FACEBOOK_ICON_SIZE_DIP : FOURSQUARE_ICON_SIZE_DIP;
                    bitmap = BitmapUtils.scaleForDensity(bitmap, iconSize, iconSize, adapter.mDisplayMetrics);
                    mViewHolder.leftIcon.setImageBitmap(bitmap);
                } else {
                    // Clears the loading marker image so the rounded map background shows.
                    mViewHolder.leftIcon.setImageResource(android.R.color.transparent);
                    mViewHolder.leftIcon.setBackgroundDrawable(new BitmapDrawable(adapter.mResources, bitmap));
                }
            } else {
                if (LOCAL_LOGD) Logger.logDebug(TAG, "adapter view already recycled, not setting, pos: " + mPosition +
                        ", cacheKey: " + mCacheKey);
            }
        }
    }

    /**
     * Delivers resolver results to the title of the row it was created for; failure and error both
     * show the unknown-place string, and each callback does nothing if the holder now shows
     * another position.
     */
    private static final class PlaceResolveHandler implements PlaceResolveListener {

        final SegmentsAdapter adapter;
        private ViewHolder mViewHolder;
        private int mPosition;

        public PlaceResolveHandler(SegmentsAdapter adapter, ViewHolder viewHolder) {
            this.adapter = adapter;
            mViewHolder = viewHolder;
            mPosition = viewHolder.position;
        }

        @Override
        public void onPlaceResolved(Object userData, double latitude, double longitude, Place place) {
            if (mViewHolder.position == mPosition)
                mViewHolder.title.setText(adapter.getTitleForPlace(place));
        }

        @Override
        public void onPlaceResolveFailed(Object userData, double latitude, double longitude) {
            if (mViewHolder.position == mPosition)
                mViewHolder.title.setText(R.string.m_segment_unknown_place);
        }

        @Override
        public void onPlaceResolveError(Object userData, double latitude, double longitude, Exception e) {
            if (mViewHolder.position == mPosition)
                mViewHolder.title.setText(R.string.m_segment_unknown_place);
        }
    }

    /**
     * Connects ImageLoader2 to PlaceImageTask, carrying the cache key (the URL for category icons,
     * "height,URL" for maps) and the position captured when the request was made.
     */
    private static class DownloadHelper implements ImageDownloadListener {

        final SegmentsAdapter adapter;

        private ViewHolder mViewHolder;
        private int mPosition;
        private boolean mIsFoursquare;
        private boolean mIsFacebook;
        private String mCacheKey;

        DownloadHelper(SegmentsAdapter adapter, ViewHolder viewHolder, boolean isFoursquare, boolean isFacebook, String cacheKey) {
            this.adapter = adapter;

            mViewHolder = viewHolder;
            mPosition = mViewHolder.position;
            mIsFoursquare = isFoursquare;
            mIsFacebook = isFacebook;
            mCacheKey = cacheKey;
        }

        @Override
        public void onImageDownloadFailed(String uri) {
            Logger.logWarning(TAG, "image download failed for " + uri);
            // Only Foursquare rows switch to the generic marker; Facebook and map rows keep the
            // placeholder or loading marker already shown.
            if (mViewHolder.position == mPosition && mIsFoursquare) {
                mViewHolder.leftIcon.setImageResource(R.drawable.m_ic_marker_generic);
            }
        }

        @Override
        public void onImageDownloadCompleted(String uri, Bitmap bitmap) {
            if (LOCAL_LOGD) Logger.logDebug(TAG, "image downloaded, url: " + uri);
            // Downloads for rows that have since been rebound are neither processed nor cached.
            if (mViewHolder.position == mPosition) {
                PlaceImageTask task = new PlaceImageTask(adapter, bitmap, mViewHolder, mPosition, mIsFoursquare, mIsFacebook, mCacheKey);
                try {
                    // Uses the shared thread pool so several icons can be processed in parallel.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
                } catch (RejectedExecutionException e) {
                    Logger.logWarning(TAG, "image task (post download) rejected, starting on new thread");
                    // An AsyncTask instance can be executed only once, so a new instance is
                    // created and started with execute(), which uses AsyncTask's default executor.
                    new PlaceImageTask(adapter, bitmap, mViewHolder, mPosition, mIsFoursquare, mIsFacebook, mCacheKey).execute(bitmap);
                }
            }
        }
    }
}
