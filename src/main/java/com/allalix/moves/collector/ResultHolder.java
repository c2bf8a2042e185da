package com.allalix.moves.collector;

import java.util.concurrent.CountDownLatch;

/**
 * Carries a payload and lets one thread release another thread
 * that waits on the latch.
 */
class ResultHolder {

	Object payload;
	/**
	 * With a count of one, a single release() wakes every waiter, and later calls have no further
	 * effect.
	 */
	CountDownLatch latch = new CountDownLatch(1);

	public ResultHolder() {}
	
	public void release() {
		latch.countDown();
	}
	
}
