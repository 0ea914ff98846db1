package com.brisalio.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Coalesces requests to run: schedule() hands the task to scheduleTask only when no run is
 * pending, and the pending flag clears just before run(). Safe to call from any thread.
 */
public abstract class ScheduleOnceTask implements Runnable {
    private final AtomicBoolean pending = new AtomicBoolean();

    private final Runnable wrapper = new Runnable() {
        @Override
        public void run() {
            pending.set(false);
            ScheduleOnceTask.this.run();
        }
    };

    public void schedule() {
        if (pending.compareAndSet(false, true)) {
            scheduleTask(wrapper);
        }
    }

    /** Arranges for the runnable to run later, e.g. by posting it to a handler. */
    protected abstract void scheduleTask(Runnable runnable);
}
