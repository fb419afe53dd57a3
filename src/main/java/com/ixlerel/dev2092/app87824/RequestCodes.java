package com.ixlerel.dev2092.app87824;

import java.util.concurrent.atomic.AtomicInteger;

public final class RequestCodes {

    /**
     * Seeded from the clock, so a new process does not hand out the codes of an earlier one: a
     * PendingIntent made with flags 0 under a reused code would come back with its old extras.
     */
    private static final AtomicInteger lastCode =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x3fffffff));

    private RequestCodes() {
    }

    /**
     * A request code no other PendingIntent of this process has been given.
     */
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
