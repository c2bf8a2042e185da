/*
 * Static view helpers with no shared state beyond a logger, a debug flag and one interpolator.
 * Several reach past platform limits: the pager's private scroller field is read and written by
 * reflection, layout listeners are removed by whichever method name the API level offers, and
 * dialog dismissal swallows errors. The terms helpers read the version and dismissibility from the
 * profile store and show the dialog at most once per fragment manager, keyed by a fixed tag.
 */
package com.allalix.moves.ui.campaigns;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;

import com.allalix.moves.R;
import com.allalix.moves.DeepLinks;
import com.allalix.moves.ProfileStore;
import com.allalix.moves.log.Logger;
import com.allalix.moves.ui.MessageDialogFragment;

import java.lang.reflect.Field;

public class UiUtils {

    private static final String logTag = Logger.tagFor(UiUtils.class);

    private static final boolean debug = DeepLinks.debugMode;

    /**
     * Shared by every pulse animation; the interpolator keeps no state, so one instance serves all
     * of them.
     */
    public static final Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Returns the pager's current scroller and, when a new one is given, puts it in its place.
     */
    public static Scroller swapScroller(ViewPager pager, Scroller newScroller) {
        // Stays null if the field lookup or read fails, so callers must handle a null result.
        Scroller oldScroller = null;
        try {
            // The field is private to ViewPager, so it is reached by name through reflection; if
            // the name is missing, the lookup throws and nothing is swapped.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            oldScroller = (Scroller) mScroller.get(pager);
            // A null newScroller makes this a pure read. If the read works but the write fails,
            // the old scroller is still returned and the pager keeps it.
            if(newScroller != null) {
                mScroller.set(pager, newScroller);
            }
        }
        catch (Exception npx) {
            Logger.logWarning(logTag, "failed to get/set scroller", npx);
        }

        return oldScroller;
    }

    /**
     * Create pulse animation to attract attention.
     * The scale factor sets how far the later bounces reach.
     */
    public static AnimatorSet createPulseAnimation(Object target, float scaleFactor) {

    	 // Stage one scales both axes from 0.925 to 1.075 while alpha rises from 0.9 to 1; the
    	 // later stages settle back with bounces sized by scaleFactor.
    	 ObjectAnimator alphaAnimation1 = ObjectAnimator.ofFloat(target, "alpha", 0.9f, 1.0f);
         
    	 ObjectAnimator scaleXAnimation1 = ObjectAnimator.ofFloat(target, "scaleX", 1.0f - 0.075f, 1.0f + 0.075f);
         ObjectAnimator scaleYAnimation1 = ObjectAnimator.ofFloat(target, "scaleY", 1.0f - 0.075f, 1.0f + 0.075f);
         
         // Stage two drops to 1 - 0.05 * scaleFactor, stage three rises to 1 + 0.025 *
         // scaleFactor, and stage four returns to 1. With scaleFactor 2 the bounces reach 0.9 and
         // 1.05; with 0 the view stays at 1 after stage two.
         ObjectAnimator scaleXAnimation2 = ObjectAnimator.ofFloat(target, "scaleX", 1.0f + 0.075f, 1.0f - 0.05f*scaleFactor);
         ObjectAnimator scaleYAnimation2 = ObjectAnimator.ofFloat(target, "scaleY", 1.0f + 0.075f, 1.0f - 0.05f*scaleFactor);
         
         ObjectAnimator scaleXAnimation3 = ObjectAnimator.ofFloat(target, "scaleX", 1.0f - 0.05f*scaleFactor, 1.0f + 0.025f*scaleFactor);
         ObjectAnimator scaleYAnimation3 = ObjectAnimator.ofFloat(target, "scaleY", 1.0f - 0.05f*scaleFactor, 1.0f + 0.025f*scaleFactor);
         
         ObjectAnimator scaleXAnimation4 = ObjectAnimator.ofFloat(target, "scaleX", 1.0f + 0.025f*scaleFactor, 1.0f);
         ObjectAnimator scaleYAnimation4 = ObjectAnimator.ofFloat(target, "scaleY", 1.0f + 0.025f*scaleFactor, 1.0f);
    	
         AnimatorSet setAnimatorNotification = new AnimatorSet();
         // Each Y animation, and the alpha, start with their X partner, and each X stage starts
         // after the previous one, so the four stages run one after another.
         setAnimatorNotification.play(scaleYAnimation1).with(scaleXAnimation1);
         setAnimatorNotification.play(scaleYAnimation1).with(alphaAnimation1);
         setAnimatorNotification.play(scaleXAnimation2).after(scaleXAnimation1);
         setAnimatorNotification.play(scaleXAnimation2).with(scaleYAnimation2);
         setAnimatorNotification.play(scaleXAnimation3).after(scaleXAnimation2);
         setAnimatorNotification.play(scaleXAnimation3).with(scaleYAnimation3);
         setAnimatorNotification.play(scaleXAnimation4).after(scaleXAnimation3);
         setAnimatorNotification.play(scaleXAnimation4).with(scaleYAnimation4);
         
         // Set on the AnimatorSet, the 100 ms applies to each child, so the four stages take about
         // 400 ms together.
         setAnimatorNotification.setDuration(100);
         setAnimatorNotification.setInterpolator(UiUtils.interpolator);
         
         return setAnimatorNotification;
    }
    
