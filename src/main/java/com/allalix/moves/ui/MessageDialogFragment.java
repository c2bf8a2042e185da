/*
 * Configurable message dialog. Factory methods store title, message or raw HTML resource, button
 * labels, cancel flag, optional theme, size and pending intents in the arguments bundle; onCreate
 * copies them into fields; onCreateDialog builds an AlertDialog from those fields. The body is
 * either plain text or a raw resource, shown in a TextView or, when a width or height is given, in
 * a WebView. Button, back-key and cancel events reach the host activity through DialogCallbacks
 * when it implements them, and the buttons also send their pending intents.
 */
package com.allalix.moves.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.ui.campaigns.ConsumeLongClickListener;
import com.allalix.moves.util.BaseWebViewClient;
import com.allalix.moves.util.LinkHandlingMovementMethod;
import com.allalix.moves.util.ResourceUtils;

public class MessageDialogFragment extends DialogFragment {
		
	private static final boolean DEBUG = DeepLinks.debugMode;
	private static final String TAG = com.allalix.moves.log.Logger.tagFor(MessageDialogFragment.class);
	
	private String title, message, positiveLabel, negativeLabel;
	DialogCallbacks callbacks;
	/**
	 * -1 marks each of these as unset, matching the defaults read in onCreate.
	 */
	private int messageResource, dialogWidth, dialogHeight, theme;
	boolean cancellable;
	private boolean useWebView;
	/**
	 * Sent by the button listeners through sendIntent after the callbacks run; either one may be
	 * null.
	 */
	PendingIntent positiveIntent, negativeIntent;
	
	/**
	 * Builds a dialog whose body comes from a raw HTML resource. baseArguments is copied into a
	 * new Bundle, so the caller's bundle stays as it was, and the keys set here overwrite any of
	 * the same name. Width and height are always stored: -1 for both gives a TextView body, and
	 * any other value switches to a WebView.
	 */
	public static MessageDialogFragment newResourceDialog(String title, int messageResId, String positiveLabel, String negativeLabel, boolean isCancellable, Bundle baseArguments, int layoutTheme, int webWidth, int webHeight) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args;
		
		if (baseArguments != null) {
		    args = new Bundle(baseArguments);
		} else {
		    args = new Bundle();
		}
		args.putString("title", title);
		args.putInt("messageResource", messageResId);
		args.putString("positiveButton", positiveLabel);
		args.putString("negativeButton", negativeLabel);
		args.putBoolean("cancellable", isCancellable);
		args.putInt("width", webWidth);
		args.putInt("height", webHeight);
		args.putInt("theme", layoutTheme);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Builds a plain-text dialog whose buttons also send the given pending intents. No
	 * messageResource, width or height is set here, so unless baseArguments carries them they read
	 * back as -1.
	 */
	public static MessageDialogFragment newDialogWithIntents(String title, String message, String positiveLabel, String negativeLabel, boolean isCancellable, Bundle baseArguments, PendingIntent positive, PendingIntent negative) {
		MessageDialogFragment fragment = new MessageDialogFragment();
		Bundle args;
		
		if (baseArguments != null) {
			args = new Bundle(baseArguments);
		} else {
			args = new Bundle();
		}
		
		args.putString("title", title);
		args.putString("message", message);
		args.putString("positiveButton", positiveLabel);
		args.putString("negativeButton", negativeLabel);
		args.putBoolean("cancellable", isCancellable);
		args.putParcelable("positiveIntent", positive);
		args.putParcelable("negativeIntent", negative);
		fragment.setArguments(args);
		return fragment;
	}
	
