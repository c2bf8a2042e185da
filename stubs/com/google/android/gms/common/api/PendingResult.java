// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services client library). The
// stand-in APIs finish their work before returning, so the result is ready at once; a callback set on it is
// delivered on the main looper, as the real client does.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public void setResultCallback(final ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onResult(result);
			}
		});
	}
}
