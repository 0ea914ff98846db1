package com.brisalio.threading;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The shared executors and a listener helper for futures.
 */
public class ThreadUtil {
    /** Background pool for independent work such as downloads. */
    public static final Executor threadpool = Executors.newFixedThreadPool(4,
            new ThreadFactoryBuilder().setNameFormat("threadpool-%d").setDaemon(true).build());

    /** One background thread that runs its tasks in order. */
    public static final Executor threadExecutor = Executors.newSingleThreadExecutor(
            new ThreadFactoryBuilder().setNameFormat("threadExecutor").setDaemon(true).build());

    private static Executor uiThreadExecutor;

    /** Posts each task to the main looper. */
    public static synchronized Executor getUiThreadExecutor() {
        if (uiThreadExecutor == null) {
            final Handler handler = new Handler(Looper.getMainLooper());
            uiThreadExecutor = new Executor() {
                @Override
                public void execute(Runnable command) {
                    handler.post(command);
                }
            };
        }
        return uiThreadExecutor;
    }

    /** Calls the listener on whichever thread completes the future. */
    public static <T> void addFutureListener(ListenableFuture<T> future, IFutureListener<T> listener) {
        addFutureListener(future, listener, MoreExecutors.directExecutor());
    }

    /**
     * Calls exactly one of the listener's methods, once, on the executor. A cancellation is an
     * error, and a failure gives its cause.
     */
    public static <T> void addFutureListener(ListenableFuture<T> future, final IFutureListener<T> listener, Executor executor) {
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                listener.onFutureComplete(result);
            }

            @Override
            public void onFailure(Throwable t) {
                listener.onFutureError(t instanceof Exception ? (Exception) t : new ExecutionException(t));
            }
        }, executor);
    }

    public interface IFutureListener<T> {
        void onFutureComplete(T result);

        void onFutureError(Exception e);
    }
}
