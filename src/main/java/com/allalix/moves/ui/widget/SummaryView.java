/*
 * Lays out walking, running and cycling bubbles inflated from a layout and sizes each one by where
 * the day's value falls within a fixed range. setSummary stores the model, computes a 0 to 1 scale
 * per activity, shows the bubbles for the activities present (walking always, with an empty
 * placeholder when it is missing) and animates them when the model changed. onMeasure turns the
 * scales into bubble widths before the normal measure pass. Lifecycle, spinner, record and
 * cached-step calls are forwarded to the child ActivityViews.
 */
package com.allalix.moves.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.model.RecordsModel.ActivityRecord;
import com.allalix.moves.ui.model.SummaryModel;
import com.allalix.moves.ui.model.SummaryModel.Activity;

public class SummaryView extends LinearLayout {

	/**
	 * Asks the host to move to the day before or after the one this view shows.
	 */
	public interface OnSummaryViewListener {
		void onNavigatePrevious(SummaryView view);

		void onNavigateNext(SummaryView view);
	}

	private static final boolean LOCAL_LOGD = DeepLinks.debugMode;
	private static final String TAG = Logger.tagFor(SummaryView.class);

	/**
	 * Each activity has a min and max: walking in steps (2000 to 12000), running and cycling in
	 * distance. Values at or below the min give scale 0, and values at or above the max give scale
	 * 1.
	 */
	private static final int RUN_GLOBAL_MIN = 4000;
	private static final int RUN_GLOBAL_MAX = 13000;
	private static final int CYCLE_GLOBAL_MIN = 3000;
	private static final int CYCLE_GLOBAL_MAX = 35000;
	private static final int WALK_GLOBAL_MAX = 12000;
	private static final int WALK_GLOBAL_MIN = 2000;

	/**
	 * Null until the first setSummary call; the scales stay 0 until then, so bubbles measure at
	 * their minimum size.
	 */
	private SummaryModel mSummary;

	/**
	 * Each scale lies in 0 to 1 and is reset to 0 when its activity is missing from the summary.
	 */
	private float mWalkScale;
	private float mRunScale;
	private float mCycleScale;

	private int mDisplayWidth;
	/**
	 * Bubble widths run from 23% to 55% of the screen width; on a 1080 px screen that is 248 to
	 * 594 px, a range of 346.
	 */
	private int mMinBubbleSize;
	private int mMaxBubbleSize;
	private int mBubbleSizeRange;
	private int mBubbleMargin;

	private boolean mDragging;
	private ActivityView mWalkView;
	private ActivityView mRunView;
	private ActivityView mCycleView;
	private Resources mResources;

	private OnSummaryViewListener mOnSummaryViewListener;
	private ActivityView.OnActivityListener mOnActivityListener;

	public SummaryView(Context context) {
	  super(context);
	  init(context);
	}

