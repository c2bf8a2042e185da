package com.allalix.moves.util;

/**
 * Handle of a running task that can be cancelled.
 */
public interface TaskCanceller {
  void cancel();
}
