package com.ixlerel.dev2092.app87824;

/**
 * A CancelToken backed by a volatile flag: cancel() is called on the main thread while a worker
 * thread polls isCancelled().
 */
public class SimpleCancelToken implements CancelToken {

    private volatile boolean cancelled;

    public SimpleCancelToken() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
