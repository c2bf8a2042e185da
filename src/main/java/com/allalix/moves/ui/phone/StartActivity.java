/*
 * Shows the first screen, with a sign-in button and a mini-tutorial button, and moves on to
 * SummaryActivity once setup is done. A stored install timestamp means setup already happened, so
 * onCreate goes straight to the summary. showSummary is the single exit: on first use it records
 * setup in ProfileStore and starts the collector. It then either fades the content out through
 * HideViewAnimationListener or starts SummaryActivity and finishes. Handled results for request
 * codes 1 and 2 both end in showSummary with bounce and first-time flags set.
 */
package com.allalix.moves.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalix.moves.AccountManager;
import com.allalix.moves.CollectorScheduler;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.util.Intents;

import java.io.File;

public class StartActivity extends AppCompatActivity
{
    static private final String tag = Logger.tagFor(StartActivity.class);
    static private final boolean debug = DeepLinks.debugMode;

    private AccountManager session;
    private ProfileStore settings;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (debug) {
            Logger.logDebug(tag, "intent: " + Intents.toDebugString(getIntent()));
        }

        settings = ProfileStore.getInstance(this);

        session  = com.allalix.moves.AccountManager.create(this);

        setContentView(R.layout.m_activity_start);

        getSupportActionBar().hide();

        findViewById(R.id.m_button_signin).setOnClickListener(
            new SignInClickListener(this));
        findViewById(R.id.m_button_scratch).setOnClickListener(
            new MiniTutorialClickListener(this));

        final View contentView = findViewById(R.id.m_content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
            new StartLayoutListener(this, contentView));

        TextView textView = (TextView)findViewById(R.id.m_text);
        // INVISIBLE keeps the message's space, so the layout does not move when no sync is
        // pending.
        textView.setVisibility(session.isSyncPending() ? View.VISIBLE : View.INVISIBLE);

        if (settings.hasInstallTimestamp()) {
          // No animation, no bounce, not first use: the summary opens at once and this screen
          // finishes.
          showSummary(false, false, false);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (debug) {
            Logger.logDebug(tag, "Deleting files in the external cache, t5608597");
        }

        // getExternalCacheDir returns null when external storage is unavailable, and listFiles
        // returns null on an I/O error, hence both checks. Only direct children are deleted;
        // File.delete fails on a non-empty directory and its result is ignored.
        File file = getExternalCacheDir();
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    child.delete();
                }
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        com.facebook.a.a_2.a(this);
        if (debug) {
            Logger.logDebug(tag, "onResume");
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        com.facebook.a.a_2.b(this);
        if (debug) Logger.logDebug(tag, "onPause");
    }

    final void showSummary(boolean animateOut, boolean withBounce, boolean wasFirstTime)
    {
        if (debug) {
            Logger.logDebug(tag, "showSummary, animateOut: " + animateOut + ", withBounce: "
               + withBounce + ", wasFirstTime: " + wasFirstTime);
        }

        // The first-use settings are chained and saved by one applyChanges call before the
        // collector starts.
        if (wasFirstTime) {
            settings.setFirstTimeUse(false)
                .setInstallTimestampToNow()
                .setTrackingEnabled(true)
                .applyChanges();

            CollectorScheduler.create(this).startCollector(true);
        }

        if (animateOut) {
            final View contentView = findViewById(R.id.m_content);

            Animation animation = AnimationUtils.loadAnimation(
                this, android.R.anim.fade_out);

            // The listener receives wasFirstTime, so the flag carries through the fade.
            animation.setAnimationListener(
                new HideViewAnimationListener(this, contentView, wasFirstTime));
            contentView.startAnimation(animation);
        } else {
            // Without animation the summary starts now, and finish() removes this screen from the
            // back stack.
            Intent intent = new Intent(this, SummaryActivity.class)
                .putExtra(SummaryActivity.bounceExtra, withBounce);
            startActivity(intent);
            finish();
        }
    }

    final void positionLogo()
    {
        ImageView logo = (ImageView)findViewById(R.id.m_logo);
        // Places the logo's centre at 44% of the sign-in button's top edge. With the button top at
        // 1000 px and a logo 120 px high, y is 440 and the top margin is 380. getTop and getHeight
        // are 0 before layout, so both views must already be laid out.
        int y = Math.round(findViewById(R.id.m_button_signin).getTop() * 0.44f);
        int margin = y - logo.getHeight() / 2;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)logo.getLayoutParams();
        params.topMargin = margin;
        logo.requestLayout();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
        case 1:
            // Request code 1 moves on only for a successful result with a signed-in session;
            // otherwise the user stays on this screen.
            if (resultCode == Activity.RESULT_OK) {
                if (session.isSignedIn()) {
                    showSummary(false, true, true);
                }
            }

            break;
        case 2:
            // Request code 2 saves the accepted terms version and starts the profile service
            // before moving on; any other result changes nothing.
            if (resultCode == Activity.RESULT_OK) {
                // we accepted the latest T/C, can proceed
                settings.setTermsAcceptedVersion(201404)
                    .applyChanges();
                settings.startProfileService(this);
                showSummary(false, true, true);
            }

            break;
        }
    }
}
