/*
 * Starts at 1000 and increments atomically, so the first call returns 1001 and concurrent callers
 * never get the same value.
 */
package com.WelbeNex.hitampink.InsuranceCompanies;

import java.util.concurrent.atomic.AtomicInteger;

/** Gives request codes, a new one on every call, so no two PendingIntents share one. */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