	public SummaryView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  init(context);
	}

	public SummaryView(Context context, AttributeSet attrs, int defStyle) {
	  super(context, attrs, defStyle);
	  init(context);
	}

	public void setOnSummaryViewListener(OnSummaryViewListener onSummaryViewListener) {
		mOnSummaryViewListener = onSummaryViewListener;
	}

	public void setOnActivityListener(ActivityView.OnActivityListener listener) {
		mOnActivityListener = listener;
	}

	private void init(Context c) {
		mResources = getResources();
		// The full display width is used, not the width this view is measured at.
		mDisplayWidth = mResources.getDisplayMetrics().widthPixels;
		mBubbleMargin = mResources.getDimensionPixelSize(R.dimen.m_summary_bubble_margin);

		mMinBubbleSize = (int) (mDisplayWidth * 0.23f);
		mMaxBubbleSize = (int) (mDisplayWidth * 0.55f);
		mBubbleSizeRange = mMaxBubbleSize - mMinBubbleSize;

		// bubbles
		LayoutInflater.from(c).inflate(R.layout.m_snippet_summary_view, this);
		mRunView = (ActivityView) findViewById(R.id.m_summary_running);
		mWalkView = (ActivityView) findViewById(R.id.m_summary_walking);
		mCycleView = (ActivityView) findViewById(R.id.m_summary_cycling);
	}

	public ActivityView[] getAllActivityViews() {
		// The array is in the order run, walk, cycle.
		return new ActivityView[] {mRunView, mWalkView, mCycleView};
	}

	public void setSummary(SummaryModel summary, boolean animate) {
		if (LOCAL_LOGD) Logger.logDebug(TAG, "summary set to: " + summary);
		boolean animate_values;
		// Animation happens only when a previous summary exists, animation was asked for and the
		// new summary differs by equals, so the first call never animates.
		if (mSummary == null || !animate || mSummary.equals(summary)) {
			animate_values = false;
		} else {
			animate_values = true;
		}
		mSummary = summary;
		// Scales are computed before the visibility changes below, so they are ready for the next
		// measure pass.
		calculateActivitySizes();
		handleDataChanged();
		if (animate_values) {
			animateValueChanged();
		}
	}

	public SummaryModel getSummary() {
		return mSummary;
	}

	public void onResume() {
		mWalkView.onResume();
		mRunView.onResume();
		mCycleView.onResume();
	}

	public void onPause() {
		// Spinners are hidden before the children are paused.
		hideSpinners();
		mWalkView.onPause();
		mRunView.onPause();
		mCycleView.onPause();
	}

	public void animateValueChanged() {
		// Only visible bubbles animate, so activities missing from the summary are skipped.
		if (mWalkView.getVisibility() == View.VISIBLE) {
			mWalkView.animateTouch();
		}
		if (mRunView.getVisibility() == View.VISIBLE) {
			mRunView.animateTouch();
		}
		if (mCycleView.getVisibility() == View.VISIBLE) {
			mCycleView.animateTouch();
		}
	}

	public void showSpinners() {
		mWalkView.showSpinner();
		mRunView.showSpinner();
		mCycleView.showSpinner();
	}

	public void hideSpinners() {
		mWalkView.hideSpinner();
		mRunView.hideSpinner();
		mCycleView.hideSpinner();
	}

	public void removeAllRecords() {
		mWalkView.clearRecord();
		mRunView.clearRecord();
		mCycleView.clearRecord();
	}
	
	public void animateRecords() {
		mWalkView.animateRecord();
		mRunView.animateRecord();
		mCycleView.animateRecord();
	}

	public void showRecord(ActivityRecord record) {
		if (LOCAL_LOGD) Logger.logDebug(TAG, "showRecord: " + record);
		String activity = record.activity;
		// Records use the codes "wlk", "run" and "cyc"; any other value, null included, throws
		// IllegalArgumentException.
		if ("wlk".equals(activity)) {
			mWalkView.setRecord(record);
		} else if ("run".equals(activity)) {
			mRunView.setRecord(record);
		} else if ("cyc".equals(activity)) {
			mCycleView.setRecord(record);
		} else {
			throw new IllegalArgumentException("bad activity type for record: " + activity);
		}
	}
	
	@UiThread
	public void setCachedSteps(int steps, boolean update) {
		mWalkView.setCachedSteps(steps, update);
	}
	
	private void handleDataChanged() {
		// Every bubble is hidden first, so activities absent from this summary stay hidden.
		mWalkView.setVisibility(View.GONE);
		mRunView.setVisibility(View.GONE);
		mCycleView.setVisibility(View.GONE);
		boolean walkFound = false;
		ActivityView view;
		int activityCount = mSummary.getActivityCount();
		// Only the first getActivityCount entries are read, while calculateActivitySizes walks the
		// whole array.
		for (int i = 0; i < activityCount; i++) {
			SummaryModel.Activity act = mSummary.activities[i];
			view = null;
			// Checks run in the order walk, cycle, run; an activity matching none of them is
			// skipped, and a repeated type re-inits the same view.
			if (act.isWalk()) {
				walkFound = true;
				view = mWalkView;
			} else if (act.isCycle()) {
				view = mCycleView;
			} else if (act.isRun()) {
				view = mRunView;
			}
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				view.init(act);
				view.setOnActivityListener(mOnActivityListener);
			}
		} //act loop
		// Add a walking bubble if there is none
		if (!walkFound) {
			if (LOCAL_LOGD) Logger.logDebug(TAG,
					"no walking in summary, setting empty place holder");
			mWalkView.setVisibility(View.VISIBLE);
			mWalkView.init(SummaryModel.Activity.EMPTY);
			mWalkView.setOnActivityListener(mOnActivityListener);
		}
	}

	private void calculateActivitySizes() {
		mRunScale = 0;
		mWalkScale = 0;
		mCycleScale = 0;
		SummaryModel.Activity[] activities = mSummary.activities;
		for (SummaryModel.Activity act : activities) {
			String actType = act.activity;
			if ("wlk".equals(actType)) {
				// The sum is done in long and divided as a float; for example, 7000 steps gives
				// min(10000, 5000) / 10000 = 0.5, and 1500 steps gives 0.
				mWalkScale = (float) Math
						.min((long) (WALK_GLOBAL_MAX - WALK_GLOBAL_MIN), Math.max(act.steps - (long) WALK_GLOBAL_MIN, 0))
						/(long) (WALK_GLOBAL_MAX - WALK_GLOBAL_MIN);
			} else if ("run".equals(actType)) {
				// For example, a distance of 8500 gives (8500 - 4000) / 9000 = 0.5.
				mRunScale = (float) Math
						.min((long) (RUN_GLOBAL_MAX - RUN_GLOBAL_MIN),
								Math.max(act.distance - (long) RUN_GLOBAL_MIN, 0))
						/ (long) (RUN_GLOBAL_MAX - RUN_GLOBAL_MIN);
			} else if ("cyc".equals(actType)) {
				// The cycling range is 3000 to 35000, so 19000 gives 16000 / 32000 = 0.5.
				mCycleScale = (float) Math.min((long) (CYCLE_GLOBAL_MAX - CYCLE_GLOBAL_MIN),
						Math.max(act.distance - (long) CYCLE_GLOBAL_MIN, 0))
						/(long) (CYCLE_GLOBAL_MAX - CYCLE_GLOBAL_MIN);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int walkWidth = 0;
		// Walking is sized first, because its width sets how much room is left for the other two.
		if (mWalkView.getVisibility() != View.GONE) {
			// On a 1080 px screen with scale 0.5: 248 + (int) (346 * 0.5) = 421 px, so relSize is
			// about 0.39.
			walkWidth = mMinBubbleSize + (int) (mBubbleSizeRange * mWalkScale);
			float relSize = (float) walkWidth / mDisplayWidth;
			mWalkView.setBubbleSize(walkWidth, relSize);
		}

		// walkWidth now holds the screen width left beside the walking bubble; for example, 1080 -
		// 421 = 659.
		walkWidth = mDisplayWidth - walkWidth;
		// Each of running and cycling is capped on its own, so that its width plus four margins
		// fits in the remaining width. For example, with walking at 594 px the remaining width is
		// 486, and with a 10 px margin a 594 px run bubble is cut to 446.
		int margin2 = mBubbleMargin * 4;
		if (mRunView.getVisibility() != View.GONE) {
			int runwidth = mMinBubbleSize + (int) (mBubbleSizeRange * mRunScale);
			if (runwidth + margin2 > walkWidth) {
				runwidth = walkWidth - margin2;
			}
			float relWidth = (float) runwidth / mDisplayWidth;
			mRunView.setBubbleSize(runwidth, relWidth);
		}

		if (mCycleView.getVisibility() != View.GONE) {
			int cycleWidth = mMinBubbleSize + (int) (mBubbleSizeRange * mCycleScale);
			if (cycleWidth + margin2 > walkWidth) {
				cycleWidth = walkWidth - margin2;
			}
			float realWidth = (float) cycleWidth / mDisplayWidth;
			mCycleView.setBubbleSize(cycleWidth, realWidth);
		}

		// super.onMeasure runs after the new sizes have been passed to the children.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Defers to LinearLayout's default interception.
		boolean touch = super.onInterceptTouchEvent(ev);
		return touch;
	}
}
