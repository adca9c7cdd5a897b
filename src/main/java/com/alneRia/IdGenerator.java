package com.alneRia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from one call to the next.
 */
final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
