package com.allalix.moves.util;

/**
 * Specifies interface for a result callback.
 */
public interface ResultCallback2 {
  /**
   * Called with the {@code result} object that is the outcome 
   * of the underlying computation.
   * @param resultCode the result code as defined in implementation
   * @param result the result
   */
  void onResult(int resultCode, Object result);
}
