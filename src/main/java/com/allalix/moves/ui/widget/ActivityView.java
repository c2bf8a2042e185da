/*
 * Draws one activity bubble (walking, running, cycling or other) with a title, a central value and
 * a unit label, and animates it when touched. onFinishInflate binds the child views and the touch
 * and click handlers. init(Activity) then fills the bubble from the model, and setBubbleSize
 * scales the text and picks the spinner image. A tap moves the shown unit to the next one through
 * the shared UnitManager, whose change listener is added in onResume and removed in onPause. Size
 * changes of the center text feed back into the unit label's size and top margin.
 */
package com.allalix.moves.ui.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.AnimationEndListener;
import com.allalix.moves.util.MeasureUnit;
import com.allalix.moves.util.ResourceUtils;
import com.allalix.moves.ui.campaigns.UiUtils;
import com.allalix.moves.ui.campaigns.UnitChangeListener;
import com.allalix.moves.ui.campaigns.UnitManager;
import com.allalix.moves.ui.model.RecordsModel.ActivityRecord;
import com.allalix.moves.ui.model.SummaryModel.Activity;

public class ActivityView extends RelativeLayout implements BubbleText.OnTextSizeChangeListener {

    /**
     * Listener for events of an activity bubble; handed down by SummaryView.
     */
    public interface OnActivityListener {
    }

    static final String TAG = Logger.tagFor(ActivityView.class);

    /**
     * Gates every debug log call in this view.
     */
    static final boolean LOCAL_LOGD = DeepLinks.debugMode;

    /**
     * Share of the bubble's pixel size allowed for the center text; a 200 px bubble allows 70 px.
     */
    private static final float DEFAULT_BUBBLE_TEXT_SIZE = 0.35f;

    /**
     * Unit label size as a share of the center text size, applied before clamping to the min and
     * max dimens.
     */
    private static final float DEFAULT_UNIT_TEXT_SIZE = 0.45f;

    /**
     * Cap in pixels on the negative top margin that pulls the unit label up under the value.
     */
    private static final int MAX_UNIT_MARGIN_OFFSET = 60;

    private static AccelerateDecelerateInterpolator sInterpolator = new AccelerateDecelerateInterpolator();

    Activity mActivity;

    /**
     * Last percentageOfMax from setBubbleSize; picks the spinner image and adds up to 5 px to the
     * unit label offset.
     */
    private float mBubbleSizePercentage;

    /**
     * Read in init and read again in onResume whenever the stored metric setting no longer matches
     * it.
     */
    private MeasureUnit mMeasureSystem;

    /**
     * Added to the model's step count whenever steps are the shown unit; set through
     * setCachedSteps.
     */
    private int mCachedSteps;

    private Resources mResources;

    private ViewGroup mBubbleContainer;

    private TextView mTopText;

    BubbleText mCenterText;

    private TextView mBottomText;

    RecordView mRecordView;

    private UnitManager mUnitMap;

    private int mUnitMarginBaseOffset;

    /**
     * Started on ACTION_DOWN: shrinks to 92.5% and dims to 0.9 alpha over 50 ms.
     */
    AnimatorSet mSelectAnimation;

    /**
     * Started on ACTION_CANCEL: undoes the select animation over 50 ms.
     */
    AnimatorSet mCancelAnimation;

    /**
     * Four-stage overshoot bounce played on release and when cached steps arrive.
     */
    private AnimatorSet mBounceAnimation;

    private AnimatorSet mSmallBounceAnimator;

    /**
     * One-shot override for the next bounce; getNextBounceAnimator consumes it and clears it.
     */
    private AnimatorSet mNextBounceAnimator;

    private int mTopTextMinSize;

    /**
     * Together with the max below, clamps the unit label size in onTextSizeChanged.
     */
    private float mUnitTextMinSize;

    private float mUnitTextMaxSize;

    ViewGroup mSpinnerContainer;

    ImageView mSpinnerImage;

    Animation mSpinnerAnimation;

    private Animation mSpinnerShowAnimation;

    private Animation mSpinnerHideAnimation;

    /**
     * True between showSpinner and hideSpinner; keeps either call from running its animation
     * twice.
     */
    boolean mIsSpinning;

    private ProfileStore mSettings;

    /**
     * Set through setOnActivityListener and may be null.
     */
    private ActivityView.OnActivityListener mOnActivityListener;

