package com.brisalio.util;

import com.google.common.util.concurrent.ExecutionList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

/**
 * A FutureTask that is also a ListenableFuture: its listeners run once it succeeds, fails or is
 * cancelled. cancel(true) interrupts the thread running it.
 */
public class CancellableFutureTask<V> extends FutureTask<V> implements ListenableFuture<V> {
    private final ExecutionList listeners = new ExecutionList();

    public CancellableFutureTask(Callable<V> callable) {
        super(callable);
    }

    @Override
    public void addListener(Runnable listener, Executor executor) {
        listeners.add(listener, executor);
    }

    @Override
    protected void done() {
        listeners.execute();
    }

    /** An already successful future. */
    public static <V> ListenableFuture<V> immediate(V value) {
        return Futures.immediateFuture(value);
    }

    /** An already failed future. */
    public static <V> ListenableFuture<V> immediateFailure(Throwable cause) {
        return Futures.immediateFailedFuture(cause);
    }
}