	public static MessageDialogFragment newDialog(String title, String message, String positiveLabel, String negativeLabel, boolean isCancellable, Bundle baseArguments) {
		// Same as newDialogWithIntents without intents, so the buttons only reach the callbacks.
		return newDialogWithIntents(title, message, positiveLabel, negativeLabel, isCancellable, baseArguments, null, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		this.title = args.getString("title");
		this.message = args.getString("message");
		// Missing keys fall back to defaults: labels null (no button), cancellable true, and -1
		// (unset) for the int values.
		this.positiveLabel = args.getString("positiveButton", null);
		this.negativeLabel = args.getString("negativeButton", null);
		this.cancellable = args.getBoolean("cancellable", true);
		this.messageResource = args.getInt("messageResource", -1);
		this.positiveIntent = (PendingIntent) args.getParcelable("positiveIntent");
		this.negativeIntent = (PendingIntent) args.getParcelable("negativeIntent");
		this.theme = args.getInt("theme", -1);
		this.dialogWidth = args.getInt("width", -1);
		this.dialogHeight = args.getInt("height", -1);
		// Any stored size selects the WebView body; for example, width 600 and height -1 gives
		// useWebView true.
		this.useWebView = dialogWidth != -1 || dialogHeight != -1;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs when the dialog is cancelled; the callback is skipped when the activity does not
		// implement DialogCallbacks.
		super.onCancel(dialog);
		if (callbacks != null) {
			callbacks.onDialogCancelled(this);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host without DialogCallbacks is accepted here: callbacks becomes null, and each place
		// that uses it checks for null first.
		if (!(activity instanceof DialogCallbacks)) {
			com.allalix.moves.log.Logger.logWarning(TAG, "activity " + activity + " does not implement " + DialogCallbacks.class.getName() + ", no callbacks are invoked");
			this.callbacks = null;
		} else {
			this.callbacks = (DialogCallbacks)activity;
		}
	}
	
	/**
	 * A null intent is ignored, and an intent that was already cancelled is only logged, so a
	 * button click never throws from here.
	 */
	void sendIntent(PendingIntent intent) {
		if (intent != null) {
			try {
				intent.send();
			} catch (PendingIntent.CanceledException e) {
				com.allalix.moves.log.Logger.logWarning(TAG, "pending intent was already cancelled", e);
			}
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (DEBUG) com.allalix.moves.log.Logger.logDebug(TAG, "onCreateDialog " + 
													"mMessage: " + message + ", " +
										            "mCancellable: " + cancellable + ", " +
													"mTitle: " + title + ", " +
										            "mRawResourceId: " + messageResource + ", " +
													"arguments: " + getArguments());

		Context a = getActivity();
		
		// -1 means no theme; otherwise the builder works in a context wrapped with that theme.
		if (theme != -1) a = new ContextThemeWrapper(a, theme);
		
		AlertDialog.Builder bld = new AlertDialog.Builder(a).setCancelable(cancellable);
		
		if (title != null) {
			bld.setTitle(title);
		} 
		
		// A non-null message wins over a resource; if neither is set, the dialog has no body.
		if (message != null) {
			bld.setMessage(message);
		} else if (messageResource != -1) {
			final View view;
			if (useWebView) {
				view = createWebMessageView(messageResource);
			} else { 
				view = createMessageView(messageResource);
			}
			bld.setView(view);
		}

		if (positiveLabel != null) {
			bld.setPositiveButton(positiveLabel, new PositiveClickListener(this));
		}
		
		if (negativeLabel != null) {
			bld.setNegativeButton(negativeLabel, new NegativeClickListener(this));
		}
		
		// Installed on every dialog; it reports only when the dialog is cancellable and callbacks
		// are set.
		bld.setOnKeyListener(new BackKeyListener(this));
		
		return bld.create();
	}

	private View createMessageView(int resId) {
		FragmentActivity a = getActivity();
		// Inflated without a parent because the builder's setView attaches it to the dialog.
		TextView t = (TextView) LayoutInflater.from(a).inflate(R.layout.m_view_alertdialog_textview, null, false);
		t.setMovementMethod(LinkHandlingMovementMethod.getInstance());
		// The raw resource text is parsed as HTML, so tags become styled spans and links can be
		// tapped through the movement method.
		t.setText(Html.fromHtml(ResourceUtils.readRawResource(a, resId)));
		t.setLinkTextColor(Color.BLACK);
		return t;
	}

	private View createWebMessageView(int resId) {
		FragmentActivity a = getActivity();
		WebView wv = new WebView(a);
		// No base URL and no encoding are given; the resource string is loaded directly as HTML
		// content.
		wv.loadDataWithBaseURL(null, ResourceUtils.readRawResource(a, resId), "text/html", null, null);		
		BaseWebViewClient wvc = new BaseWebViewClient(getActivity());
		wvc.setHandleLinks(true);
		wv.setWebViewClient(wvc);
		// Color 0 is fully transparent, so the dialog background shows behind the page.
		wv.setBackgroundColor(0);
		wv.setOnLongClickListener(ConsumeLongClickListener.INSTANCE);
		// An unset size falls back to MATCH_PARENT for width and WRAP_CONTENT for height; for
		// example, width 600 and height -1 gives a page 600 pixels wide with wrapped height.
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(dialogWidth != -1 ? dialogWidth : AbsoluteLayout.LayoutParams.MATCH_PARENT, dialogHeight != -1 ? dialogHeight : AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0);
		wv.setLayoutParams(lp);
		// The dialog receives the FrameLayout wrapper, not the WebView itself.
		FrameLayout wrapper = new FrameLayout(getActivity());
		wrapper.addView(wv);
		return wrapper;
	}
	
	
}
