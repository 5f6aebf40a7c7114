/*
 * Counts up from 1 with an atomic counter, so calls from any thread get distinct values without
 * locking.
 */
package com.valtavel.roqia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes (for PendingIntents) that differ for the life of the process, so one
 * pending intent never replaces another.
 */
final class UniqueIdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1);

    private UniqueIdGenerator() {
    }

    static int nextId() {
        return nextId.getAndIncrement();
    }
}
