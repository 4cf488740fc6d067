/*
 * Counts up from 1 with an atomic increment, so concurrent callers never get the same value before
 * the int wraps.
 */
package com.brivorio.ringtonesdragonballforandroid;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
