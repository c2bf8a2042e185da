package com.allalix.moves.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.allalix.moves.DeepLinks;
import com.allalix.moves.R;
import com.allalix.moves.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers for formatting values, reading raw resources and building website URLs.
 */
public class ResourceUtils {

  private static final String logTag = Logger.tagFor(ResourceUtils.class);

  private ResourceUtils() {
    // prevent instantiation
  }

  /**
   * Returns the count formatted with the grouping separators of the default locale.
   * E.g. for an English-US locale the value 16712 will be returned as 16,712.
   * @param count the count
   * @return the formatted count
   */
  public static String formatCount(long count) {
    // The value is boxed explicitly for the varargs call. The grouping character follows the
    // default locale.
    return String.format("%,d", Long.valueOf(count));
  }

  /**
   * Formats the specified duration to its textual representation.
   * @param sb the string builder to use
   * @param duration the duration
   * @return the string with the formatted duration
   */
  public static String formatDuration(StringBuilder sb, long duration) {
    return DateHelper.formatDuration(null, sb, duration, false);
  }

  /**
   * Formats the specified duration in seconds; fractions are truncated and a missing value counts
   * as no time.
   * @param sb the string builder to use
   * @param duration the duration in seconds, may be null
   * @return the string with the formatted duration
   */
  public static String formatDuration(StringBuilder sb, Double duration) {
    return formatDuration(sb, duration != null ? duration.longValue() : 0L);
  }

  /**
   * Converts and formats the specified distance in meters to the desired measure unit.
   * @param resources the resources
   * @param measureUnit the measure unit
   * @param metersDistance the distance in meters
   * @return the formatted distance
   */
  public static String formatDistance(Resources resources, MeasureUnit measureUnit, Long metersDistance) {
    if (metersDistance == null) {
      // no data
      return resources.getString(R.string.m_activity_distance_no_value);
    }
    // Meters are turned into kilometers before the unit conversion, e.g. 2500 m gives 2.5 before
    // converting.
    return resources.getString(R.string.m_activity_distance_value,
        MeasureUnit.convertFromMetric(measureUnit, metersDistance.longValue()/1000.d));
  }
  
  /**
   * Converts and formats the specified distance in meters to the desired measure unit.
   * @param resources the resources
   * @param measureUnit the measure unit
   * @param metersDistance the distance in meters
   * @return the formatted distance
   */
  public static String formatDistance(Resources resources, MeasureUnit measureUnit, Double metersDistance) {
    // Fractional meters are truncated toward zero, e.g. 1999.9 becomes 1999. A null value still
    // gives the no-value string.
    return formatDistance(resources, measureUnit, metersDistance != null? Long.valueOf(metersDistance.longValue()): null);
  }
  
  /**
   * Copies the specified raw resource to output stream.
   * Closes the input stream but does <b>not</b> close the output stream when done.
   * @param resources the resources
   * @param resId the resource ID
   * @param out the output stream to write the resource to
   * @throws IOException for I/O errors
   */
  public static void copyRawResource(Resources resources, int resId, OutputStream out) throws IOException {
    // The input is closed in the finally block even when reading or writing fails. The caller owns
    // and closes out.
    InputStream in = resources.openRawResource(resId);
    try {
      int n;
      byte[] buffer = new byte[1024];
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
      }
    } finally {
      IoUtils.closeQuietly(in);
    }
  }

  /**
   * Returns the string contained in the specified raw resource.
   * @param context the context
   * @param resId the resource ID
   * @return the resource string
   */
  public static String readRawResource(Context context, int resId) {
    return readRawResource(context.getResources(), resId);
  }
  
  /**
   * Returns the string contained in the specified raw resource.
   * @param resources the resources
   * @param resId the resource ID
   * @return the resource string, or {@code null} on I/O errors
   */
  public static String readRawResource(Resources resources, int resId) {
    String data = null;
    try {
      long t0 = System.currentTimeMillis();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      copyRawResource(resources, resId, out);
      // Timing is logged only in debug mode. The time covers only opening and copying the
      // resource.
      if (DeepLinks.debugMode) {
        Logger.logDebug(logTag, "read raw resource " + resId + "in " + (System.currentTimeMillis()-t0) + "ms");
      }
      // The bytes are decoded with the platform default charset.
      data = out.toString();
    } catch (IOException ex) {
      // silent (we're deliberately ignoring missing or unreadable resource)
    }
    return data;
  }

  /**
   * Reads the string contained in the specified raw resource on
   * {@link AsyncTask#THREAD_POOL_EXECUTOR} and passes it to the callback with result code 0.
   * The string is {@code null} in case of error.
   * @param context the context
   * @param resId the resource ID
   * @param callback the callback invoked after reading of the resource completes (or errors), must not be {@code null}
   */
  public static void readRawResourceAsync(Context context, int resId, ResultCallback2 callback) {
    // Runs on the shared thread pool rather than the serial default executor, so a slow read does
    // not queue behind other AsyncTasks.
    new ReadRawResourceTask(callback, context, resId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }
  
  /**
   * Returns the URL of the specified string resource, with the common query parameters
   * appended if it points to the app's website (see {@link #appendMovesParams(Context, String)}).
   * @param context the context
   * @param urlResId the URL string resource
   * @return the formatted string resource
   */
  public static String getMovesUrl(Context context, int urlResId) {
    return appendMovesParams(context, context.getString(urlResId));
  }
  
  /**
   * Appends the common query parameters to a URL of the app's website,
   * unless it already contains a {@code branch} parameter.
   * @param context the context
   * @param url the pre-formatted url (not a resource)
   * @return the URL followed by suffix navigation parameters
   */
  public static String appendMovesParams(Context context, String url) {
    // Only URLs containing the website host are changed. A URL that already has a branch parameter
    // is returned unchanged. A null url throws.
    if (url.contains("tracker-site.example") && !url.contains("branch=")) {
      StringBuilder sb = new StringBuilder(url);
      // For example "…/a?x=1" gets "&" before the parameters, "…/a?x=1&" gets nothing added, and
      // "…/a" gets "?".
      if (url.contains("?")) {
        if (!url.endsWith("&"))
          sb.append("&");
      } else {
        sb.append("?");
      }
      sb.append(movesQueryString(context));
      return sb.toString();
    }
    // not a website URL
    return url;
  }
  
  /**
   * Returns the common query parameters of a website URL.
   * @param context the context
   * @return the formatted string
   */
  private static String movesQueryString(Context context) {
    return context.getString(R.string.m_url_moves_qs,
        DeviceInfo.getVersionName(context),
        DeviceInfo.getVersionCode(context));
  }
  
  /**
   * Formats the length of available history in terms of minutes, hours or days.
   * @param resources the resources
   * @param units the duration in minutes
   * @return the formatted message string
   */
  public static String formatHistoryLength(Resources resources, int units) {
    String str;
    // Integer division truncates. For example 90 gives 1 hour and 1500 gives 1 day. Negative
    // values fall into the minutes branch.
    if (units < 60) {
      str = resources.getQuantityString(R.plurals.m_account_history_length_minutes, units, Integer.valueOf(units));
    } else if (units < 24*60) {
      units /= 60;
      str = resources.getQuantityString(R.plurals.m_account_history_length_hours, units, Integer.valueOf(units));
    } else {
      units /= (24*60);
      str = resources.getQuantityString(R.plurals.m_account_history_length_days, units, Integer.valueOf(units));
    }
    return str;
  }

}
