package com.allalix.moves.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;
import com.allalix.moves.provider.MovesContract;
import com.allalix.moves.ui.widget.SegmentsAdapter;
import com.allalix.moves.ui.widget.XeroxView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renders the storyline list (or its first child) into a bitmap, saves it to the public
 * pictures directory and hands the file URI to the callback.
 */
public class ShareStorylineTask extends AsyncTask<Object, Void, Uri> {

  private static final String logTag = Logger.tagFor(ShareStorylineTask.class);
  private static final boolean debug = DeepLinks.debugMode;

  View storyView;
  FragmentActivity activity;
  ViewGroup container;
  TaskCallback target;
  ListView listView;
  View contentView;
  String dateText;
  boolean useListView;
  boolean useXerox;
  XeroxView xeroxView;
  boolean cancelled = false;
  /**
   * The Handler binds to the looper of the constructing thread. The task must be created on the
   * main thread for posted runnables to run there.
   */
  final Handler handler = new Handler();

  private boolean shared;
  private int targetHeight;
  private int listHeight;
  private Uri resultUri;

  ShareStorylineTask() {}

  @Override
  protected void onPreExecute() {
    // nothing to do here
  }

  @Override
  protected void onPostExecute(Uri uri) {
    deliverResult(uri);
  }

  @Override
  protected Uri doInBackground(Object... params) {
    return renderShareImage(params);
  }

  protected void deliverResult(Uri result) {
    resultUri = result;
    // UI related events need to be run on the main thread
    handler.post(new ShareFinishRunnable(this));
  }

  protected Uri renderShareImage(Object... params) {
    Resources res = activity.getResources();
    final int windowBgColor = res.getColor(R.color.m_window_bg_color);
    final int textColor = res.getColor(R.color.m_share_url_color);
    final int bgColor = res.getColor(R.color.m_share_url_color);
    int w = storyView.getWidth();
    Rect bounds = new Rect();
    Paint sp = new Paint();
    sp.setTextSize(res.getDimensionPixelSize(R.dimen.m_share_date_size));
    // a date wider than the image, 30 px in from each side, is drawn smaller to read whole
    sp.setTextSize(sp.getTextSize() * Math.min(1f, (w - 60f) / sp.measureText(dateText)));
    sp.getTextBounds(dateText, 0, dateText.length(), bounds);
    // a band for the date above the story, 30 px around its text
    int top = bounds.height() + 60;
    int h = top + listHeight;
    // extra room for the url footer
    h += useListView ? w/6 : 120;
    Bitmap b = null;
    if (debug) {
      Logger.logDebug(logTag, "creating bitmap of size: " + w + "x" + h);
    }
    try {
      if (storyView instanceof ListView) {
        waitForIcons((ListView) storyView);
      }
      b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(b);
      c.drawColor(windowBgColor);
      // the story goes below the date band, cut at its height so it keeps clear of the footer
      c.save();
      c.translate(0, top);
      c.clipRect(0, 0, w, listHeight);
      AtomicBoolean done = new AtomicBoolean(false);
      // draw the view on the main thread and wait until it is done
      handler.post(new CanvasDrawRunnable(this, c, done));
      // Views may only be drawn on the main thread, so this thread blocks until CanvasDrawRunnable
      // sets done. The loop covers spurious wakeups.
      synchronized (this) {
        while(!done.get()) {
          wait();
        }
      }
      c.restore();
      sp.setTextAlign(Paint.Align.CENTER);
      sp.setAntiAlias(true);
      sp.setColor(textColor);
      // The date is drawn 30 px below its text height from the top. The URL baseline sits 30 px
      // above the bottom edge.
      c.drawText(dateText, w/2, bounds.height()+30, sp);
      sp.setTextSize(res.getDimensionPixelSize(R.dimen.m_share_url_size));
      sp.setColor(bgColor);
      String url = "tracker-site.example";
      sp.getTextBounds(url, 0, url.length(), bounds);
      c.drawText(url, w/2, h-30, sp);
      // write bitmap image to external storage
      File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      File sf = new File(dir, "moves-share.png");
      IoUtils.saveBitmap(b, sf, 100);
      return Uri.fromFile(sf);
    } catch (Exception ex) {
      // Any failure is reported as an event and the method returns null; finishShare then hands
      // null to the callback.
      Intents.startCollectorService(activity, MovesContract.Event.create("other", "storyline capture failed", ex));
    } finally {
      if (b != null) {
        // Recycled only after saving, so the returned file URI stays valid. It is also recycled on
        // failure.
        b.recycle();
      }
    }
    return null;
  }

