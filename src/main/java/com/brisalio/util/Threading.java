package com.brisalio.util;

import com.brisalio.threading.ThreadUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

/**
 * Runs tasks for a scope that is held weakly: a task whose scope has been collected is skipped.
 */
public class Threading {

    public interface Task<S> {
        void run(S scope);
    }

    /** Runs the task on ThreadUtil.threadpool. */
    public static <S> void submitFor(S scope, Task<S> task) {
        submitFor(scope, ThreadUtil.threadpool, task);
    }

    public static <S> void submitFor(S scope, Executor executor, final Task<S> task) {
        final WeakReference<S> scopeRef = new WeakReference<S>(scope);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                S s = scopeRef.get();
                if (s != null) {
                    task.run(s);
                }
            }
        });
    }
}
