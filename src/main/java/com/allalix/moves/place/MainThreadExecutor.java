package com.allalix.moves.place;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Executor which runs each task on the thread of the given handler (the main thread for a
 * handler on the main looper).
 */
public class MainThreadExecutor implements Executor {
	private final Handler handler;

	public MainThreadExecutor(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void execute(Runnable command) {
		handler.post(command);
	}
}