    /** Sets new bottom padding. Useful for animations. */
    public static void setBottomPadding(View view, int padding) {
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), padding);
    }
    
    /** 
     * Measures list along with optional padding of blank entry in footer.
     * */
    public static int measureListHeight(ListView list, int firstVisible, int footerLimit) {
        // Sums the heights of items from index firstVisible - 1 up to, but not including, the last
        // footerLimit items; with 10 items, firstVisible 3 and footerLimit 2, positions 2 to 7 are
        // measured. The footer check runs only on counted positions. A footerLimit of 0 or less,
        // or above the item count, excludes nothing, and an empty adapter gives 0.
        int totalHeight = 0;
        // Unspecified specs give each item its own desired size, without the list's width; an item
        // whose layout params give a height is measured at that height, as the list lays it out.
        int myMeasureSpecW = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int myMeasureSpecH = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        ListAdapter adapter = list.getAdapter();
        int count = adapter.getCount();

        for(int position = 0; position < count; position++) {
            if(position+1 >= firstVisible) { //subtract visible
                if(count - position == footerLimit) { //subtract footer
                    break;
                }

                // No recycled view is offered, so the measured view is separate from what the list
                // currently shows.
                View listItemView = adapter.getView(position, null, list);
                ViewGroup.LayoutParams params = listItemView.getLayoutParams();
                // MATCH_PARENT and WRAP_CONTENT are negative constants, so they fall back to the
                // unspecified spec rather than an exact one.
                listItemView.measure(myMeasureSpecW, params != null && params.height > 0
                        ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY) : myMeasureSpecH);
                totalHeight += listItemView.getMeasuredHeight(); 

                if(debug) {
                    Logger.logDebug(logTag, "total after adding view: "+listItemView+": "+totalHeight);
                }
            }
        }

        return totalHeight;
    }

    /** Wrapper to workaround API compatibility issues. */
    @SuppressLint("NewApi")
    public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // Below Jelly Bean only the older method name exists; the lint suppression covers the
        // newer call in the else branch.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        }
        else {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T inflate(Context context, int layout, ViewGroup root, boolean attach) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The cast is unchecked, so a type mismatch surfaces as a ClassCastException where the
        // caller assigns the result. With attach true, the inflater returns the root rather than
        // the inflated view.
        return (T) inflater.inflate(layout, root, attach);
    }

    /** Never worry about dialog becoming unattached. */
    public static void dismissSafely(Dialog dialog) {
        try {
            // Skips null and already hidden dialogs. Any exception, such as from a window that is
            // gone, is swallowed and logged only when debug is on.
            if(dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        catch(Exception dpx) {
            if(debug) {
                Logger.logDebug(logTag, "error dismissing dialog, dialog already lost: " + dpx);
            }
        }
    }

    public static void showTermsDialog(FragmentActivity activity) {
        // The dialog gets a second, not-now button only while the terms period has not passed.
        // After that, no second label is passed and the dialog is marked non-dismissible.
        ProfileStore profile = ProfileStore.getInstance(activity);

        int version = profile.getTermsVersion();
        boolean is_dismissible = !profile.isPastTermsPeriod();
        showTermsDialogForVersion(activity, version, is_dismissible);
    }

    public static void showTermsDialogForVersion(FragmentActivity activity, int version, boolean is_dismissible) {
        // A version of 0 or less is rejected, so showTermsDialog throws whenever the profile
        // reports such a version.
        if(version <= 0) {
            throw new IllegalArgumentException("does not look like valid terms version: " + version);
        }

        FragmentManager manager = activity.getSupportFragmentManager();
        String dialog_id = "dialogTermsLearnMore";
        // The fixed tag keeps a second dialog from stacking on one already added to this manager.
        if(manager.findFragmentByTag(dialog_id) == null) {

            Bundle data_bundle = new Bundle(1);
            data_bundle.putInt("version", version);
            String right_label = is_dismissible ? activity.getString(R.string.m_dialog_button_notnow) : null;
            boolean not_dismissible = !is_dismissible;

            MessageDialogFragment.newResourceDialog(null, R.raw.terms_learn_more_html, activity
                    .getString(R.string.m_dialog_button_accept), right_label, not_dismissible, data_bundle,
                    R.style.Theme_Moves_Light, -1, -1).show(manager, dialog_id);
        }
    }
}