    /**
     * Reused by every duration update rather than allocated per call.
     */
    private final StringBuilder mRecycledBuilder = new StringBuilder();

    public ActivityView(Context context) {
        super(context);

        init(context);
    }

    public ActivityView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ActivityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    /**
     * Runs before inflation has bound any child view, so it only reads settings and resources and
     * builds the animators.
     */
    private void init(Context context) {

        mSettings = ProfileStore.getInstance(context);

        mMeasureSystem = mSettings.getMetricSystem() ? MeasureUnit.METRIC : MeasureUnit.IMPERIAL;

        mResources = getResources();

        mUnitMap = UnitManager.getInstance(mSettings);

        // Alpha dips to 0.9 while pressed and comes back on release or cancel.
        ObjectAnimator darkenAnimator =
                ObjectAnimator.ofFloat(this, "alpha", 1f,0.9f);

        ObjectAnimator brightenAnimator =
                ObjectAnimator.ofFloat(this, "alpha", 0.9f, 1f);

        ObjectAnimator selectX =
                ObjectAnimator.ofFloat(this, "scaleX", 1f, 0.925f);

        ObjectAnimator selectY =
                ObjectAnimator.ofFloat(this, "scaleY", 1f, 0.925f);

        ObjectAnimator cancelX =
                ObjectAnimator.ofFloat(this, "scaleX", 0.925f, 1f);

        ObjectAnimator cancelY =
                ObjectAnimator.ofFloat(this, "scaleY", 0.925f, 1f);

        // Bounce scales run 0.925 → 1.075 → 0.95 → 1.025 → 1, 100 ms per stage, so a full bounce
        // lasts 400 ms.
        ObjectAnimator bounceX1 =
                ObjectAnimator.ofFloat(this, "scaleX", 0.925f, 1.075f);

        ObjectAnimator bounceY1 =
                ObjectAnimator.ofFloat(this, "scaleY", 0.925f, 1.075f);

        ObjectAnimator bounceX2 =
                ObjectAnimator.ofFloat(this, "scaleX", 1.075f, 0.95f);

        ObjectAnimator bounceY2 =
                ObjectAnimator.ofFloat(this, "scaleY", 1.075f, 0.95f);

        ObjectAnimator bounceX3 =
                ObjectAnimator.ofFloat(this, "scaleX", 0.95f, 1.025f);

        ObjectAnimator bounceY3 =
                ObjectAnimator.ofFloat(this, "scaleY", 0.95f, 1.025f);

        ObjectAnimator bounceX4 =
                ObjectAnimator.ofFloat(this, "scaleX", 1.025f, 1f);

        ObjectAnimator bounceY4 =
                ObjectAnimator.ofFloat(this, "scaleY", 1.025f, 1f);

        darkenAnimator.setDuration(50);
        brightenAnimator.setDuration(50);

        selectX.setDuration(50);
        selectY.setDuration(50);
        cancelX.setDuration(50);
        cancelY.setDuration(50);

        bounceX1.setDuration(100);
        bounceY1.setDuration(100);
        bounceX2.setDuration(100);
        bounceY2.setDuration(100);
        bounceX3.setDuration(100);
        bounceY3.setDuration(100);
        bounceX4.setDuration(100);
        bounceY4.setDuration(100);

        selectX.setInterpolator(sInterpolator);
        selectY.setInterpolator(sInterpolator);
        cancelX.setInterpolator(sInterpolator);
        cancelY.setInterpolator(sInterpolator);
        bounceX1.setInterpolator(sInterpolator);
        bounceY1.setInterpolator(sInterpolator);
        bounceX2.setInterpolator(sInterpolator);
        bounceY2.setInterpolator(sInterpolator);
        bounceX3.setInterpolator(sInterpolator);
        bounceY3.setInterpolator(sInterpolator);
        bounceX4.setInterpolator(sInterpolator);
        bounceY4.setInterpolator(sInterpolator);

        mSelectAnimation = new AnimatorSet();
        mSelectAnimation.playTogether(selectX, selectY, darkenAnimator);

        mCancelAnimation = new AnimatorSet();
        mCancelAnimation.playTogether(cancelX, cancelY, brightenAnimator);

        // Stage one plays both axes and the brighten fade together; each later stage starts once
        // the previous X animator ends, with its Y partner.
        mBounceAnimation = new AnimatorSet();
        mBounceAnimation.play(bounceY1).with(bounceX1);
        mBounceAnimation.play(bounceY1).with(brightenAnimator);

        mBounceAnimation.play(bounceX2).after(bounceX1);
        mBounceAnimation.play(bounceX2).with(bounceY2);

        mBounceAnimation.play(bounceX3).after(bounceX2);
        mBounceAnimation.play(bounceX3).with(bounceY3);

        mBounceAnimation.play(bounceX4).after(bounceX3);
        mBounceAnimation.play(bounceX4).with(bounceY4);

        mTopTextMinSize =
                mResources.getDimensionPixelSize(R.dimen.m_summary_bubble_top_text_min_size);

        mUnitTextMinSize =
                mResources.getDimensionPixelSize(R.dimen.m_summary_bubble_unit_text_min_size);

        mUnitTextMaxSize =
                mResources.getDimensionPixelSize(R.dimen.m_summary_bubble_unit_text_max_size);

        mUnitMarginBaseOffset =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.f,
                        mResources.getDisplayMetrics());

