package com.allalix.moves.util;

import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Date;

/**
 * Sets up and starts a {@link ShareStorylineTask}.
 */
public class TaskBuilder {
  private final ShareStorylineTask task = new ShareStorylineTask();

  public TaskBuilder(FragmentActivity activity) {
    task.activity = activity;
  }

  /**
   * The view group the copy animation is shown in.
   */
  public TaskBuilder setContainer(ViewGroup container) {
    task.container = container;
    return this;
  }

  /**
   * The storyline list to capture.
   */
  public TaskBuilder setListView(ListView listView) {
    task.listView = listView;
    return this;
  }

  /**
   * The view holding the list; it is made as tall as the list while capturing.
   */
  public TaskBuilder setEmptyView(View contentView) {
    task.contentView = contentView;
    return this;
  }

  public TaskBuilder setCallback(TaskCallback callback) {
    task.target = callback;
    return this;
  }

  /**
   * Plays the copy animation in the container while the image is made.
   */
  public TaskBuilder setCenterInContainer(boolean useXerox) {
    task.useXerox = useXerox;
    return this;
  }

  /**
   * The day shown; it is written at the top of the image.
   */
  public TaskBuilder setDate(Date date) {
    task.dateText = DateUtils.formatDateTime(task.activity, date.getTime(),
        DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
    return this;
  }

  /**
   * True captures the whole storyline list, false only the summary at its top.
   */
  public TaskBuilder setAnimate(boolean wholeList) {
    task.useListView = wholeList;
    return this;
  }

  public TaskCanceller start() {
    return task.start();
  }
}