  final void finishShare() {
    // shared ensures the URI is delivered once even though both the copy animation and the task
    // completion call this; a failed render (null URI) is delivered once the task has finished.
    // The share.end event is sent on every call.
    if (!shared && (resultUri != null || getStatus() == Status.FINISHED)) {
      target.onUriReady(resultUri);
      shared = true;
      adjustHeight();
    }
    Intents.startCollectorService(activity, MovesContract.Event.create("share.end", "storyline: " + useListView));
  }

  final void adjustHeight() {
    // Restores the content view height recorded in measureAndLayout, if it was changed.
    if (targetHeight > 0 && contentView.getHeight() != targetHeight) {
      contentView.getLayoutParams().height = targetHeight;
      contentView.requestLayout();
    }
  }

  /**
   * Waits up to three seconds until the icons of all segment rows in the list are loaded.
   * @param listView the list view to check
   */
  private void waitForIcons(ListView listView) {
    int n = listView.getChildCount();
    boolean allLoaded = false;
    // Waits at most 3 s, polling every 50 ms. On interrupt it stops waiting and capture goes
    // ahead.
    long waitUntil = 3000 + SystemClock.uptimeMillis();
    while (SystemClock.uptimeMillis() < waitUntil && !allLoaded) {
      allLoaded = true;
      for (int i = 0; i < n; i++) {
        Object tag = listView.getChildAt(i).getTag();
        if (tag != null && tag instanceof SegmentsAdapter.ViewHolder && !((SegmentsAdapter.ViewHolder)tag).iconLoaded) {
          allLoaded = false;
          break;
        }
      }
      if (!allLoaded) {
        try {
          if (debug) {
            Logger.logDebug(logTag, "waiting until all icons are loaded");
          }
          Thread.sleep(50);
        } catch (InterruptedException e) {
          return;
        }
      } else {
        if (debug) {
          Logger.logDebug(logTag, "all icons loaded");
        }
      }
    }
  }

  public synchronized ShareHandle start() {
    if (useXerox && useListView && container != null) {
      target.onCompleted(true);
      xeroxView = new XeroxView(activity, container);
      xeroxView.setListener(new CopyFinishedListener(this));
    } else {
      target.onCompleted(false);
    }
    // If the list is scrolled, it is moved to the top first. ListScrollListener calls
    // measureAndLayout once the first row is at the top.
    boolean detached = listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < 0;
    if (detached) {
      // scroll takes some time to finish, we have to wait for the final position!
      ListScrollListener l = new ListScrollListener(this);
      listView.setOnScrollListener(l);
      listView.post(new ListScrollToTopRunnable(this));
    } else {
      // layout is ready for bitmapping
      measureAndLayout();
    }
    return new ShareHandle(this);
  }

  final void measureAndLayout() {
    storyView = useListView ? listView : listView.getChildAt(0);
    // remember the original height to restore it later
    targetHeight = contentView.getHeight();
    // The +100 px adds room below the measured list content.
    listHeight = useListView ? com.allalix.moves.ui.campaigns.UiUtils.measureListHeight(listView, 0, 1) + 100 : storyView.getHeight();
    if (targetHeight < listHeight) {
      // grow the content view and capture after the next layout pass
      LayoutChangeListener l = new LayoutChangeListener(this);
      contentView.addOnLayoutChangeListener(l);
      contentView.getLayoutParams().height = listHeight;
      contentView.requestLayout();
    } else {
      startCapture();
    }
  }

  final void startCapture() {
    if (xeroxView != null) {
      // onCopyFinished -> finishShare
      xeroxView.startAnimation(listView);
    }
    // An AsyncTask can be executed only once, so this must run a single time per task.
    // LayoutChangeListener guards the repeat layout passes.
    execute();
  }
}