        // Lighter pulse that animateSmallTouch puts in place of the full bounce for a single
        // touch.
        mSmallBounceAnimator = UiUtils.createPulseAnimation(this, 0.5f);
    }

    /**
     * Needs onFinishInflate to have run first, since readActivity writes to the bound text views.
     */
    public void init(Activity activity) {
        this.mActivity = activity;

        readActivity();
    }

    public Activity getActivityModel() {
        return mActivity;
    }

    /**
     * Does nothing while the view is not visible; the spinner parts are built on first use.
     */
    public void showSpinner() {

        if (getVisibility() == View.VISIBLE) {

            initSpinner();

            if (!mIsSpinning) {
                mIsSpinning = true;

                mSpinnerImage.startAnimation(mSpinnerAnimation);
                mSpinnerContainer.startAnimation(mSpinnerShowAnimation);
                mSpinnerContainer.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Only fades the container; the end listener of the hide animation then hides it and stops the
     * rotation. If the spinner never started, the flag is false and the unbuilt spinner fields are
     * not touched.
     */
    public void hideSpinner() {
        if (mIsSpinning) {
            mIsSpinning = false;

            mSpinnerContainer.startAnimation(mSpinnerHideAnimation);
        }
    }

    public void animateTouch() {
        if (getVisibility() == View.VISIBLE) {

            getNextBounceAnimator().start();
        }
    }

    /**
     * If the view is not visible, animateTouch plays nothing and the small pulse stays queued for
     * the next release.
     */
    public void animateSmallTouch() {
        mNextBounceAnimator = mSmallBounceAnimator;

        animateTouch();
    }

    /**
     * Returns the queued override once and then falls back to the full bounce. Example:
     * animateSmallTouch queues the pulse, and the next ACTION_UP plays the pulse and clears it.
     */
    final AnimatorSet getNextBounceAnimator() {
        final AnimatorSet result;

        if (mNextBounceAnimator != null) {
            result = mNextBounceAnimator;

            mNextBounceAnimator = null;
        } else {
            result = mBounceAnimation;
        }

        return result;
    }

    /**
     * mSpinnerAnimation doubles as the built flag; every spinner field is created in this one
     * block.
     */
    private void initSpinner() {

        if (mSpinnerAnimation == null) {

            // Full turn per second about the image's centre, repeating without end.
            mSpinnerAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            mSpinnerAnimation.setDuration(1000);
            mSpinnerAnimation.setInterpolator(new LinearInterpolator());
            mSpinnerAnimation.setRepeatCount(Animation.INFINITE);
            mSpinnerAnimation.setRepeatMode(Animation.RESTART);

            // While spinning, any change to the bubble container's bounds resets and restarts the
            // rotation from zero.
            mBubbleContainer.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                           int oldTop, int oldRight, int oldBottom) {

                    if ((left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom)
                            && mIsSpinning) {

                        if (LOCAL_LOGD) {
                            Logger.logDebug(TAG, "onLayoutChange, restarting spinner: " +
                                    "left: " + left + ", oldLeft: " + oldLeft +
                                    ", right: " + right + ", oldRight: " + oldRight +
                                    ", top: " + top + ", oldTop: " + oldTop +
                                    ", bottom: " + bottom + ", oldBottom: " + oldBottom);
                        }

                        // restart spinner animation
                        mSpinnerAnimation.cancel();
                        mSpinnerAnimation.reset();
                        mSpinnerAnimation.start();
                    }
                }
            });

            mSpinnerContainer = (ViewGroup) findViewById(R.id.m_spinner_container);

            mSpinnerShowAnimation = new AlphaAnimation(0f, 1f);
            mSpinnerShowAnimation.setDuration(100);

            mSpinnerHideAnimation = new AlphaAnimation(1f, 0f);
            mSpinnerHideAnimation.setDuration(300);

            mSpinnerHideAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Runs only after the 300 ms fade, so the spinner stays on screen until it has
                    // faded out.
                    mSpinnerContainer.setVisibility(INVISIBLE);
                    mSpinnerImage.clearAnimation();
                }
            });
        }
    }

    /**
     * Depends on the views bound in onFinishInflate. For example, size 200 gives the center text a
     * 70 px maximum and the title max(20, min dimen) px.
     */
    public void setBubbleSize(int size, float percentageOfMax) {

        float centerTextSize = size * DEFAULT_BUBBLE_TEXT_SIZE;

        if (LOCAL_LOGD) {
            Logger.logDebug(TAG,
                    "setBubbleSize " + size + " with text " + mCenterText.getText() +
                    ", percentage of max: " + percentageOfMax);
        }

        mBubbleSizePercentage = percentageOfMax;

        // spinner image is picked by bubble size
        final int imageRes = getSpinnerImageResource(percentageOfMax);
        mSpinnerImage.setImageResource(imageRes);

        ViewGroup.LayoutParams layoutParams = mBubbleContainer.getLayoutParams();
        layoutParams.width = size;
        layoutParams.height = size;

        mCenterText.setMaxTextSize((int) centerTextSize);

        // The title is a tenth of the bubble, floored at the min dimen; a 300 px bubble gets 30 px
        // unless the min is larger.
        final int topSize = Math.max(size / 10, mTopTextMinSize);
        mTopText.setTextSize(TypedValue.COMPLEX_UNIT_PX, topSize);

        mBubbleContainer.requestLayout();
    }

    /**
     * Thresholds on the share of the maximum: up to 0.31 gives small, up to 0.43 gives medium, and
     * above that gives large; 0.4 picks medium.
     */
    private int getSpinnerImageResource(float percentage) {
        if (percentage <= 0.31) {

            return R.drawable.m_loading_indicator_small;
        } else if (percentage <= 0.43) {

            return R.drawable.m_loading_indicator_medium;
        } else {

            return R.drawable.m_loading_indicator_large;
        }
    }

    /**
     * A null model leaves the view as it is; an unrecognised activity type gets the unknown title
     * but the walk colour and bubble.
     */
    private void readActivity() {
        int bubbleRes = 0;

        if (mActivity != null) {

            if (mActivity.isWalk()) {

                mTopText.setText(mResources.getString(R.string.m_activity_title_walking));
                mTopText.setTextColor(mResources.getColor(R.color.m_global_color_walk));
                bubbleRes = R.drawable.m_bubble_walk;

            } else if (mActivity.isRun()) {

                mTopText.setText(mResources.getString(R.string.m_activity_title_running));
                mTopText.setTextColor(mResources.getColor(R.color.m_global_color_run));
                bubbleRes = R.drawable.m_bubble_run;
            } else if (mActivity.isCycle()) {

                mTopText.setText(mResources.getString(R.string.m_activity_title_cycling));
                mTopText.setTextColor(mResources.getColor(R.color.m_global_color_cycle));
                bubbleRes = R.drawable.m_bubble_cycle;
            } else {

                mTopText.setText(mResources.getString(R.string.m_activity_title_unknown));
                mTopText.setTextColor(mResources.getColor(R.color.m_global_color_walk));
                bubbleRes = R.drawable.m_bubble_walk;
            }

            // Null makes the update use whatever unit UnitManager currently holds for this
            // activity.
            updateActivityValue(null);

            mBubbleContainer.setBackgroundResource(bubbleRes);
        }

    }

    /**
     * Callers must make sure the model is set; the click handler checks this before calling.
     */
    final void toggleUnits() {

        updateActivityValue(mUnitMap.nextUnit(mActivity.activity));
    }

    public void onPause() {
        mUnitMap.removeListener(mActivityUnitChangeListener);
    }

    /**
     * The listener is re-added on each resume. A metric setting changed while paused triggers a
     * full redraw in the new system.
     */
    public void onResume() {
        mUnitMap.addListener(mActivityUnitChangeListener);

        // check for local change
        if (mSettings.getMetricSystem() != (mMeasureSystem == MeasureUnit.METRIC)) {
            mMeasureSystem = mSettings.getMetricSystem() ? MeasureUnit.METRIC : MeasureUnit.IMPERIAL;

            readActivity();
        }

    }

    /**
     * Handles the units "distance", "duration" and "steps". Any other unit clears only the label
     * and leaves the old center value. A null model just logs a warning.
     */
    final void updateActivityValue(String updatedUnit) {

        if (mActivity == null) {
            Logger.logWarning(TAG, "trying to update activity value when model not set");
        } else {

            if (updatedUnit == null) {
                // if no update, just refresh unit
                updatedUnit  = mUnitMap.getCurrentUnit(mActivity.activity);
            }

            if ("distance".equals(updatedUnit)) {

                mBottomText.setText(mMeasureSystem.equals(MeasureUnit.METRIC)
                        ? R.string.m_activity_unit_distance_km
                        : R.string.m_activity_unit_distance_mile);
                mCenterText.setText(ResourceUtils.formatDistance(mResources, mMeasureSystem,
                        mActivity.distance));

            } else if ("duration".equals(updatedUnit)) {

                // show appropriate units for duration
                int durationHours = (int) (mActivity.duration / 3600.0);

                // Duration is divided by 3600 to get hours: 5400 gives 1, so the hours plural is
                // used, while 1800 gives 0 and the minutes label.
                mBottomText.setText(durationHours >= 1
                        ? mResources.getQuantityString(R.plurals.m_activity_unit_duration_hours, durationHours)
                        : mResources.getString(R.string.m_activity_unit_duration_minutes));

                mCenterText.setText(ResourceUtils.formatDuration(mRecycledBuilder, mActivity.duration));
            } else if ("steps".equals(updatedUnit)) {

                // Shows model steps plus cached steps; 1000 model steps and 50 cached show 1050.
                mCenterText.setText(ResourceUtils.formatCount(mActivity.steps + mCachedSteps));
                mBottomText.setText(R.string.m_activity_unit_steps);
            } else {

                Logger.logWarning(TAG, "unknown measure unit: " + updatedUnit);
                mBottomText.setText(null);
            }
        }
    }

    public void setOnActivityListener(ActivityView.OnActivityListener null_able_listener) {
        mOnActivityListener = null_able_listener;
    }

    /**
     * Always refreshes the value; the bounce plays only for a positive count with animate set.
     */
    public void setCachedSteps(int cachedSteps, boolean animate) {
        mCachedSteps = cachedSteps;

        updateActivityValue(null);

        if (cachedSteps > 0 && animate) {
            mBounceAnimation.start();
        }
    }

    /**
     * Binds the children that every other method relies on and attaches the press animations and
     * unit toggling.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mBubbleContainer = (ViewGroup) findViewById(R.id.m_bubble_container);

        mTopText = (TextView) findViewById(R.id.m_title);
        mCenterText = (BubbleText) findViewById(R.id.m_value);
        // keeps the unit text in step with the center text size
        mCenterText.setOnTextSizeChangeListener(this);

        mBottomText = (TextView) findViewById(R.id.m_units);

        mSpinnerImage = (ImageView) findViewById(R.id.m_spinner);

        mBubbleContainer.setOnClickListener(mOnClickHandler);

        mBubbleContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Down shrinks, up bounces (or plays the queued pulse), cancel restores; other
                // actions are ignored.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mSelectAnimation.start();
                        break;
                    case MotionEvent.ACTION_UP:
                        getNextBounceAnimator().start();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mCancelAnimation.start();
                        break;
                }

                // Not consuming the event lets the click listener still toggle units.
                return false;
            }
        });

        // initialize defaults
        onTextSizeChanged(0.f, mCenterText.getTextSize());
    }

    /**
     * Skips everything while the center text is empty. Example at density 2 with text "12" and
     * newSize 100 px: margin is 9 dp = 18 px, the offset is 20, and the label size is 45 clamped
     * to the dimens. With a percentage of 0.4, the applied offset is min(60, 20 + 18 + 2) = 40, so
     * topMargin becomes -40.
     */
    @Override
    public void onTextSizeChanged(float oldSize, float newSize) {
        final String activityText = mCenterText.getText().toString();

        if (!TextUtils.isEmpty(activityText)) {

            final int margin;

            // adjust margin depending on length of text
            final int mStringLength = activityText.length();
            // Shorter values get a bit more bottom padding: 10 dp for one character, 9 for two, 8
            // for longer.
            if (mStringLength == 1) {
                margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.f,
                        mResources.getDisplayMetrics());
            } else if (mStringLength == 2) {
                margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9.f,
                        mResources.getDisplayMetrics());
            } else {
                margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.f,
                        mResources.getDisplayMetrics());
            }

            // inject downward margin based on center text size
            int unitMarginOffset =  (int) (newSize * 0.2f);

            // adjust unit text size by ratio
            float desiredSize = newSize * DEFAULT_UNIT_TEXT_SIZE;
            // Clamps 45% of the center size into the min to max dimen range.
            float fontSize = Math.max(mUnitTextMinSize, Math.min(mUnitTextMaxSize, desiredSize));

            // The pull-up combines the text-size offset, the length margin and up to 5 px from the
            // bubble share, capped at 60 px.
            final int appliedOffset =
                    Math.min(MAX_UNIT_MARGIN_OFFSET, unitMarginOffset + margin +
                            (int) (5 * mBubbleSizePercentage));

            MarginLayoutParams params = (MarginLayoutParams) mBottomText.getLayoutParams();
            params.topMargin = -appliedOffset;

            mBottomText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

            UiUtils.setBottomPadding(mCenterText, margin);

            if (LOCAL_LOGD) {
                Logger.logDebug(TAG, "new size selected: " + newSize + " -> " + fontSize +
                        ", text: " + mCenterText.getText().toString() +
                        ", bubble size: " + getWidth() + "x" + getHeight() +
                        ", max: " + mUnitTextMaxSize + ", min: " + mUnitTextMinSize +
                        ", baseOffset: " + margin + ", margin offset: " + appliedOffset);
            }
        }
    }

    /**
     * No-op until a record has been inflated.
     */
    public void clearRecord() {

        if (mRecordView != null) {
            mRecordView.setVisibility(View.GONE);
        }
    }

    /**
     * The stub is inflated only on the first call; later calls reuse the same RecordView.
     */
    public void setRecord(ActivityRecord rec) {
        if (mRecordView == null) {
            ViewStub recordViewStub = (ViewStub) findViewById(R.id.m_record_container_stub);
            mRecordView = (RecordView) recordViewStub.inflate();
        }

        mRecordView.setRecord(rec);

        mRecordView.setVisibility(View.VISIBLE);
    }

    /**
     * No-op without a record. If the center text has no width yet, the reflection waits for the
     * next global layout, and the listener removes itself after running once.
     */
    public void animateRecord() {
        if (mRecordView != null) {
            if (mCenterText.getMeasuredWidth() == 0) {
                // not measured yet, wait for the layout pass
                mCenterText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        mRecordView.animateReflection();

                        // The removal method was renamed in Jelly Bean, so older versions call the
                        // deprecated name.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mCenterText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            mCenterText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                });
            } else {
                mRecordView.animateReflection();
            }

        }
    }

    /**
     * Listens to unit changes for this activity.
     */
    private final UnitChangeListener mActivityUnitChangeListener = new UnitChangeListener() {

        @Override
        public void onActivityUnitChange(String activity, String newUnit) {

            // Only unit changes for this bubble's activity name update the view.
            if (mActivity != null && mActivity.activity.equals(activity)) {

                if (LOCAL_LOGD) {
                    Logger.logDebug(TAG, "unit changed, activity: " + activity +
                            ", newUnit: " + newUnit + ", model: " + mActivity);
                }

                updateActivityValue(newUnit);
            }
        }
    };

    private final OnClickListener mOnClickHandler = new OnClickListener() {
        @Override
            public void onClick(View v) {

                // Taps are ignored until a model has been set.
                if (mActivity != null) {

                    // only change if activity loaded
                    toggleUnits();
                }
            }
    };

    /**
     * Reports visibility, center text and its measured size for debug logs.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();

        result.append("visible: ").append(getVisibility() == View.VISIBLE)
            .append(", center: ").append(mCenterText.getText())
            .append(", dimen: ").append(mCenterText.getMeasuredWidth()).append("x")
                .append(mCenterText.getMeasuredHeight());

        return result.toString();
    }


}
