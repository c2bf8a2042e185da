/*
 * Fades and scales summary cards by their distance from the pager's center, and plays a small
 * touch animation once on each visible activity view of a card. Per-card progress lives in
 * ActivityViewTag, while needsReset and enabled are shared by every page. After reset, the next
 * transformPage call on an on-screen card marks all its views as shown without animating them. A
 * card only animates again after it has gone off screen and its tags were cleared.
 */
package com.allalix.moves.ui.phone;

import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.view.ViewPager.PageTransformer;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.allalix.moves.ui.widget.ActivityView;

class CardPageTransformer implements PageTransformer {

    /**
     * A deceleration factor of 0.9 makes the scale grow quickly at first as a card nears the
     * center, then level off.
     */
    private Interpolator interpolator = new DecelerateInterpolator(0.9f);

    private int pageWidth;
    private int[] location = new int[2];
    private boolean needsReset = true;
    private boolean enabled = true;

    private Rect visibleRect = new Rect();

    public CardPageTransformer(Resources resources) {
        this.pageWidth = resources.getDisplayMetrics().widthPixels;
    }

    public void reset() {
        needsReset = true;
        enabled = true;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void transformPage(View view, float position) {

        if (!enabled) {
            return;
        }

        ActivityViewTag tag = ActivityViewTag.of(view);

        // page off screen: clear the tags and return
        if (position <= -1.0f || position >= 1.0f) {
            // Off-screen pages are made invisible and restored to full scale, so they come back in
            // a neutral state.
            view.setAlpha(0.0f);
            view.setScaleX(1.0f);
            view.setScaleY(1.0f);
            tag.clearTags();
            return;
        }

        // animate each activity view of the card once, when it becomes visible

        if (needsReset) {

            tag.resetShownCount();
            needsReset = false;

        } else if (!tag.allShown()) {

            for (int i = 0; i < tag.activityCount; i++) {

                ActivityView activityView = tag.activityViews[i];
                // Views already marked TRUE were handled during this visit and are skipped.
                if (activityView.getTag() == Boolean.TRUE) {
                    continue;
                }

                if (activityView.getVisibility() != View.VISIBLE) {

                    // Hidden views count as shown without animating, so that allShown can still
                    // become true.
                    activityView.setTag(Boolean.TRUE);
                    tag.shownCount++;

                } else if (activityView.getGlobalVisibleRect(visibleRect)) {

                    activityView.animateSmallTouch();
                    activityView.setTag(Boolean.TRUE);
                    tag.shownCount++;
                }
            }
        }

        // Position 0 gives 1 and position ±0.5 gives 0.5.
        final float alpha = 1.0f - Math.abs(position);

        // scale the page within [0.7, 1.0]
        float animationBase = Math.min(1.0f, interpolator.getInterpolation(alpha));

        // At position 0.5 the interpolation is about 1 - 0.5^1.8 ≈ 0.71, so the scale is about
        // 0.91; at position 0 the scale is 1.0.
        float scale = 0.3f * animationBase + 0.7f;
        view.setScaleX(scale);
        view.setScaleY(scale);

        // Opacity maps alpha from [0, 1] onto [0.3, 1.0]; for example, position 0.5 gives 0.65.
        view.setAlpha(0.7f * alpha + 0.3f);
    }
}
