/*
 * Callback that reports success, or failure with its Throwable.
 */
package com.allalix.moves;

public interface ResultCallback2 {

    public void onSuccess();

    public void onFailure(Throwable t);

}
