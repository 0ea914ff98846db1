package com.brisalio.threading;

/**
 * Told once when a task is done, on the task's handler thread.
 */
public interface ICompletionListener {
    void onTaskComplete(ICancellableTask task);
}
