/*
 * Reads a raw resource string off the main thread and passes it to a callback on the main thread.
 */
package com.allalix.moves.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Internal task reading a raw resource.
 */
final class ReadRawResourceTask extends AsyncTask<Void, Void, String> {
  final ResultCallback2 callback;
  final Context context;
  final int resId;
  ReadRawResourceTask(ResultCallback2 callback, Context context, int resId) {
    super();
    this.callback = callback;
    this.context = context;
    this.resId = resId;
  }
  @Override
  protected void onPostExecute(String result) {
    deliverResult(result);
  }
  @Override
  protected String doInBackground(Void... params) {
    return readResource(params);
  }
  protected void deliverResult(String result) {
    // The result code is always 0, so callers can tell a failed read only by a null result.
    callback.onResult(0, result);
  }
  protected String readResource(Void... params) {
    return ResourceUtils.readRawResource(context, resId);
  }
}
