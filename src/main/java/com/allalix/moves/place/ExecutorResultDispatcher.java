/*
 * Delivers each result by wrapping the request and result in a ResultRunnable and handing it to an
 * executor. Given a Handler, it builds a MainThreadExecutor on that handler.
 */
package com.allalix.moves.place;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Dispatches results through a provided Executor instance.
 */
public class ExecutorResultDispatcher implements ResultDispatcher {
	private final Executor executor;

	public ExecutorResultDispatcher(Handler handler) {
		this(new MainThreadExecutor(handler));
	}

	public ExecutorResultDispatcher(Executor executor) {
		this.executor = executor;
	}

	@Override
	public void dispatch(PlaceRequest request, PlaceResult result) {
		// Returns at once; the listener runs whenever the executor gets to the runnable.
		executor.execute(new ResultRunnable(request, result));
	}
}
