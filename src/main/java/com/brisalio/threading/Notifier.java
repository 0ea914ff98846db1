package com.brisalio.threading;

import java.util.concurrent.Semaphore;

/**
 * Counts wake-ups, so none is lost when it comes while nobody is blocked: each
 * {@link #block()} consumes one.
 */
public class Notifier {
    private final Semaphore wakeUps = new Semaphore(0);

    /** Waits until a wake-up is available and consumes it. */
    public void block() {
        wakeUps.acquireUninterruptibly();
    }

    public void wakeUp() {
        wakeUps.release();
    }
}
