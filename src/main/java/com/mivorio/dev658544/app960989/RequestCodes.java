/*
 * Hands out codes from one process-wide atomic counter, so concurrent callers never get the same
 * value; the first call in each process returns 1.
 */
package com.mivorio.dev658544.app960989;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call, so that no PendingIntent is
 * mistaken for an earlier one that carries other extras.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {}

    public static int next() {
        return last.incrementAndGet();
    }
}
