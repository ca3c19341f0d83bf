/*
 * Returns successive ints from a process-wide atomic counter, starting at 1, so concurrent callers
 * never receive the same value before it overflows.
 */
package com.mivorio.dev883951.app1032951;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique within the process, e.g. PendingIntent request codes.
 */
public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
