package com.evrodex.thebestthingieveridid.mp3.jklg;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique, increasing ids for PendingIntent request codes and notifications. The first id comes
 * from the clock in seconds, so ids of a restarted process do not repeat earlier ones.
 */
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000L));

    public static int next() {
        return lastId.incrementAndGet();
    }
}
