package com.allalix.moves.ui.phone;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.allalix.moves.R;
import com.allalix.moves.ui.campaigns.UiUtils;
import com.allalix.moves.ui.widget.ActivityView;
import com.allalix.moves.ui.widget.SummaryView;

/**
 * A short tutorial on a sample day: an introduction, the activity bubbles pulsing one after the
 * other, then the terms of use. Returns RESULT_OK once the user has accepted the terms, and
 * RESULT_CANCELED if the user leaves before.
 */
public class MiniTutorialActivity extends MovesFragmentActivity {

	/** Duration of one tutorial animation step in milliseconds. */
	static int stepDelay = 600;

	/** Version of the terms the tutorial asks the user to accept (StartActivity stores it). */
	static final int termsVersion = 201404;

	/** Introduction, activity bubbles, terms of use. */
	private static final int STATE_INTRO = 0;
	private static final int STATE_BUBBLES = 1;
	private static final int STATE_TERMS = 2;
	private static final int STATE_COUNT = 3;

	View summaryView;
	ActivityView[] activityViews;
	View dialogView;

	Animation firstAnimation;
	Animation secondAnimation;
	Animation thirdAnimation;
	Animation exitAnimation;
	Animation fadeInAnimation;

	private Animation hideAnimation;
	private TextView dialogText;
	private Button nextButton;
	private int state = STATE_INTRO;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.m_activity_mini_tutorial);

		SummaryView summary = (SummaryView) findViewById(R.id.m_summary_view);
		summary.setSummary(new SampleSummaryModel(), false);
		summaryView = summary;
		activityViews = summary.getAllActivityViews();

		dialogView = findViewById(R.id.m_tutorial_dialog);
		dialogText = (TextView) findViewById(R.id.m_tutorial_text);
		nextButton = (Button) findViewById(R.id.m_button_next);
		nextButton.setOnClickListener(new MiniTutorialNextClickListener(this));

		fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fadeInAnimation.setDuration(300);
		fadeInAnimation.setAnimationListener(new TutorialShowListener(this));

		hideAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		hideAnimation.setDuration(300);
		hideAnimation.setAnimationListener(new TutorialHideListener(this));

		// The bubble animations need the laid out sizes.
		View content = findViewById(R.id.m_tutorial_content);
		content.getViewTreeObserver().addOnGlobalLayoutListener(new MiniTutorialLayoutListener(this, content));

		if (savedInstanceState != null) {
			state = savedInstanceState.getInt("state", STATE_INTRO);
		}
		updateActionBar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("state", state);
	}

	/**
	 * A scale pulse of the bubble, growing away from the centre of the summary and back, after
	 * the given delay.
	 */
	Animation createScaleAnimation(int xCenter, int yCenter, ActivityView view, int delayMs) {
		// The centre in the bubble's own coordinates.
		float pivotX = xCenter - summaryView.getLeft() - view.getLeft();
		float pivotY = yCenter - summaryView.getTop() - view.getTop();
		ScaleAnimation animation = new ScaleAnimation(1.0f, 1.25f, 1.0f, 1.25f,
				Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
		animation.setStartOffset(delayMs);
		animation.setDuration(stepDelay / 2);
		animation.setRepeatCount(1);
		animation.setRepeatMode(Animation.REVERSE);
		return animation;
	}

	/**
	 * Pulses the three bubbles, smallest first, then brings the dialog back for the next step.
	 */
	void startAnimations() {
		activityViews[0].startAnimation(firstAnimation);
		activityViews[1].startAnimation(secondAnimation);
		activityViews[2].startAnimation(thirdAnimation);
		updateActionBar();
		summaryView.postDelayed(new StartAnimationRunnable(this, dialogView, fadeInAnimation), 2 * stepDelay);
	}

	/**
	 * The next button: moves to the next step, or at the terms shows them for acceptance.
	 */
	void advanceState() {
		switch (state) {
		case STATE_INTRO:
			// Built once the layout is done; a tap before that waits for it.
			if (exitAnimation != null) {
				state = STATE_BUBBLES;
				dialogView.startAnimation(exitAnimation);
			}
			break;
		case STATE_BUBBLES:
			state = STATE_TERMS;
			dialogView.startAnimation(hideAnimation);
			break;
		default:
			UiUtils.showTermsDialogForVersion(this, termsVersion, true);
			break;
		}
	}

	/**
	 * Shows the current step: its number in the action bar, its text and button label in the
	 * dialog.
	 */
	void updateActionBar() {
		getSupportActionBar().setTitle(getString(R.string.m_tutorial_title_step, state + 1, STATE_COUNT));
		switch (state) {
		case STATE_INTRO:
			dialogText.setText(R.string.m_tutorial_text_intro);
			nextButton.setText(R.string.m_tutorial_button_next);
			break;
		case STATE_BUBBLES:
			dialogText.setText(R.string.m_tutorial_text_bubbles);
			nextButton.setText(R.string.m_tutorial_button_next);
			break;
		default:
			dialogText.setText(R.string.m_tutorial_text_terms);
			nextButton.setText(R.string.m_tutorial_button_terms);
			break;
		}
	}

	/**
	 * Accepting the terms ends the tutorial: the summary fades out and the screen finishes with
	 * RESULT_OK.
	 */
	@Override
	public void onDialogDismissed(DialogFragment dialog) {
		if ("dialogTermsLearnMore".equals(dialog.getTag())) {
			setResult(RESULT_OK);
			dialogView.setVisibility(View.INVISIBLE);
			Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			out.setDuration(300);
			out.setAnimationListener(new HideViewOnEndListener(this, summaryView, true));
			summaryView.startAnimation(out);
		} else {
			super.onDialogDismissed(dialog);
		}
	}

	/**
	 * "Not now" on the terms leaves the user at the last step.
	 */
	@Override
	public void onDialogConfirmed(DialogFragment dialog) {
		if (!"dialogTermsLearnMore".equals(dialog.getTag())) {
			super.onDialogConfirmed(dialog);
		}
	}

	@Override
	public void onDialogCancelled(DialogFragment dialog) {
		if (!"dialogTermsLearnMore".equals(dialog.getTag())) {
			super.onDialogCancelled(dialog);
		}
	}

}
