package com.ixlerel.dev2092.app87824;

/**
 * Lets a worker thread poll whether its caller asked it to stop. Long operations that take a token
 * return normally when it is cancelled; the caller then checks isCancelled() to tell a cancelled
 * run from a finished one.
 */
public interface CancelToken {

    /**
     * May be called on any thread, any number of times. A cancelled token stays cancelled.
     */
    void cancel();

    boolean isCancelled();
}
